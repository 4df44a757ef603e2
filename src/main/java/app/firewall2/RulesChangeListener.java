/*
 * Rebuilds the rule manager's prefix and suffix domain maps whenever the results holding all Rule
 * objects, or any of those objects, change in Realm.
 */
package app.firewall2;

import com.valletra.mobiwall.model.Rule;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public final class RulesChangeListener implements RealmChangeListener<RealmResults<Rule>> {
  public final RuleManager owner;
  
  @Override
  public final void onChange(RealmResults<Rule> results) {
    this.owner.reloadRules();
  }
  
  public RulesChangeListener(RuleManager paramRuleManager) {
    this.owner = paramRuleManager;
  }
}
