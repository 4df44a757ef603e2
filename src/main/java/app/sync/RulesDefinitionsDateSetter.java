/*
 * Realm transaction that writes the captured date into the rules-definitions last-update field of
 * the captured AppSettings object. The realm argument is not used.
 */
package app.sync;

import com.valletra.mobiwall.model.AppSettings;

import java.util.Date;

import io.realm.Realm;

public final class RulesDefinitionsDateSetter implements Realm.Transaction {
   @Override
   public final void execute(Realm realm) {
      this.settings.setRulesDefinitionsLastUpdateDate(this.date);
   }

   public RulesDefinitionsDateSetter(AppSettings settings, Date date) {
      this.settings = settings;
      this.date = date;
   }

   public final AppSettings settings;
   public final Date date;

}
