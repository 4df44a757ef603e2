/*
 * Sets the allow timer back to zero hours and minutes and restores the plain allow label. It is
 * the click action of the forever button, whose long press does the same through
 * ResetLongClickListener.
 */
package app.ui;

import android.view.View;

public final class ForeverClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleViewModel;
    public final String identifier;

    public ForeverClickListener(RuleListViewModel ruleViewModel, String identifier) {
        super();
        this.ruleViewModel = ruleViewModel;
        this.identifier = identifier;
    }

    @Override
    public final void onClick(View view) {
        this.ruleViewModel.resetTimer();
    }
}
