/*
 * Builds a table of category rows from a Realm result and rebuilds it each time the Realm change
 * callback fires. Each pass clears the table, reads the statistics flag once, then for every
 * category inflates a row with a localized title, an icon, an optional blocked count and a lock
 * state, adding a divider between rows. The table, inflater and categories fields must be set
 * before the first change or refresh, since every pass reads them.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;

import app.cache.ResourceCache;
import app.sync.AppRuleManager;
import app.statistics.StatisticsManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Locale;

public class CategoryTableFragment extends ViewModel implements RealmChangeListener<RealmResults<Category>> {

    public TableLayout tableLayout;
    public LayoutInflater inflater;
    public RealmResults<Category> categories;
    public ProfileFragment categoryFragmentCallback;
    public AppRuleManager settings;
    /**
     * Controls only whether the count text is visible; it starts false, so counts stay hidden
     * until it is set, even when statistics are enabled.
     */
    public boolean showCounts = false;

    @Override
    public void onChange(RealmResults<Category> results) {
        refresh();
    }

    public void refresh() {
        populateTable();
    }

    public void populateTable() {
        // Clearing first makes each refresh replace the rows rather than append a second copy of
        // them.
        tableLayout.removeAllViews();
        ResourceCache cache = ResourceCache.getInstance(tableLayout.getContext());

        // Check if statistics should be gathered
        Realm realm = MobiwallApplication.openRealm();
        // The Realm instance is opened for this single lookup and closed right after; a missing
        // settings record counts as statistics off.
        AppSettings generalSettings = realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
        Boolean stats = generalSettings != null ? generalSettings.getEnableStatistics() : false;
        realm.close();

        // Get statistics manager
        StatisticsManager statsManager = StatisticsManager.getInstance(tableLayout.getContext());

        // k counts the rows already added, so a divider goes only between rows: with 3 categories,
        // dividers follow rows 1 and 2 but not row 3.
        int k = 0;
        for (Category category : categories) {
            final TableRow tableRow = (TableRow)inflater.inflate(R.layout.category_table_row, null);
            tableRow.setOnClickListener(new CategoryClickListener(this, category));
            final TextView textViewAppBlockCategory = (TextView)tableRow.findViewById(R.id.textViewAppBlockCategory);
            TextView textViewTitleCategory = (TextView)tableRow.findViewById(R.id.textViewTitleCategory);

            // Only the language part of the default locale is compared, so any Italian region gets
            // the Italian name.
            if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())) {
                textViewTitleCategory.setText(category.getName_it());
            } else {
                textViewTitleCategory.setText(category.getName());
            }

            // get icon
            Resources resources = tableLayout.getContext().getResources();

            // the drawable name is the icon without its first 6 and last 4 characters
            byte[] prefixRemove = category.getIcon().toLowerCase().getBytes();
            // Example: a 14-character icon string gives an array of 4 bytes, and the loop copies
            // bytes 6 to 9; a string shorter than 10 characters gives a negative size and throws.
            byte[] iconName = new byte[prefixRemove.length - 10];
            for (int i = 0; i<prefixRemove.length - 10; i++) {
                iconName[i] = prefixRemove[i+6];
            }

            // The computed name must match a drawable in this package, since the identifier lookup
            // result is passed straight to getDrawable.
            Drawable drawable = resources.getDrawable(resources.getIdentifier(new String(iconName), "drawable", tableLayout.getContext().getPackageName()));
            ImageView imageViewCategory = (ImageView)tableRow.findViewById(R.id.imageCategory);
            imageViewCategory.setImageDrawable(drawable);
            imageViewCategory.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(tableLayout.getContext(), R.color.white)));

            // show count if statistics activated
            if (stats) {
                // Counts are keyed by category identifier; a category with no entry shows 0.
                Long count = statsManager.categoryCounts.get(category.getIdentifier());
                if (count == null) {
                    count = 0L;
                }
                String content_text = tableRow.getContext().getResources().getString(R.string.common_action_stat_blocked)
                        + count
                        + tableRow.getContext().getResources().getString(R.string.common_action_stat_times);
                textViewAppBlockCategory.setText(content_text);
            }

            // Visibility does not depend on the statistics flag; with counts shown but statistics
            // off, the view keeps the text from its layout.
            if (showCounts) {
                textViewAppBlockCategory.setVisibility(View.VISIBLE);
            } else {
                textViewAppBlockCategory.setVisibility(View.GONE);
            }

            // get lock status

            final TextView textViewLockCategory = (TextView)tableRow.findViewById(R.id.textViewLockCategory);
            // The three checks run in order and a later match overrides an earlier one. Examples:
            // 2 of 5 blocked gives yellow and "2 / 5"; 0 of 5 gives green; 5 of 5 gives red; a
            // category with 0 rules matches both later checks and ends red.
            final int blockedRules = category.blockedRules();
            int i2 = 0;
            int i = 0;
            if(blockedRules < category.getRules().size()) {
                textViewLockCategory.setText(blockedRules + " / " + category.getRules().size());
                i = R.color.yellow;
                i2 = R.drawable.lock;
            }
            if(blockedRules == 0) {
                i = R.color.green;
                i2 = R.drawable.unlock;
                textViewLockCategory.setText(R.string.category_tableViewCell_blocked_none);
            }
            if(blockedRules == category.getRules().size()) {
                i = R.color.red;
                i2 = R.drawable.lock;
                textViewLockCategory.setText(R.string.category_tableViewCell_blocked_all);
            }

            // The colour is applied only after all three checks, so the last matching check
            // decides it.
            tableRow.setBackgroundColor(ContextCompat.getColor(tableRow.getContext(), i));

            ImageView imageViewLock = (ImageView)tableRow.findViewById(R.id.imageLockCategory);
            imageViewLock.setImageDrawable(tableRow.getContext().getDrawable(i2));
            tableLayout.addView(tableRow);
            k++;

            // Compared against the total count, so no divider follows the last row.
            if (categories.size() > k) {
                final TableRow divider = (TableRow)inflater.inflate(R.layout.divider, null);
                tableLayout.addView(divider);
            }
        }
    }
}
