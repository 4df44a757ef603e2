/*
 * RecyclerView adapter showing one row per domain string. When counts are on, each bind opens
 * Realm, sums the blocked counts stored for that domain in the current week and shows them as text
 * under the name. Row holders switch to white text in night mode and absorb clicks.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.DestinationStats;

import app.statistics.StatisticsManager;
import app.sync.Period;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Date;
import java.util.List;

public class RuleListAdapter extends RecyclerView.Adapter {

    public List<String> domains;
    public LayoutInflater inflater;
    public Context context;
    /**
     * Must not be null, as it is unboxed in onBindViewHolder.
     */
    public Boolean showCounts;

    public RuleListAdapter(Context context, List<String> list, Boolean bool) {
        this.inflater = LayoutInflater.from(context);
        this.domains = list;
        this.context = context;
        this.showCounts = bool;
    }

    @Override // androidx.recyclerview.widget.RecyclerView$Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new RuleViewHolder(this.inflater.inflate(R.layout.recyclerview_rule, viewGroup, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView$Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        RuleViewHolder ruleViewHolder = (RuleViewHolder) viewHolder;
        String domain = (String) this.domains.get(i);
        // Starts empty so a recycled holder does not keep the previous row's stat text when counts
        // are off.
        String str = "";

        // show the weekly blocked count if statistics are enabled
        if (showCounts) {
            StringBuilder contentTextNameBuilder = new StringBuilder();
            contentTextNameBuilder.append(this.context.getResources().getString(R.string.common_action_stat_blocked));
            // Realm is opened and closed on every bind, on the thread doing the binding.
            Realm realm = MobiwallApplication.openRealm();
            Period period = Period.WEEK;
            // Only records whose referenceDate equals exactly this start of the current week are
            // matched.
            Date start = StatisticsManager.getPeriodStart(period, new Date());
            long count = 0;
            // A null domain skips the query and shows a count of 0.
            if (domain != null) {
                RealmQuery<DestinationStats> query = realm.where(DestinationStats.class);
                query.equalTo("domain", domain, Case.SENSITIVE);
                String periodName = period.toString();
                query.equalTo("period", periodName, Case.SENSITIVE);
                query.equalTo("referenceDate", start);
                // Sums every matching record: two records with counts 3 and 4 give 7; no match
                // gives 0.
                count = query.sum("count").longValue();
            }
            realm.close();
            // The resource strings surround the number with no separator added, so any spacing
            // must come from the resources.
            contentTextNameBuilder.append(String.valueOf(count));
            contentTextNameBuilder.append(this.context.getResources().getString(R.string.common_action_stat_times));
            str = contentTextNameBuilder.toString();
        }

        ruleViewHolder.nameView.setText(domain);
        ruleViewHolder.statView.setText(str);
    }

    @Override // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemCount() {
        return this.domains.size();
    }

    public class RuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public TextView statView;

        public RuleViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.tvAnimalName);
            view.setOnClickListener(this);
            this.statView = (TextView) view.findViewById(R.id.textViewStatRule);
            // Both the row and the stat text route clicks to this holder.
            this.statView.setOnClickListener(this);

            // use white text in night mode
            if ((statView.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                // Opaque white in ARGB.
                nameView.setTextColor(0xFFFFFFFF);
                statView.setTextColor(0xFFFFFFFF);
            }
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Clicks are consumed without further action
        }
    }
}
