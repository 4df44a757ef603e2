package app.sync;

import com.valletra.mobiwall.model.AppSettings;

import common.util.StringHelper;

import io.realm.RealmQuery;

/**
 * Changes only the settings record whose identifier is "CommonSettings". InitialDataLoader looks
 * up the same record.
 */
public final class StatisticsToggleTransaction implements g.b.x.a {
   @Override
   public final void a(g.b.x realm) 
   {
      boolean enabled = this.enabled;
      RealmQuery<AppSettings> query = StringHelper.newQuery(realm, realm, AppSettings.class);
      AppSettings settings = (AppSettings) StringHelper.findFirstEqualTo(query.b, query, "identifier", "CommonSettings", g.b.f_2.SENSITIVE);
      settings.setEnableStatistics(enabled);
   }

   public StatisticsToggleTransaction(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean enabled;
}
