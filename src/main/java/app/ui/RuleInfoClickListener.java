/*
 * A click handler, one per rule row, that carries the rule id and the list's view model so that a
 * tap can leave the list and open that rule's detail screen.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valletra.mobiwall.view.RuleActivity;

/**
 * Handles a tap on a rule row: closes the list's dialog, then opens RuleActivity for this rule
 * within its category.
 */
public final class RuleInfoClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleListViewModel;
    public final String ruleId;


    public RuleInfoClickListener(RuleListViewModel ruleListViewModel, String ruleId) {
        this.ruleListViewModel = ruleListViewModel;
        this.ruleId = ruleId;
    }

    @Override
    public final void onClick(View view) {
        ruleListViewModel.dialog.dismiss();
        // The launching context is taken from the view model's actionView, not from the tapped
        // view passed in.
        Context context = ruleListViewModel.actionView.getContext();
        Intent rule = new Intent(context, RuleActivity.class);
        // The receiving activity must read the same "RULE_ID" and "CATEGORY_ID" extra keys used
        // here.
        rule.putExtra("RULE_ID", ruleId);
        // The category id is read from the view model at tap time, not captured when the listener
        // is made.
        rule.putExtra("CATEGORY_ID", ruleListViewModel.identifier);
        context.startActivity(rule);
    }
}
