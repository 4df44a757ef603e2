/*
 * Handles the lock button of the rule dialog for a rule that is not blocked. It runs
 * RuleEnableTransaction for the rule identifier on the store's Realm, redraws the rule table and
 * dismisses the dialog.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.sync.AppRuleManager;
import app.sync.RuleEnableTransaction;

public final class RemoveRuleClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleViewModel;
    public final String identifier;
    public final Context context;

    public RemoveRuleClickListener(RuleListViewModel ruleViewModel, String identifier, Context context) {
        super();
        this.ruleViewModel = ruleViewModel;
        this.identifier = identifier;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // Runs RuleEnableTransaction before redrawing, so the list reflects its result. The
        // dialog closes last.
        AppRuleManager manager = this.ruleViewModel.store;
        // Realm's executeTransaction runs the transaction and commits it before returning.
        manager.realm.executeTransaction(new RuleEnableTransaction(manager, this.identifier));
        this.ruleViewModel.renderRules(this.context);
        this.ruleViewModel.dialog.dismiss();
    }
}
