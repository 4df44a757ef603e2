package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import app.sync.AppRuleManager;

import com.valletra.mobiwall.R;

import io.realm.log.RealmLog;

public class ProfileFragment extends Fragment {

    public CategoryTableFragment viewModel;

    public ProfileFragment() {
        super();
    }

    /**
     * Binds the shared model to this fragment. An existing manager on the model is reused.
     */
    @Override
    public void E(Bundle bundle) {
        C = true;
        this.viewModel = new d.m.y(this).a(CategoryTableFragment.class);
        CategoryTableFragment model = this.viewModel;
        model.categoryFragmentCallback = this;
        Context ctx = this.l();
        if(model.settings == null)
            model.settings = AppRuleManager.getInstance(ctx);

        AppRuleManager s = model.settings;
        g.b.v previous = model.categories;
        // The model is detached from its old categories before attaching to the store's, so it
        // never listens to two result sets.
        if(previous != null) {
            // detach the model from the previous results
            if (previous.b.D()) {
                RealmLog.c("Calling removeChangeListener on a closed Realm %s, make sure to close all listeners before closing the Realm.",
                        previous.b.c.c);
            }
            previous.e.b(previous, model);
        }

        model.categories = s.categories;
        model.categories.b(model);
        model.tableLayout = (TableLayout) E.findViewById(R.id.tableLayoutProfile);
        model.inflater = q();
        model.showCounts = model.settings.isStatisticsEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void W() {
        // Repopulates the table on every call, once the model exists.
        C = true;
        if(this.viewModel != null)
            this.viewModel.populateTable();
    }
}
