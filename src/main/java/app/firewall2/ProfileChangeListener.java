package app.firewall2;

import io.realm.RealmChangeListener;
import io.realm.RealmModel;

/**
 * Any change to the profile rebuilds both domain maps; the changed object itself is not read.
 */
public final class ProfileChangeListener implements RealmChangeListener {
  public final RuleManager owner;
  
  @Override
  public final void onChange(Object paramObject) {
    RealmModel profile = (RealmModel)paramObject;
    this.owner.reloadRules();
  }
  
  public ProfileChangeListener(RuleManager paramRuleManager) {
    this.owner = paramRuleManager;
  }
}
