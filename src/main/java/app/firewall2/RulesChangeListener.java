package app.firewall2;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Any change to the rule results rebuilds both domain maps; the results themselves are not read.
 */
public final class RulesChangeListener implements RealmChangeListener {
  public final RuleManager owner;
  
  @Override
  public final void onChange(Object paramObject) {
    RealmResults results = (RealmResults)paramObject;
    this.owner.reloadRules();
  }
  
  public RulesChangeListener(RuleManager paramRuleManager) {
    this.owner = paramRuleManager;
  }
}
