package app.sync;

import g.b.d0;
import g.b.k0;

import java.util.Date;

public class AppRealmMigration implements d0 {

    // you can perform multiple changes on a scheme,
    // by chaining each change like in this example
    @Override
    public void a(g.b.i_2 realm, long oldVersion, long newVersion) {

        k0 schema = realm.j;

        // The steps run in sequence, and each one raises oldVersion so the next step matches too.
        // Example: a database at version 1 runs the version 1 and version 2 steps. The last step
        // needs no increment.
        if (oldVersion == 0) {
            schema.b("AppSettings")
                    .a("statisticsStartNotification", Date.class)
                    .a("statisticsScheduleNotificationDay", Date.class);
            oldVersion++;
        }

        if (oldVersion == 1) {
            schema
                    .b("Destination")
                    .g()
                    .a("type", int.class);

            oldVersion++;
        }

        if (oldVersion == 2) {
            schema
                    .b("AppSettings")
                    .a("dateInstall", Date.class);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Any d0 instance counts as equal, so hashCode must return one constant for all of them.
        return o == this || o instanceof d0;
    }

    @Override
    public int hashCode() {
        // All migration instances share the same hash
        return d0.class.hashCode();
    }
}
