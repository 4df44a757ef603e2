/*
 * View model that loads one rule by identifier and keeps the rule and its destination list,
 * creating the rule manager on first use and reusing it afterwards.
 */
package app.ui;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.valletra.mobiwall.model.Destination;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.view.RuleActivity;

import app.sync.AppRuleManager;

import io.realm.RealmList;

public class RuleFragment extends ViewModel {

    public AppRuleManager settings;
    public Rule rule;
    public RealmList<Destination> domains;

    public void loadRule(RuleActivity activity, String ruleId) {
        Context context = activity.getApplicationContext();

        if (settings == null) {
            settings = AppRuleManager.getInstance(context);
        }

        // The result is dereferenced without a check, so ruleId must name an existing rule with a
        // definition.
        rule = settings.findRule(ruleId);
        domains = rule.getRuleDefinition().getDomains();
    }
}
