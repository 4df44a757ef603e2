package app.firewall2;

import g.b.a0;
import g.b.e0;

/**
 * Any change to the profile rebuilds both domain maps; the changed object itself is not read.
 */
public final class ProfileChangeListener implements a0 {
  public final RuleManager owner;
  
  @Override
  public final void a(Object paramObject) {
    e0 profile = (e0)paramObject;
    this.owner.reloadRules();
  }
  
  public ProfileChangeListener(RuleManager paramRuleManager) {
    this.owner = paramRuleManager;
  }
}
