/*
 * Adds five minutes to the allow timer of the open rule dialog; RuleClickListener wraps it in a
 * RepeatTouchListener on the five-minute button.
 */
package app.ui;

import android.view.View;

public class FiveMinuteClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleViewModel;
    public final String identifier;

    public FiveMinuteClickListener(RuleListViewModel ruleViewModel, String identifier) {
        this.ruleViewModel = ruleViewModel;
        this.identifier = identifier;
    }

    @Override
    public void onClick(View v) {
        // At 55 minutes this reaches 60, which updateAllowButtonText folds into one more hour.
        ruleViewModel.addFiveMinutes();
    }
}
