/*
 * Swipe-to-refresh handler working from the fragment, container and statistics manager fixed at
 * construction. The steps run in a fixed order on the calling thread, and the indicator is turned
 * off as soon as they return.
 */
package app.ui;

import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valletra.mobiwall.view.VPNMainFragment;

import app.statistics.StatisticsManager;

/**
 * Swipe-to-refresh handler. It vibrates, recomputes the statistics, runs a forced update check
 * and ends the refresh.
 */
public final class VpnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final VPNMainFragment fragment;
    public final ViewGroup container;
    /**
     * Holds the statistics manager, despite the field name.
     */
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
        fragment.vibrate();

        settings.startCalculation();
        // The update check runs with the container's context.
        fragment.updateController.startDownload(true, viewGroup.getContext());
        // Called as soon as both calls return, whether or not their work continues elsewhere.
        fragment.swipeRefreshLayout.setRefreshing(false);
    }
}
