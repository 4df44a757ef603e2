/*
 * Runs the firewall as an Android VPN service. A start intent carrying a COMMAND index either
 * stops the current VpnThread or builds a TUN interface that captures default IPv4 traffic of the
 * selected apps, then hands the descriptor to a new VpnThread and puts the service in the
 * foreground. Bound clients get a LocalBinder whose isRunning checks both the runner thread and
 * the tunnel interface. The runner field is shared by these paths and is replaced on each
 * successful start, after any still-active runner is stopped. broadcastStatus pushes a VpnState to
 * in-app listeners and to the home-screen widget.
 */
package com.valletra.mobiwall.firewall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.PinAccessActivity;
import com.valletra.mobiwall.widget.Widget;

import app.firewall.ServiceCommand;
import app.firewall.VpnState;
import app.firewall.VpnThread;
import app.firewall2.RuleManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirewallService extends VpnService implements VpnThread.StateListener {
    /**
     * Static, so it is shared by every instance in the process; it is pre-incremented at each
     * runner creation, so the first VpnThread gets session 1.
     */
    public static int sessionCount = 0;
    public Logger logger = LoggerFactory.getLogger(FirewallService.class);
    /**
     * Opens PinAccessActivity; rebuilt on each start and used both as the VPN configure intent and
     * as the notification's content intent.
     */
    public PendingIntent configureIntent;
    /**
     * Null until the first successful establish; stopFirewall and LocalBinder.isRunning both check
     * it before use.
     */
    public VpnThread runner;
    /**
     * Set to true just before the runner is built and passed to it, matching the builder's
     * blocking mode.
     */
    public boolean blocking = false;

    /**
     * Replaced by a fresh LocalBinder on every onBind call.
     */
    public LocalBinder binder;

    /**
     * A Class that can be bound to an activity making it possible to interact with the service.
     */
    public class LocalBinder extends Binder {

        /**
         * Returns true only when the runner thread is alive and not interrupted and an interface
         * whose name contains "tun" is up with the tunnel address. If the thread is alive but no
         * such interface is found, the runner is stopped as a side effect before returning false.
         * A SocketException from the enumeration is logged and gives false without stopping the
         * runner.
         */
        public boolean isRunning() {

            if (runner == null) {
                return false;
            }

            boolean firewallOnline = false;

            if (runner.thread != null && runner.thread.isAlive() && !runner.thread.isInterrupted()) {
                firewallOnline = true;
            }

            if (!firewallOnline) {
                return false;
            }
            try {
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if ((intf.getName().contains("tun"))) {
                        for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                            String address = interfaceAddress.getAddress().getHostAddress();
                            // This address must match the one passed to addAddress in
                            // onStartCommand. If only one is changed, isRunning reports false and
                            // stops a working runner.
                            if (address.equals("10.0.2.15") && intf.isUp()) {
                                return true;
                            }
                        }
                    }
                }
                runner.stop();
            } catch (SocketException e) {
                logger.error("Impossible to enumerate network interfaces!", e);
            }
            return false;
        }

        /**
         * A transaction with code 0xFFFFFF is consumed here and sent to onRevoke, the same
         * callback the system uses when VPN permission is withdrawn. Every other code goes to the
         * default Binder handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 0xFFFFFF) {
                //signal vpn revoked
                FirewallService.this.onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * broadcast Running state, change widget state and icon.
     */
    public void broadcastStatus(VpnState vpnState) {

        Intent vpnStatsIntent = new Intent("com.valletra.mobiwall.action.FIREWALL_STATUS");
        vpnStatsIntent.putExtra("com.valletra.mobiwall.extra.FIREWALL_STATUS", vpnState);

        LocalBroadcastManager.getInstance(this).sendBroadcast(vpnStatsIntent);

        int state = (vpnState==VpnState.RUNNING) ? 1 : 2;

        //update widget
        Intent widgetIntent = new Intent(this, Widget.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName legacyWidget = new ComponentName(getApplication(), Widget.class);
        // Empty when no Widget instance is placed, in which case the update has no targets.
        int[] idsLegacy = widgetManager.getAppWidgetIds(legacyWidget);
        widgetIntent.putExtra("ids",idsLegacy);
        widgetIntent.putExtra("status",state);
        widgetIntent.putExtra("stat",0);
        sendBroadcast(widgetIntent);
    }

    /**
     * Does nothing when no runner was ever created. The foreground notification is removed only on
     * API 24 and up. The runner field is kept, so isRunning afterwards depends on the thread's
     * state.
     */
    public final void stopFirewall() {
        logger.info("Stopping Service");
        if (this.runner != null) {
            this.runner.stop();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        binder = new LocalBinder();
        return binder;
    }

    @Override
    public void onDestroy() {
        logger.info("Destroyed");
        stopFirewall();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand " + intent);
        if (null != intent) {

            ServiceCommand serviceCommand = ServiceCommand.values()[intent.getIntExtra("COMMAND", 0)];

            // commands 0 and 3 (re)start the firewall, 1 and 2 stop it
            switch (serviceCommand.ordinal()) {
                case 0:
                case 3:
                    break;
                case 1:
                case 2:
                    stopFirewall();
                    return START_STICKY;
                default:
                    return START_STICKY;

            }

            Intent configureIntent1 = new Intent(this, PinAccessActivity.class);
            configureIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            configureIntent = PendingIntent.getActivity(this, 0, configureIntent1, 0);
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            // The intent returned by prepare is not used, so VPN consent must already exist for
            // establish below to return an interface.
            VpnService.prepare(this);

            Builder builder = new Builder();

            builder.setSession("MobiWall");

            //full packet capture:
            builder.addAddress("10.0.2.15",24).addDnsServer("10.10.10.10").addRoute("10.10.10.10",32);
            // The resolver is given as a literal, so getByName parses it without a lookup. The
            // host route sends resolver traffic into the tunnel.
            try {
                ArrayList<InetAddress> systemDns = new ArrayList<>();
                systemDns.add(InetAddress.getByName("1.1.1.1"));
                for (InetAddress dns : systemDns) {
                    builder.addRoute(dns,32);
                }

            } catch (UnknownHostException e) {
                logger.error("Error during system DNS read!", e);
            }

            // Default route; together with the allowed-application list below, it captures all
            // IPv4 traffic of those apps only.
            builder.addRoute("0.0.0.0",0);

            //collect blocked packages and add them only to vpn.
            Set<String> blockedPkg = RuleManager.collectBlockedPackages(new RuleManager().getSelectedProfile());
            // Merging into one set means a package in both sources is added once. The set returned
            // by collectBlockedPackages must be mutable, or addAll throws.
            blockedPkg.addAll(RuleManager.getSelectedPackages(getApplicationContext()));
            // Packages that are not installed are skipped with a debug log. If the set is empty,
            // no app is added, and Android then routes every app through the VPN.
            for (String pkg : blockedPkg) {
                try {
                    builder.addAllowedApplication(pkg);
                    logger.debug("Application routed to VPN: " + pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    logger.debug("Application is not installed: " + pkg);
                }
            }

            // In blocking mode, reads and writes on the tunnel descriptor wait instead of
            // returning at once.
            builder.setBlocking(true);
            this.blocking = true;
            logger.info("Using Blocking Mode!");

            // 0x05DC is an MTU of 1500 bytes.
            builder.setMtu(0x05DC);

            ParcelFileDescriptor vpnInterface = builder.setConfigureIntent(configureIntent).establish();
            // On a null descriptor, any previous runner is left as it was and the method still
            // returns START_STICKY.
            if (null == vpnInterface) {
                logger.error("Error! Cannot get VPN Interface! Try restart!");
            } else {
                try {
                    // a runner still active (a start or restart while on) is stopped, its tunnel closed
                    if (runner != null && !runner.stopped) runner.stop();
                    // The session number is pre-incremented, so each runner gets a new one. The
                    // constructor can throw UnknownHostException, which is caught below.
                    runner = new VpnThread(++sessionCount,blocking, vpnInterface, cm, this, getApplicationContext());
                    // Runs on its own thread, so onStartCommand returns on the main thread without
                    // waiting.
                    new Thread(runner).start();

                    Notification iconNotification;

                    // From API 26 a channel must exist before posting. Creating a channel that
                    // already exists with the same id does nothing, so doing it on every start is
                    // harmless.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        String NOTIFICATION_CHANNEL_ID = "com.valletra.mobiwall";
                        String channelName = "MobiWall secure firewall.";
                        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                        chan.setLightColor(Color.BLUE);
                        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(chan);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                        iconNotification = notificationBuilder
                                .setSmallIcon(R.drawable.ic_ms)
                                .setContentTitle(getString(R.string.viewController_active))
                                .setContentIntent(configureIntent).build();
                    } else {
                        //standard mode
                        iconNotification = new Notification.Builder(this)
                                .getNotification();
                    }


                    // startForeground rejects id 0, so a fixed non-zero id is used. stopFirewall
                    // later removes this notification.
                    startForeground(0x000A, iconNotification);
                } catch (UnknownHostException e) {
                    logger.error("Error! Cannot create Firewall Runner!", e);
                }
            }
        }
        return START_STICKY;
    }

}
