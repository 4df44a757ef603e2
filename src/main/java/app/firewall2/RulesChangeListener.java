package app.firewall2;

import g.b.a0;
import g.b.j0;

/**
 * Any change to the rule results rebuilds both domain maps; the results themselves are not read.
 */
public final class RulesChangeListener implements a0 {
  public final RuleManager owner;
  
  @Override
  public final void a(Object paramObject) {
    j0 results = (j0)paramObject;
    this.owner.reloadRules();
  }
  
  public RulesChangeListener(RuleManager paramRuleManager) {
    this.owner = paramRuleManager;
  }
}
