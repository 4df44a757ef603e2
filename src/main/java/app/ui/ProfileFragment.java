/*
 * Shows the profile screen's category table, with the table logic kept in the
 * CategoryTableFragment view model. onActivityCreated wires that model to this fragment's views
 * and to the category results of AppRuleManager, and onResume asks the model to fill the table.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.sync.AppRuleManager;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.model.Category;

import io.realm.RealmResults;

public class ProfileFragment extends Fragment {

    public CategoryTableFragment viewModel;

    public ProfileFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The model is kept across fragment recreation, so its settings and its listener
        // registration may remain from an earlier view.
        this.viewModel = new ViewModelProvider(this).get(CategoryTableFragment.class);
        CategoryTableFragment model = this.viewModel;
        model.categoryFragmentCallback = this;
        Context ctx = this.requireContext();
        if(model.settings == null)
            model.settings = AppRuleManager.getInstance(ctx);

        AppRuleManager s = model.settings;
        RealmResults<Category> previous = model.categories;
        // Without this removal the model would stay registered on the old results too and receive
        // their change events as well.
        if(previous != null) {
            // detach the model from the previous results
            previous.removeChangeListener(model);
        }

        model.categories = s.categories;
        model.categories.addChangeListener(model);
        // getView is non-null here because onCreateView has already inflated profile_fragment.
        model.tableLayout = (TableLayout) getView().findViewById(R.id.tableLayoutProfile);
        model.inflater = getLayoutInflater();
        model.showCounts = model.settings.isStatisticsEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.profile_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.viewModel != null)
            this.viewModel.populateTable();
    }
}
