package app.ui;

import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valletra.mobiwall.view.VPNMainFragment;

import app.statistics.StatisticsManager;
import app.sync.Period;

/**
 * Swipe-to-refresh handler. It reloads the fragment, then recomputes the weekly top applications
 * and pushes them to the controller under "apps".
 */
public final class VpnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final VPNMainFragment fragment;
    public final ViewGroup container;
    public final StatisticsManager settings;

    public VpnRefreshListener(VPNMainFragment fragment, ViewGroup viewGroup, StatisticsManager statisticsManager) {
        this.fragment = fragment;
        this.container = viewGroup;
        this.settings = statisticsManager;
    }

    @Override
    public final void onRefresh() {
        VPNMainFragment fragment = this.fragment;
        ViewGroup viewGroup = this.container;
        StatisticsManager settings = this.settings;
        fragment.reload();

        // The field is assigned before update, so the fragment and the controller get the same
        // list.
        fragment.apps = settings.getTopApplications(viewGroup.getContext(), Period.WEEK);
        fragment.mainController.update("apps", fragment.apps);
    }
}
