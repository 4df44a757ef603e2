/*
 * Holds the state of the rule screen and its open rule dialog: the rules from the store, the table
 * that shows them and the allow timer. renderRules fills the table and gives each row a
 * RuleClickListener, which opens a dialog and stores its view, dialog and buttons back into these
 * fields. The timer buttons then call addFiveMinutes, addOneHour and resetTimer, and
 * EnableRuleClickListener reads hours and minutes.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.statistics.StatisticsManager;
import app.sync.AppRuleManager;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Rule;
import com.valletra.mobiwall.view.RuleTableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

public class RuleListViewModel extends ViewModel {

    public AppRuleManager store;
    public RealmResults<Rule> rules;
    public TableLayout rulesTable;
    public LayoutInflater inflater;
    public String identifier;
    /**
     * Allow timer of the open dialog; hours stay within 0 to 24, and minutes reach 60 only until
     * updateAllowButtonText folds them into an hour.
     */
    public int hours = 0;
    public int minutes = 0;
    public Button fiveMinButton;
    public Button oneHourButton;
    public Button foreverButton;
    public Button infoButton;
    public Button allowButton;
    public Button lockButton;
    public AlertDialog dialog;
    public View actionView;
    /**
     * The RulesFragment that owns the screen, used here for its resources and its view.
     */
    public RulesFragment context;

    /**
     * Example: at 1 h 55 min a five-minute step gives 60 minutes, which becomes 2 h 0 min and is
     * labelled with hours only. The test is for exactly 60, which holds because minutes only
     * change in steps of 5 from 0.
     */
    public final void updateAllowButtonText() {
        if (minutes == 60) {
            minutes = 0;
            hours += 1;
        }

        // An hour added at 24 is dropped, so the label stays at one day.
        if (hours > 24) hours = 24;

        if (hours >= 24) {
            allowButton.setText(
                    context.getResources().getString(R.string.common_action_allow) + " 1 " + context.getResources().getString(R.string.common_action_day));
        } else {

            if (minutes == 0)
                allowButton.setText(context.getResources().getString(R.string.common_action_allow) + hours + " h");
            else
                allowButton.setText(context.getResources().getString(R.string.common_action_allow) + hours + " h " + context.getResources().getString(R.string.common_action_and) + minutes + " min");

            // With zero hours the label set just above is replaced by minutes only; for example, 0
            // h 35 min shows the allow text followed by 35 min.
            if (hours == 0)
                allowButton.setText(context.getResources().getString(R.string.common_action_allow) + minutes + " min");
        }
    }

    public final void addFiveMinutes() {
        minutes += 5;
        updateAllowButtonText();
    }

    /**
     * Unlike the other timer methods this writes the label directly instead of going through
     * updateAllowButtonText.
     */
    public final void resetTimer() {
        allowButton.setText(context.getResources().getString(R.string.common_action_allow));
        hours = 0;
        minutes = 0;
    }

    public final void addOneHour() {
        hours += 1;
        updateAllowButtonText();
    }

    /**
     * Rebuilds every row from rules on each call; the enable and remove listeners call it after
     * changing a rule so the table is redrawn.
     */
    public void renderRules(Context context) {
        rulesTable.removeAllViews();

        int counter = 0;
        for (Rule rule : rules) {
            RuleTableRow row = (RuleTableRow) inflater.inflate(R.layout.rule_table_row, null);
            row.setOnClickListener(new RuleClickListener(this, rule, context));

            row.bind(rule.getName(), rule.getDescript(), rule.getRuleDefinition().getIcon(), rule.getRuleAction(),
                    rule.getResumeDate());

            TextView text = (TextView) row.findViewById(R.id.textViewAppBlockCategories);

            // A Realm is opened and closed once per row to read the common settings.
            Realm r = MobiwallApplication.openRealm();
            final AppSettings s = r.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
            // The count text is filled only when the Realm settings enable statistics, while its
            // visibility below follows AppRuleManager.isStatisticsEnabled.
            if (s != null && s.getEnableStatistics()) {
                StatisticsManager statisticsManager = StatisticsManager.getInstance(context);
                Long count = statisticsManager.ruleCounts.get(rule.getIdentifier());
                // A rule with no recorded count shows 0.
                count = count == null ? 0L : count;

                text.setText(
                        this.context.getResources().getString(R.string.common_action_stat_blocked) + count + this.context.getResources().getString(R.string.common_action_stat_times));
            }
            r.close();
            if (AppRuleManager.getInstance(context).isStatisticsEnabled()) {
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }

            rulesTable.addView(row);
            counter++;
            // Dividers go only between rows: with 3 rules, dividers follow the first and second
            // rows but not the third.
            if (rules.size() > counter) {
                TableRow divider = (TableRow) inflater.inflate(R.layout.divider, null);
                rulesTable.addView(divider);
            }
        }


    }
}
