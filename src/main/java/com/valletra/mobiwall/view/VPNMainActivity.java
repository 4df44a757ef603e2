/*
 * Runs the firewall app's main screen: it sets the theme, places the main, profile and apps
 * fragments, creates the notification channel and schedules a reminder alarm. While the screen is
 * visible it keeps the main fragment's protection switch in step with the firewall. It does this
 * with a local broadcast receiver that is registered in onResume and removed in onPause. onStart
 * stops the notification service and onStop starts it again, and onStart also asks for an in-app
 * review once the stored install date is at least three days old. requestVpnPermission launches
 * the system VPN consent screen, and onActivityResult shows a blocking failure dialog when the
 * user cancels it.
 */
package com.valletra.mobiwall.view;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.application.MobiwallApplication;
import com.valletra.mobiwall.notifications.NotificationReceiver;
import com.valletra.mobiwall.notifications.NotificationService;

import app.firewall.FirewallController;
import app.firewall.VpnState;
import app.firewall2.RuleManager;
import app.firewall2.InstallDateWriter;
import app.ui.VpnStartDialogClickListener;
import app.ui.ProfileFragment;
import app.ui.VpnPermissionWaiter;
import app.ui.ActivityRetryClickListener;
import app.ui.UpdateController;
import app.ui.VpnActivityStopListener;
import app.ui.VpnActivityExitListener;
import app.ui.ReviewFlowListener;
import app.ui.AppsFragment;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VPNMainActivity extends AppCompatActivity {

    // logging and state
    public Logger logger = LoggerFactory.getLogger(VPNMainActivity.class);
    /**
     * Replaced with a new instance on every onResume; onPause unregisters the current one, so
     * registrations are paired per resume.
     */
    public BroadcastReceiver statusReceiver;
    /**
     * Created afresh in each onStart and read for the install date that decides whether a review
     * is requested.
     */
    public RuleManager dateStore;

    // vpn related
    public static final int NONE = 0;
    public VPNMainFragment mainFragment;
    /**
     * Set after the first consent request, so the loading dialog and waiter thread are started at
     * most once per activity instance.
     */
    public boolean vpnPermissionPrompted = false;




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancelled VPN consent screen reaches this block; granted consent or other request
        // codes fall through with no dialog.
        if(requestCode == 0 && resultCode == RESULT_CANCELED) {
            Fragment fragment = mainFragment;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Uses the main fragment's context, so the fragment must already be attached when
                // the consent result arrives.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                builder.setView(R.layout.main_configuration_failure);
                AlertDialog.Builder alertBuilder = builder.setPositiveButton(R.string.welcome_setup_actionButtonTitle, new VpnActivityExitListener(this));

                // dialog is not cancelable
                alertBuilder.setCancelable(false);
                // The button only exists once the dialog is shown, so the colours are applied
                // after show().
                AlertDialog dialog = alertBuilder.show();
                dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
                dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            } else {
                // Before Android N a plain AlertDialog is used, and its button uses a different
                // listener than the Material branch.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());

                // dialog is not cancelable
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.welcome_setup_actionButtonTitle, new VpnActivityStopListener(this));
                builder.setView(R.layout.main_configuration_failure);
                AlertDialog dialog = builder.create();

                // show() must come before getButton, because the buttons are not created until
                // then.
                dialog.show();
                dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A fresh fragment is built on each create, but on recreation it is swapped below for the
        // restored one.
        mainFragment = new VPNMainFragment();

        //Pick the theme matching the system night mode
        if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {

            // The theme has to be set before setContentView so the inflated views use it.
            setTheme(R.style.AppTheme_Night_full);
        }
        else {
            setTheme(R.style.AppTheme_Light_full);
        }

        // profile and apps show as overview
        ProfileFragment ProfileFragment = new ProfileFragment();
        AppsFragment  AppsFragment = new AppsFragment();

        //Setup the main activity
        setContentView(R.layout.vpn_main_activity);

        //Setup the custom fragments
        if (savedInstanceState == null)
        {
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();

            transaction.replace(R.id.container, mainFragment);

            transaction.replace(R.id.FrameProfile, ProfileFragment);
            transaction.replace(R.id.FrameApp, AppsFragment);

            transaction.commit();
        }
        else
        {
            // recreated: the fragment manager has restored the fragments
            mainFragment = (VPNMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            // Only the main and profile fragments are looked up; if no profile fragment is found
            // this is null, and onResume rebuilds the layout.
            ProfileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.FrameProfile);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are only available in OREO and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Notifications posted on Android O and later must name this channel id to appear.
                String CHANNEL_ID = "com.valletra.mobiwall"; // The id of the channel.
                CharSequence name = "MobiWall secure firewall"; // The user-visible name of the channel.

                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                // Configure the notification channel.
                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                // Creating a channel with an existing id does not add a second one, so repeating
                // this on every create is harmless.
                manager.createNotificationChannel(mChannel);

        }

        // notification
        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setAction("com.valletra.mobiwall.APPS_NOTIFICATION_INTENT");
        // Request code 321 with an identical intent gives the same PendingIntent each time, so a
        // new setExact replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 321, intent, 0 );

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmManager!=null) {

            Calendar calendar = Calendar.getInstance();
            // MONTH is zero-based, which matches what the GregorianCalendar constructor expects.
            int month=calendar.get(calendar.MONTH);
            int year=calendar.get(calendar.YEAR);
            int date=calendar.get(Calendar.DAY_OF_MONTH);

            // Day overflow is normalised by the lenient calendar: on 30 January, date + 2 = 32
            // becomes 1 February at 08:00 local time.
            GregorianCalendar gCalendar = new GregorianCalendar(year, month, date + 2, 8, 0, 0);
            Date gCalendarDate=gCalendar.getTime();


            // fire two days from now at 8:00
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, gCalendarDate.getTime(), pendingIntent);
        }

        // Links the profile fragment to the main fragment; onResume uses a null here as the signal
        // to rebuild the fragments.
        mainFragment.profileFragment = ProfileFragment;


        //Setup some other inits that have to happen once only
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);


    }

    @Override
    public void onPause() {
        if (statusReceiver != null) {
            // Stops the switch updates while the screen is not in the foreground.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing profile link means the fragments were not set up, so the layout is inflated
        // again and all three frames are refilled.
        if(mainFragment.profileFragment==null) {

            ProfileFragment ProfileFragment = new ProfileFragment();
            AppsFragment  AppsFragment = new AppsFragment();
            setContentView(R.layout.vpn_main_activity);

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();

            transaction.replace(R.id.container, mainFragment);

            transaction.replace(R.id.FrameProfile,ProfileFragment);
            transaction.replace(R.id.FrameApp,AppsFragment);

            transaction.commit();

            // The link is set again so later resumes skip this rebuild.
            mainFragment.profileFragment = ProfileFragment;
        }


        //Turn the PIN switch off if no PIN is stored (e.g. the PIN screen was left without one)
        UpdateController updateController = mainFragment.updateController;
        // When the update controller reports false, the PIN switch is cleared so it does not stay
        // checked with no PIN stored.
        if(updateController!=null &&  !(updateController.getStatus())) {
            mainFragment.swPin.setChecked(false);
        }
        //Turn the toggle on if the service is running
        boolean status = FirewallController.getInstance().isVpnRunning();
        // Sets the switch from the current running state, because broadcasts sent while paused
        // were not received.
        mainFragment.setProtectionSwitch(status);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                VpnState state = (VpnState) intent.getSerializableExtra("com.valletra.mobiwall.extra.FIREWALL_STATUS");
                VPNMainFragment fm = mainFragment;
                // the first state means the firewall is running
                if (state.ordinal() != 0) {
                    fm.setProtectionSwitch(false);
                } else {
                    fm.setProtectionSwitch(true);
                }
            }
        };
        // Registered after the current state has been applied, so later status broadcasts override
        // that initial value.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("com.valletra.mobiwall.action.FIREWALL_STATUS"));
    }




    @Override
    public void onStart() {

        super.onStart();

        Intent stopIntent = new Intent(this, NotificationService.class);
        // The notification service runs only while the activity is stopped; onStop starts it
        // again.
        stopService(stopIntent);

        // rating
        dateStore = new RuleManager();
        // The first time, with no install date stored, the current time is written in a Realm
        // transaction and the database is closed afterwards.
        if(dateStore.getInstallDate()==null) {
            Date installTime = new Date();
            Realm database = MobiwallApplication.openRealm();
            database.executeTransaction(new InstallDateWriter(installTime));
            database.close();
        }

        if(dateStore!=null) {
            Date installDate = dateStore.getInstallDate();
            GregorianCalendar gCalendar = new GregorianCalendar();
            int datesBack = -3;
            // Moves the calendar back three days from now. For example, on 10 March at 12:00 the
            // threshold is 7 March at 12:00.
            gCalendar.set(Calendar.DATE, gCalendar.get(Calendar.DATE) + datesBack);
            Date gCalendarDate = gCalendar.getTime();
            long gc = gCalendarDate.getTime();
            long id = installDate.getTime();

            // The review flow is requested only when the install time is at or before the
            // threshold. An install on 7 March at 11:00 qualifies; one at 13:00 does not.
            if (gc >= id) {

                ReviewManager reviewManager = ReviewManagerFactory.create(this);

                // request the in-app review flow
                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                // The listener receives the ReviewInfo result together with the manager, so it can
                // continue the flow once the request completes.
                ReviewFlowListener listener = new ReviewFlowListener(this, reviewManager);
                request.addOnCompleteListener(listener);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        startService(new Intent(this, NotificationService.class));
    }

    public void requestVpnPermission() {

        // check vpn permissions
        Intent prepareIntent = VpnService.prepare(this);
        // prepare returns null when consent has already been given, and then nothing is shown.
        if (prepareIntent != null) {
            // Uses request code 0, so a cancel is handled by the failure dialog in
            // onActivityResult.
            startActivityForResult(prepareIntent, NONE);

            if(!vpnPermissionPrompted) {

                VPNMainActivity activity = mainFragment.getVpnActivity();


                if (activity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainFragment.requireContext())
                                .setPositiveButton(R.string.welcome_setupResults_actionTextFail, new VpnStartDialogClickListener(activity));
                        builder.setView(R.layout.main_welcome_loading);

                        // dialog is not cancelable
                        builder.setCancelable(false);

                        // On Android N and later the dialog is stored on the fragment, so other
                        // code can reach and dismiss it later.
                        mainFragment.setupDialog = builder.show();

                        mainFragment.setupDialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(mainFragment.getResources().getColor(R.color.colorPrimary, null));
                        mainFragment.setupDialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                        mainFragment.setupDialog.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(mainFragment.getResources().getColor(R.color.colorPrimary, null));

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainFragment.requireContext());

                        // dialog is not cancelable
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.welcome_setupResults_actionTextFail, new ActivityRetryClickListener(activity));
                        builder.setView(R.layout.main_welcome_loading);
                        // In this branch the dialog is not stored on the fragment.
                        AlertDialog dialog = builder.create();

                        dialog.show();
                        dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(mainFragment.getResources().getColor(R.color.colorPrimary));
                        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    }

                    Runnable runnable = new VpnPermissionWaiter(mainFragment.requireContext(), mainFragment);
                    // The waiter runs on its own thread, so the UI thread is not blocked while
                    // consent is pending.
                    new Thread(runnable).start();
                }

                // Set even when no activity was available, so the dialog is not attempted again.
                vpnPermissionPrompted = true; //Prevent the permission dialog from being shown twice
            }
        }
    }

    public Boolean isVpnPrepared() {
        // Returns true only when prepare returns no consent intent, meaning the VPN can be started
        // without asking the user.
        Intent prepareIntent = VpnService.prepare(this);
        if (prepareIntent != null) {
            return false;
        }
        else return true;
    }

}
