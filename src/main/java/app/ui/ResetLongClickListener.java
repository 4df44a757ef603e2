/*
 * Handles a long press on the forever button by clearing the allow timer, the same as
 * ForeverClickListener.
 */
package app.ui;

import android.view.View;

public class ResetLongClickListener implements View.OnLongClickListener {

    public final RuleListViewModel ruleViewModel;
    public final String identifier;

    public ResetLongClickListener(RuleListViewModel ruleViewModel, String identifier) {
        this.ruleViewModel = ruleViewModel;
        this.identifier = identifier;
    }

    @Override
    public boolean onLongClick(View v) {
        ruleViewModel.resetTimer();
        // Returning true consumes the long press, so the button's click listener does not also
        // run.
        return true;
    }
}
