package app.sync;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Realm;

/**
 * Passes the given settings object to realm.insertOrUpdate without changing it.
 */
public final class AppSettingsInsertTransaction implements Realm.Transaction {
   @Override
   public final void execute(Realm realm) {
      realm.insertOrUpdate(this.settings);
   }

   public AppSettingsInsertTransaction(AppSettings settings) {
      this.settings = settings;
   }

   public final AppSettings settings;

}
