/*
 * Rebuilds the rule manager's prefix and suffix domain maps whenever the watched profile object
 * changes in Realm.
 */
package app.firewall2;

import com.valletra.mobiwall.model.Profile;

import io.realm.RealmChangeListener;

public final class ProfileChangeListener implements RealmChangeListener<Profile> {
  public final RuleManager owner;
  
  @Override
  public final void onChange(Profile profile) {
    this.owner.reloadRules();
  }
  
  public ProfileChangeListener(RuleManager paramRuleManager) {
    this.owner = paramRuleManager;
  }
}
