/*
 * Realm transaction that looks up a rule by id through AppRuleManager and, if it is found, enables
 * it and clears its resume date. An unknown id changes nothing.
 */
package app.sync;

import com.valletra.mobiwall.model.Rule;

import io.realm.Realm;

public final class RuleEnableTransaction implements Realm.Transaction {
   @Override
   public final void execute(Realm realm) {
         Rule rule = this.manager.findRule(this.ruleId);
         if (rule != null) {
            rule.setEnabled(true);
            rule.setResumeDate(null);
         }
   }

   public RuleEnableTransaction(AppRuleManager manager, String ruleId) {
      this.manager = manager;
      this.ruleId = ruleId;
   }

   public final AppRuleManager manager;
   public final String ruleId;
}
