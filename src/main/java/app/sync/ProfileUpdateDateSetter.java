/*
 * Realm transaction that writes the captured date into the profile last-update field of the
 * captured AppSettings object. The realm argument is not used.
 */
package app.sync;

import com.valletra.mobiwall.model.AppSettings;

import java.util.Date;

import io.realm.Realm;

public final class ProfileUpdateDateSetter implements Realm.Transaction {
   @Override
   public final void execute(Realm realm) {
      this.settings.setProfileLastUpdateDate(this.lastUpdate);
   }

   public ProfileUpdateDateSetter(AppSettings settings, Date lastUpdate) {
      this.settings = settings;
      this.lastUpdate = lastUpdate;
   }

   public final AppSettings settings;
   public final Date lastUpdate;

}
