package app.firewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receiver which observes the firewall status broadcast.
 * <p>
 * If the firewall is reported as stopped, the VPN is started.
 * The receiver unregisters itself after the first status it receives.
 */
public class FirewallStatusReceiver extends BroadcastReceiver {
	public final FirewallController controller;
	public final Context context;
	public final LocalBroadcastManager localBroadcastManager;

	public FirewallStatusReceiver(FirewallController controller, Context context, LocalBroadcastManager localBroadcastManager) {
		this.controller = controller;
		this.context = context;
		this.localBroadcastManager = localBroadcastManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives null, which is neither STOPPED nor RUNNING, so nothing is started.
		VpnState status = (VpnState) intent.getSerializableExtra("com.valletra.mobiwall.extra.FIREWALL_STATUS");
		// Only STOPPED starts the VPN. RUNNING is ignored.
		if (status == VpnState.STOPPED) {
			controller.startVpn();
		}
		// Unregisters after any status, so each registration handles exactly one broadcast.
		localBroadcastManager.unregisterReceiver(this);
	}
}
