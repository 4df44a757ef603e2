/*
 * Builds the list of apps shown in a RecyclerView and lets the user tick them. The constructor
 * reads the installed packages once. It keeps user apps plus any package RuleManager has rules
 * for, and sorts them with RuleComparator. Rows are then bound from that fixed list. A row is
 * checked when its package is in the set taken from the selected profile at construction, or in
 * RuleManager's selected packages, which are read on every bind. Tapping a row flips its box,
 * stores the new choice through RuleManager and then calls FirewallController's registerReceiver.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.firewall.FirewallController;
import app.firewall2.RuleManager;

import com.valletra.mobiwall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsAdapter extends RecyclerView.Adapter {

    public LayoutInflater inflater;
    /**
     * Every bound holder is added here; being a HashSet, a holder that is rebound many times is
     * still held once.
     */
    public Set<AppViewHolder> holders;
    /**
     * Filled and sorted once in the constructor; the position given to onBindViewHolder indexes
     * straight into this list.
     */
    public ArrayList<AppItem> items;
    public PackageManager packageManager;
    public List<PackageInfo> packages;
    public Context context;
    /**
     * Read once in the constructor from collectBlockedPackages for the selected profile; bind
     * checks membership here without asking RuleManager again.
     */
    public Set<String> whitelist;

    public Logger logger = LoggerFactory.getLogger(AppsAdapter.class);

    public AppsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
        // Flags 0 asks for no optional PackageInfo sections; the loop below only reads packageName
        // and applicationInfo.
        this.packages = packageManager.getInstalledPackages(0);
        RuleManager ruleManager = new RuleManager();
        this.whitelist = RuleManager.collectBlockedPackages(ruleManager.getSelectedProfile());
        items = new ArrayList<>();
        holders = new HashSet<>();
        boolean isUserApp;
        boolean isValletra;
        boolean isDefault;
        Set<String> availableApps = ruleManager.getRulePackages();
        // Example: an updated system app has FLAG_UPDATED_SYSTEM_APP set, so the mask is nonzero
        // and isUserApp is false; it is listed only if its package name is in availableApps.
        for (PackageInfo Ninfo : packages) {

            // User apps mask
            isUserApp = (Ninfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                                                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
                                                | ApplicationInfo.FLAG_TEST_ONLY)) == 0;
            // Exclude own app
            isValletra = Ninfo.packageName.contains("valletra");

            // Packages with rules are listed as well
            isDefault = availableApps.contains(Ninfo.packageName);

            // Listed if the app is a user app whose package name lacks "valletra", or if rules
            // exist for it. Rule packages are listed even when they are system apps.
            if ((isUserApp && !isValletra) || isDefault) {
                // Label and icon are loaded once per kept package here, so binding a row never
                // touches PackageManager.
                String label = Ninfo.applicationInfo.loadLabel(packageManager).toString();
                Drawable icon = Ninfo.applicationInfo.loadIcon(packageManager);
                AppItem item = new AppItem(label, Ninfo.packageName, icon);
                items.add(item);
            }
        }
        // Sorting after filtering means adapter positions follow RuleComparator's order, not the
        // order getInstalledPackages returned.
        Collections.sort(items, RuleComparator.INSTANCE);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AppViewHolder holder = (AppViewHolder) viewHolder;
        holders.add(holder);
        final AppItem item = items.get(position);
        final String label = item.label;
        final Drawable icon = item.icon;
        final String packageName = item.packageName;

        holder.titleView.setText(label);
        // Kept on the holder so onClick toggles the package this row currently shows, even after
        // the holder has been recycled for another app.
        holder.packageName = packageName;
        holder.packageView.setText(packageName);
        holder.iconView.setImageDrawable(icon);

        Boolean isInWhite = false;

        // Read on each bind so a choice stored by setPackageSelected shows when the row is
        // rebound; a null result counts as no selected packages.
        Set<String> selPkg = RuleManager.getSelectedPackages(context);
        if (selPkg != null) {
            isInWhite = selPkg.contains(packageName);
        }
        // Both branches set the box because holders are reused; without the else a recycled row
        // would keep the previous app's tick.
        if (whitelist.contains(packageName) || isInWhite) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View root = inflater.inflate(R.layout.recyclerview_apps, parent, false);
        return new AppViewHolder(root);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public String packageName;

        public TextView titleView;
        public ImageView iconView;
        public TextView packageView;
        public CheckBox checkBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.textViewTitleAppRecycle);
            this.iconView = (ImageView) itemView.findViewById(R.id.imageViewApp);
            this.packageView = (TextView) itemView.findViewById(R.id.textViewPackageAppRecycle);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxApp);
            // The whole row is the click target, not only the checkbox.
            itemView.setOnClickListener(this);
            // Example: in dark mode uiMode masked with UI_MODE_NIGHT_MASK equals
            // UI_MODE_NIGHT_YES, so both text views turn white; otherwise the layout's colours
            // stay.
            int nightModeFlags =
                    context.getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;

            if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                this.titleView.setTextColor(Color.WHITE);
                this.packageView.setTextColor(Color.WHITE);
            }
        }

        @Override
        public void onClick(View view) {
            // The box's current state decides the new value: its negation is both shown and
            // stored, so the row and RuleManager agree.
            Boolean selected = checkBox.isChecked();
            checkBox.setChecked(!selected);
            RuleManager.setPackageSelected(packageName, !selected, context);
            // Runs after the choice has been stored, so it sees the updated selection.
            FirewallController.getInstance().registerReceiver();
        }
    }

    /**
     * Plain data for one row, built only in the adapter's constructor.
     */
    public class AppItem {
        public String label;
        public String packageName;
        public Drawable icon;

        public AppItem(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }
}
