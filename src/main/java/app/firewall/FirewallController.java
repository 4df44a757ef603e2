/*
 * Starts, stops and watches the firewall VPN service through one shared controller. Commands go
 * out as service intents carrying a COMMAND extra, while a bound LocalBinder, kept in the binder
 * field by FirewallConnection, answers whether the VPN runs. Once connected, the connection
 * broadcasts RUNNING or STOPPED locally, and registerReceiver installs the FirewallStatusReceiver
 * that answers a STOPPED report by starting the VPN.
 */
package app.firewall;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.firewall.FirewallService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirewallController {

	public Logger logger = LoggerFactory.getLogger(FirewallController.class);

	/**
	 * Set when the service connects, cleared on disconnect, death or unbind; null means the
	 * running state is unknown.
	 */
	public FirewallService.LocalBinder binder;
	public FirewallConnection connection;
	public BroadcastReceiver statusReceiver;
	public static FirewallController instance;

	/**
	 * Creates the controller on the first call and returns that same object on every later call.
	 */
	public static FirewallController getInstance() {
		if (instance == null) {
			instance = new FirewallController();
		}
		return instance;
	}

	/**
	 * Binds to the firewall service if no binder is held yet.
	 *
	 * @param context application context
	 */
	public void bind(Context context) {

		final Intent intent = createIntent(context);
		// Skips binding while a binder is already held, so the existing connection stays in use.
		if (binder == null) {
			connection = new FirewallConnection(context);
			logger.debug("BIND SERVICE Context: " + context);
			// Flag 0 omits BIND_AUTO_CREATE, so binding never creates the service;
			// onServiceConnected follows only once it has been started.
			context.bindService(intent, connection, 0);
		}
	}

	/**
	 * Returns an intent for the firewall service.
	 *
	 * @param applicationContext application context
	 * @return service intent
	 */
	public final Intent createIntent(Context applicationContext) {
		return new Intent(applicationContext, FirewallService.class);
	}

	/**
	 * Returns whether the VPN is running.
	 */
	public boolean isVpnRunning() {
		FirewallService.LocalBinder currentBinder = this.binder;
		if (currentBinder == null || !currentBinder.isRunning()) {
			logger.info("VPN NOT Running!");
			return false;
		}
		logger.info("VPN Running!");
		return true;
	}

	public void registerReceiver() {
		Context applicationContext = MobiwallApplication.instance.getApplicationContext();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
		// ensure that there is only one registered handler
		if (statusReceiver != null) {
			localBroadcastManager.unregisterReceiver(statusReceiver);
		}

		BroadcastReceiver broadcastReceiver = new FirewallStatusReceiver(this, applicationContext, localBroadcastManager);
		statusReceiver = broadcastReceiver;
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("com.valletra.mobiwall.action.FIREWALL_STATUS"));

		// With no binder, stopVpn only binds, and the resulting status broadcast lets the new
		// receiver start the VPN on STOPPED; a running service gets the stop command instead.
		if (binder == null || isVpnRunning()) {
			stopVpn();
		}
	}
	/**
	 * Starts the VPN service and binds to it, unless the bound service is already running.
	 */
	public void startVpn() {
		Context applicationContext = MobiwallApplication.instance.getApplicationContext();
		logger.info("VPN START!");
		Intent intent = createIntent(applicationContext);

		FirewallService.LocalBinder currentBinder = this.binder;
		// An already running service needs no start command or new binding.
		if (currentBinder != null && currentBinder.isRunning()) return;

		// start command
		intent.putExtra("COMMAND", 0);
		// From API 26 the service is started as a foreground service, which requires it to call
		// startForeground shortly after starting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			applicationContext.startForegroundService(intent);
		} else {
			applicationContext.startService(intent);
		}

		bind(applicationContext);
	}

	/**
	 * Stops the VPN service. This can only be done if the binder is already present,
	 * otherwise the service is bound first.
	 */
	public void stopVpn() {
		Context applicationContext = MobiwallApplication.instance.getApplicationContext();
		logger.info("VPN STOP!");
		Intent intent = createIntent(applicationContext);

		FirewallService.LocalBinder currentBinder = this.binder;
		// Without a binder the running state is unknown, so this call only binds and sends no stop
		// command.
		if (currentBinder == null) {
			bind(applicationContext);
			return;
		}

		if (!currentBinder.isRunning()) return;

		// stop command
		intent.putExtra("COMMAND", 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			applicationContext.startForegroundService(intent);
		} else {
			applicationContext.startService(intent);
		}

		unbind(applicationContext);
	}

	/**
	 * Unbind the firewall service and reset the binder.
	 *
	 * @param context application context
	 */
	public void unbind(Context context) {
		FirewallService.LocalBinder currentBinder = this.binder;
		// Unbinds only while the bound service still reports running; otherwise the binder and
		// connection are kept.
		if (currentBinder != null && currentBinder.isRunning()) {
			logger.debug("UNBIND SERVICE Context: " + context);
			context.unbindService(this.connection);
			this.binder = null;
		}
	}


	/**
	 * Service connection to the firewall service binder.
	 */
	public final class FirewallConnection implements ServiceConnection, IBinder.DeathRecipient {
		public Context context;

		public FirewallConnection(Context context) {
			this.context = context;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Publishes the binder to the controller, which all its running checks read.
			binder = (FirewallService.LocalBinder) service;
			try {
				// Registers binderDied to clear the binder if the service process dies; a failure
				// here is only logged.
				service.linkToDeath(this, 0);
			} catch (RemoteException e) {
				logger.warn("linkToDeath failed", e);
			}
			// Broadcasts the current state right after connecting; FirewallStatusReceiver listens
			// for this action and starts the VPN on STOPPED.
			VpnState status = binder.isRunning() ? VpnState.RUNNING : VpnState.STOPPED;
			Intent intent = new Intent("com.valletra.mobiwall.action.FIREWALL_STATUS");
			intent.putExtra("com.valletra.mobiwall.extra.FIREWALL_STATUS", status);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		public void binderDied() {
			logger.warn("binderDied ");
			binder = null;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			logger.warn("onServiceDisconnected " + arg0);
			binder = null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			logger.warn("onBindingDied " + name);
			binder = null;
		}

		@Override
		public void onNullBinding(ComponentName name) {
			logger.warn("onNullBinding " + name);
		}
	}
}
