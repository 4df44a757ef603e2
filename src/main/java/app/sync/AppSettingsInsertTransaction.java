package app.sync;

import com.valletra.mobiwall.model.AppSettings;

/**
 * Passes the given settings object to realm.L without changing it.
 */
public final class AppSettingsInsertTransaction implements g.b.x.a {
   @Override
   public final void a(g.b.x realm) {
      realm.L(this.settings);
   }

   public AppSettingsInsertTransaction(AppSettings settings) {
      this.settings = settings;
   }

   public final AppSettings settings;

}
