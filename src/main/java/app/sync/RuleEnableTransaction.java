package app.sync;

import com.valletra.mobiwall.model.Rule;

/**
 * A missing rule is ignored. Clearing the resume date drops the scheduled re-enable time, while
 * pauseDate stays as it is.
 */
public final class RuleEnableTransaction implements g.b.x.a {
   @Override
   public final void a(g.b.x realm) {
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
