/*
 * Adds one hour to the allow timer of the open rule dialog; updateAllowButtonText caps the total
 * at 24 hours, labelled as one day.
 */
package app.ui;

import android.view.View;

public class OneHourClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleViewModel;
    public final String identifier;

    public OneHourClickListener(RuleListViewModel ruleViewModel, String identifier) {
        this.ruleViewModel = ruleViewModel;
        this.identifier = identifier;
    }

    @Override
    public void onClick(View v) {
        ruleViewModel.addOneHour();
    }
}
