/*
 * Opens the action dialog for one row of the rule table. Blocked and temporarily blocked rules get
 * the unlock layout, whose buttons build an allow timer in RuleListViewModel and confirm it
 * through EnableRuleClickListener; every other rule gets the lock layout, whose button runs
 * RemoveRuleClickListener. The inflated view, the dialog and each wired button are written into
 * the shared view model, where the button listeners find them later.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.cache.ResourceCache;
import app.sync.RuleAction;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Rule;

public final class RuleClickListener implements View.OnClickListener {

    public final RuleListViewModel ruleViewModel;
    public final Rule rule;
    public final Context context;

    public RuleClickListener(RuleListViewModel ruleViewModel, Rule rule, Context context) {
        super();
        this.ruleViewModel = ruleViewModel;
        this.rule = rule;
        this.context = context;
    }

    @Override
    public final void onClick(final View view) {
        RuleListViewModel vm = this.ruleViewModel;
        String ruleId = this.rule.getIdentifier();

        View fragmentView = vm.context.getView();
        ImageView imageView;
        // Rules that are neither blocked nor temporarily blocked get the lock layout, which offers
        // to block them.
        if (this.rule.getRuleAction() != RuleAction.BLOCK && this.rule.getRuleAction() != RuleAction
                .BLOCK_TEMP) {
            vm.actionView = vm.inflater.inflate(R.layout.rule_action_selection_fragment_lock, null);
            ((TextView) vm.actionView.findViewById(R.id.ruleActionTitleLock))
                    .setText(this.rule.getName());
            TextView actionText = (TextView) vm.actionView.findViewById(R.id.ruleActionTextLock);
            if (this.rule.getRuleAction() == RuleAction.ALLOW || this.rule.getRuleAction() == RuleAction
                    .ALLOW_TEMP) {
                actionText.setText(R.string.rule_description_action_allows_prefix);
            } else {
                actionText.setText(R.string.rule_description_action_blocks_prefix);
            }

            // The rule description follows the resource prefix, separated by one space.
            actionText.setText(actionText.getText() + " " + this.rule.getDescript());
            imageView = (ImageView) vm.actionView.findViewById(R.id.imageLockView);
        } else {
            vm.actionView = vm.inflater.inflate(R.layout.rule_action_selection_fragment_unlock, null);
            ((TextView) vm.actionView.findViewById(R.id.ruleActionTitle))
                    .setText(this.rule.getName());
            TextView actionText = (TextView) vm.actionView.findViewById(R.id.ruleActionText);
            if (this.rule.getRuleAction() == RuleAction.ALLOW || this.rule.getRuleAction() == RuleAction
                    .ALLOW_TEMP) {
                actionText.setText(R.string.rule_description_action_allows_prefix);
            } else {
                actionText.setText(R.string.rule_description_action_blocks_prefix);
            }

            actionText.setText(actionText.getText() + " " + this.rule.getDescript());
            // The timer starts at zero each time a blocked rule's dialog opens, so amounts added
            // in an earlier dialog are not carried over.
            vm.hours = 0;
            vm.minutes = 0;
            imageView = (ImageView) vm.actionView.findViewById(R.id.imageUnlockView);
        }

        ResourceCache.getInstance(vm.actionView.getContext());

        // the drawable name is the icon reference without its first 6 and last 4 characters
        Resources res = vm.rulesTable.getContext().getResources();
        // Worked example: a 20-byte icon reference gives a 10-byte name copied from bytes 6
        // through 15. The reference must be at least 10 bytes long, or the array size is negative.
        // It is lowercased first, so the lookup always uses a lower-case name.
        byte[] iconRefrence = this.rule.getRuleDefinition().getIcon().toLowerCase().getBytes();
        byte[] realRef = new byte[iconRefrence.length - 10];
        for (int n = 0; n < iconRefrence.length - 10; ++n) {
            realRef[n] = iconRefrence[n + 6];
        }
        // getIdentifier returns 0 when no drawable of that name exists in the package, and
        // getDrawable then throws.
        int resId = res.getIdentifier(new String(realRef), "drawable", vm.rulesTable.getContext()
                .getPackageName());
        imageView.setImageDrawable(res.getDrawable(resId));

        // Masking keeps only the night-mode bits of uiMode, so other mode flags do not affect the
        // comparison.
        int nightModeFlags = vm.actionView.getContext().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        // The icon tint is black unless the configuration reports night mode, in which case it is
        // white.
        ColorStateList listColor = ColorStateList.valueOf(ContextCompat.getColor(vm.rulesTable.getContext(), R.color
                .black));
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            listColor = ColorStateList.valueOf(ContextCompat.getColor(vm.rulesTable.getContext(), R.color.white));
        }

        imageView.setImageTintList(listColor);
        // From API 24 the Material builder shows the dialog. Below 24 it is built and shown.
        if (Build.VERSION.SDK_INT >= 24) {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(fragmentView.getContext());
            dialogBuilder.setView(vm.actionView);
            // show() creates the dialog, displays it and returns it, so vm.dialog is set for the
            // listeners that later dismiss it.
            vm.dialog = dialogBuilder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setView(vm.actionView);
            vm.dialog = builder.create();
            vm.dialog.show();
        }

        // The info button is wired for both layouts, so both must contain ruleActionInfo; all
        // buttons are looked up in the view the dialog now displays.
        vm.infoButton = (Button) vm.actionView.findViewById(R.id.ruleActionInfo);
        vm.infoButton.setOnClickListener(new RuleInfoClickListener(vm, ruleId));

        // Same test as the layout choice above, so the buttons looked up in each branch exist in
        // the layout that was inflated.
        if (this.rule.getRuleAction() == RuleAction.BLOCK || this.rule.getRuleAction() == RuleAction
                .BLOCK_TEMP) {
            vm.allowButton = (Button) vm.actionView.findViewById(R.id.ruleActionButtonEnable);
            vm.allowButton.setOnClickListener(new EnableRuleClickListener(vm, ruleId, this.context));
            vm.fiveMinButton = (Button) vm.actionView.findViewById(R.id.ruleActionFiveMin);
            // The five-minute and one-hour buttons get touch listeners rather than click
            // listeners, each wrapping the click listener that changes the timer.
            vm.fiveMinButton.setOnTouchListener(new RepeatTouchListener(400, 100, new FiveMinuteClickListener
                    (vm, ruleId)));
            vm.oneHourButton = (Button) vm.actionView.findViewById(R.id.ruleActionOneHour);
            vm.oneHourButton.setOnTouchListener(new RepeatTouchListener(400, 100, new OneHourClickListener(vm,
                                                                                                           ruleId)));
            vm.foreverButton = (Button) vm.actionView.findViewById(R.id.ruleActionForever);
            // Both a click and a long press on the forever button set the timer back to zero.
            vm.foreverButton.setOnClickListener(new ForeverClickListener(vm, ruleId));
            vm.foreverButton.setOnLongClickListener(new ResetLongClickListener(vm, ruleId));
        } else {
            vm.lockButton = (Button) vm.actionView.findViewById(R.id.ruleActionButtonLock);
            vm.lockButton.setOnClickListener(new RemoveRuleClickListener(vm, ruleId, this.context));
        }
    }
}
