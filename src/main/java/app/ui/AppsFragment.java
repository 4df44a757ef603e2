package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.valletra.mobiwall.R;

public class AppsFragment extends Fragment {

    public AppsViewModel viewModel;

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model comes from ViewModelProvider for this fragment. Its context and table are
        // set before the first refresh.
        viewModel = new ViewModelProvider(this).get(AppsViewModel.class);
        this.viewModel.context = requireContext();
        this.viewModel.tableLayout = (TableLayout) this.getView().findViewById(R.id.tableLayoutApps);
        this.viewModel.refresh();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        // Refreshes the list every time onResume runs, not only on first creation.
        this.viewModel.refresh();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apps_fragment, container, false);
    }
}
