/*
 * Rebuilds a table of the selected apps from the stored package selection each time refresh is
 * called. Both public fields must be set before refresh runs, since it reads them directly and
 * nothing else sets them. The table's old rows are discarded. Each package then gets a row with an
 * icon and the app's label when the package manager knows it, or only the package name otherwise.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;

import app.firewall2.RuleManager;

import java.util.TreeSet;

/**
 * Model of the apps pane on the main screen: one row per selected app (icon and name), in package
 * name order. The selection is the one AppsActivity stores through RuleManager.
 */
public class AppsViewModel extends ViewModel {

    public Context context;
    public TableLayout tableLayout;

    public void refresh() {
        // Old rows are cleared first, or each refresh would append another full copy of the list.
        tableLayout.removeAllViews();
        PackageManager packageManager = context.getPackageManager();
        // The TreeSet copy sorts the names and drops duplicates, so row order stays the same on
        // every refresh whatever order the stored selection comes back in.
        for (String packageName : new TreeSet<>(RuleManager.getSelectedPackages(context))) {
            TableRow tableRow = new TableRow(context);
            TextView label = new TextView(context);
            // An app that is no longer installed is listed by its package name.
            label.setText(packageName);
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(info.loadIcon(packageManager));
                tableRow.addView(icon);
                label.setText(info.loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
            }
            tableRow.addView(label);
            tableLayout.addView(tableRow);
        }
    }
}
