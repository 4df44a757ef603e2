package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valletra.mobiwall.view.RuleActivity;

/**
 * Handles a tap on a rule row: closes the list's dialog, then opens RuleActivity for this rule
 * within its category.
 */
public final class RuleClickListener2 implements View.OnClickListener {

    public final RuleListViewModel this$0;
    public final String ruleId;


    public RuleClickListener2(RuleListViewModel ruleListViewModel, String str) {
        this.this$0 = ruleListViewModel;
        this.ruleId = str;
    }

    @Override
    public final void onClick(View view) {
        RuleListViewModel ruleListViewModel = this.this$0;
        String ruleId = this.ruleId;
        ruleListViewModel.dialog.dismiss();
        Context context = ruleListViewModel.actionView.getContext();
        Intent rule = new Intent(context, RuleActivity.class);
        // The receiving activity must read the same "RULE_ID" and "CATEGORY_ID" extra keys used
        // here.
        rule.putExtra("RULE_ID", ruleId);
        rule.putExtra("CATEGORY_ID", ruleListViewModel.identifier);
        context.startActivity(rule);
    }
}
