/*
 * Confirms a temporary allow for a blocked rule. It hands the timer built up in RuleListViewModel
 * to the store's scheduleNotification, redraws the rule table and then closes the rule dialog.
 * RuleClickListener attaches it to the allow button.
 */
package app.ui;

import android.content.Context;
import android.view.View;

public final class EnableRuleClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleViewModel;
    public final String identifier;
    public final Context context;

    public EnableRuleClickListener(RuleListViewModel ruleViewModel, String identifier, Context context) {
        super();
        this.ruleViewModel = ruleViewModel;
        this.identifier = identifier;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        RuleListViewModel vm = this.ruleViewModel;
        // Minutes come before hours here. They are whatever the five-minute and one-hour buttons
        // added since the dialog opened.
        vm.store.scheduleNotification(this.context, this.identifier, vm.minutes, vm.hours);
        vm.renderRules(this.context);
        vm.dialog.dismiss();
    }
}
