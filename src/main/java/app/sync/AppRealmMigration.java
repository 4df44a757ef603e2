package app.sync;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class AppRealmMigration implements RealmMigration {

    // you can perform multiple changes on a scheme,
    // by chaining each change like in this example
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        // The steps run in sequence, and each one raises oldVersion so the next step matches too.
        // Example: a database at version 1 runs the version 1 and version 2 steps. The last step
        // needs no increment.
        if (oldVersion == 0) {
            schema.get("AppSettings")
                    .addField("statisticsStartNotification", Date.class)
                    .addField("statisticsScheduleNotificationDay", Date.class);
            oldVersion++;
        }

        if (oldVersion == 1) {
            schema
                    .get("Destination")
                    .removePrimaryKey()
                    .addField("type", int.class);

            oldVersion++;
        }

        if (oldVersion == 2) {
            schema
                    .get("AppSettings")
                    .addField("dateInstall", Date.class);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Any RealmMigration instance counts as equal, so hashCode must return one constant for all of them.
        return o == this || o instanceof RealmMigration;
    }

    @Override
    public int hashCode() {
        // All migration instances share the same hash
        return RealmMigration.class.hashCode();
    }
}
