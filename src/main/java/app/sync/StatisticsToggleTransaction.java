/*
 * Realm transaction that sets the statistics flag on the AppSettings row whose identifier matches
 * CommonSettings case-sensitively. The row must already exist; a missing row leaves settings null,
 * and the setter call then throws.
 */
package app.sync;

import com.valletra.mobiwall.model.AppSettings;

import io.realm.Case;
import io.realm.Realm;

public final class StatisticsToggleTransaction implements Realm.Transaction {
   @Override
   public final void execute(Realm realm) 
   {
      boolean enabled = this.enabled;
      AppSettings settings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
      settings.setEnableStatistics(enabled);
   }

   public StatisticsToggleTransaction(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean enabled;
}
