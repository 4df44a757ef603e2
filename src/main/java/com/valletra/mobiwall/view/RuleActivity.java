/*
 * Shows a single rule and the alphabetically sorted list of domains it covers. The rule is loaded
 * through a `RuleFragment` view model that is keyed by the "RULE_ID" intent extra. The view model
 * supplies the rule name for the header and `Destination` objects whose domain strings feed a
 * `RuleListAdapter`. A Realm read of the "CommonSettings" `AppSettings` record decides whether the
 * adapter gets statistics enabled.
 */
package com.valletra.mobiwall.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Destination;

import app.sync.AppRuleManager;
import app.ui.RuleListAdapter;
import app.ui.RuleFragment;

import io.realm.Case;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;

public class RuleActivity extends AppCompatActivity implements View.OnClickListener {
    public RuleFragment viewModel;
    public ArrayList<String> domains;
    public RuleListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        int nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if(Configuration.UI_MODE_NIGHT_YES == nightMode) {
            this.setTheme(R.style.AppTheme_Night_full);
        } else {
            this.setTheme(R.style.AppTheme_Light_full);
        }
        setContentView(R.layout.rule_activity);
        AppRuleManager.getInstance(this);
        String ruleId = getIntent().getStringExtra("RULE_ID");
        getIntent().getStringExtra("CATEGORY_ID");
        this.viewModel = new RuleFragment();
        // The view model is scoped to this activity by `ViewModelProvider`, which replaces the
        // instance created on the line above.
        this.viewModel = new ViewModelProvider(this).get(RuleFragment.class);
        // `loadRule` must run before `rule` and `domains` are read below, since the header and
        // list both depend on it.
        this.viewModel.loadRule(this, ruleId);

        TextView textViewRuleInfo = this.findViewById(R.id.textViewRuleInfo);
        textViewRuleInfo.setText(this.viewModel.rule.getName());
        this.findViewById(R.id.imageBack).setOnClickListener(this);
        if(nightMode == Configuration.UI_MODE_NIGHT_YES) {
            LinearLayout layout = this.findViewById(R.id.linearLayoutRule);
            layout.setBackgroundColor(Color.BLACK);
        }
        this.domains = new ArrayList<>();
        ArrayList<String> domainsAllowed = new ArrayList<>();
        ArrayList<String> domainsBlocked = new ArrayList<>();
        // Only the domain strings are copied out, so the adapter sees plain strings instead of
        // model objects.
        for(Destination destination : this.viewModel.domains) {
            this.domains.add(destination.getDomain());
        }
        Realm realmRule = MobiwallApplication.openRealm();
        AppSettings appSettings = realmRule.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
        // A missing settings record turns statistics off, rather than leaving the flag null.
        Boolean enableStatistics = appSettings != null ? appSettings.getEnableStatistics() : false;
        // String natural order is case-sensitive, so upper-case domains sort before lower-case
        // ones.
        Collections.sort(this.domains);
        // The flag has already been copied out, so closing the Realm here leaves nothing the
        // adapter still reads from it.
        realmRule.close();
        RecyclerView recyclerView = this.findViewById(R.id.rvRules);
        recyclerView.setLayoutManager(new LinearLayoutManager(RuleActivity.this, RecyclerView.VERTICAL, false));
        this.adapter = new RuleListAdapter(this, this.domains, enableStatistics);
        recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener; any other id is ignored.
        if(v.getId() == R.id.imageBack) {
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


}
