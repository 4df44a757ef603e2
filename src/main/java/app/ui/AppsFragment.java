package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.valletra.mobiwall.R;

public class AppsFragment extends Fragment {

    public AppsViewModel viewModel;

    @Override // androidx.fragment.app.Fragment
    public void E(Bundle savedInstanceState) {
        this.C = true;
        // The view model comes from d.m.y for this fragment. Its context and table are set before
        // the first refresh.
        viewModel = new d.m.y(this).a(AppsViewModel.class);
        this.viewModel.context = q();
        this.viewModel.tableLayout = (TableLayout) this.E.findViewById(R.id.tableLayoutApps);
        this.viewModel.refresh();
    }

    @Override // androidx.fragment.app.Fragment
    public void W() {
        this.C = true;
        // Refreshes the list every time W runs, not only on first creation.
        this.viewModel.refresh();
    }

    @Override // androidx.fragment.app.Fragment
    public View N(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apps_fragment, container, false);
    }
}
