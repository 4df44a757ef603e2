/*
 * A fragment whose view is a bare TableLayout that its RuleListViewModel fills with rule rows.
 * Once the host activity exists, the view model gets this fragment, the rule store, the category
 * identifier, every rule of the category, the table and an inflater. The name label is set at the
 * same point. Rendering runs on each resume, so the calls must come in the order onCreateView,
 * onActivityCreated, onResume, because state stays null until onActivityCreated.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.sync.AppRuleManager;

import com.valletra.mobiwall.model.Category;

/**
 * The rule table of CategoryActivity: shows the category's name and one row per rule of the
 * category, drawn by its RuleListViewModel.
 */
public class RulesFragment extends Fragment {

    public RuleListViewModel state;
    public final String identifier;
    public final TextView nameView;
    public final Category category;

    public RulesFragment(String identifier, TextView nameView, Category category) {
        this.identifier = identifier;
        this.nameView = nameView;
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TableLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A provider scoped to this fragment returns the same RuleListViewModel across
        // configuration changes, but every field below is assigned again each time.
        state = new ViewModelProvider(this).get(RuleListViewModel.class);
        state.context = this;
        state.store = AppRuleManager.getInstance(requireContext());
        state.identifier = identifier;
        // where().findAll() with no conditions yields all of the category's rules, unfiltered.
        state.rules = category.getRules().where().findAll();
        // getView() is the TableLayout returned by onCreateView, so the cast always holds here.
        state.rulesTable = (TableLayout) getView();
        state.inflater = getLayoutInflater();
        // Category.getName picks the Italian name for an Italian locale.
        nameView.setText(category.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every return, e.g. from RuleActivity.
        state.renderRules(requireContext());
    }

    public LayoutInflater getInflater() {
        return getLayoutInflater();
    }
}
