/*
 * Drives the main screen of a VPN-based firewall app: it inflates the layout, registers itself as
 * click and checked-change listener, and turns user actions into VPN start and stop calls,
 * statistics toggles, PIN removal and confirmation dialogs. The protection switch is the single
 * entry point for starting or stopping the VPN; taps on the logo area only flip that switch, and
 * onCheckedChanged does the work, after which updateProtectionStatus redraws the text, lock icon
 * and motion progress. onActivityCreated must follow onCreateView, because it reads the switches
 * created there and creates updateController, which later clicks and toggles use. onResume and
 * onPause pair up to register and unregister a local broadcast receiver that refreshes the profile
 * view model.
 */
package com.valletra.mobiwall.view;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.notifications.NotificationReceiver;
import com.valletra.mobiwall.widget.Widget;

import app.sync.AppRuleManager;
import app.statistics.StatisticsManager;
import app.statistics.StatisticsNotificationScheduler;
import app.firewall.FirewallController;
import app.firewall2.RuleManager;
import app.ui.VpnDialogClickListener;
import app.ui.NoopDialogClickListener;
import app.ui.ConfirmDialogClickListener;
import app.ui.DisableDialogClickListener;
import app.ui.PinManager;
import app.ui.ProfileFragment;
import app.ui.VpnFragmentClickListener;
import app.ui.VpnNoOpClickListener;
import app.ui.VpnRefreshListener;
import app.ui.FragmentSwapClickListener;
import app.ui.VpnNoOpClickListenerTwo;
import app.ui.PermissionGrantedCallback;
import app.ui.VpnNoOpClickListenerThree;
import app.ui.FragmentRefreshClickListener;
import app.ui.UpdateController;
import app.ui.InfoDialogListener;
import app.ui.VpnActivityCloseListener;
import app.ui.VpnFragmentStopListener;
import app.ui.AppsDialogListener;
import app.ui.VpnFragmentRestartListener;
import app.ui.VpnInfoRestartListener;
import app.ui.VpnActivityRetryListener;
import app.ui.WelcomeDialogRunnable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Acts as its own click listener, switch listener and VPN-permission callback, so every view that
 * calls setOnClickListener(this) or setOnCheckedChangeListener(this) is routed through the id
 * switches in onClick and onCheckedChanged.
 */
public class VPNMainFragment extends Fragment implements View.OnClickListener, PermissionGrantedCallback, CompoundButton.OnCheckedChangeListener {
  public TextView protectionText;
  public ImageView lockImage;
  /**
   * Created in onActivityCreated; the navigation clicks and the PIN and statistics switch branches
   * read it, so they rely on that call having run.
   */
  public UpdateController updateController;
  public AppRuleManager appRuleManager;
  public ImageView infoImage;
  public FrameLayout logoFrame;
  public FrameLayout profileFrame;
  public FrameLayout appFrame;
  public Switch switchProtection;
  public MotionLayout mMotionLayout;
  public Switch switchStatistics;
  public Switch swPin;
  public LinearLayout statisticsLayout;
  /**
   * Not assigned anywhere in this class; the statistics switch branch dereferences it directly,
   * while the broadcast receiver checks it for null first.
   */
  public ProfileFragment profileFragment;
  public LinearLayout ruleLayout;
  public ImageView innerDarkImage;
  public TextView versionApp;
  /**
   * Replaced with a new instance in each onResume and unregistered in onPause.
   */
  public BroadcastReceiver statReceiver;
  public SwipeRefreshLayout swipeRefreshLayout;
  public int welcomeState = 0;
  /**
   * Overwritten on every statistics toggle and every onResume; only the toggles hand it to a new
   * thread.
   */
  public StatisticsNotificationScheduler notificationScheduler;
  public static final int requestCode = 0;
  public AlertDialog setupDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.vpn_main_fragment, container, false);
    mMotionLayout = rootView.findViewById(R.id.MotionLayout);
    mMotionLayout.setOnClickListener(this);

    // Keeps an instance that was set before the view was created; otherwise takes the shared
    // instance for this context.
    if (appRuleManager == null) {
      appRuleManager = AppRuleManager.getInstance(requireContext());
    }

    this.appRuleManager = appRuleManager;
    StatisticsManager statManager = StatisticsManager.getInstance(requireContext());
    swipeRefreshLayout = rootView.findViewById(R.id.swipeToRefresh);
    swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.red, R.color.yellow, R.color.green);
    // Pull-to-refresh is handled by a separate listener that receives this fragment, the parent
    // container and the statistics manager.
    swipeRefreshLayout.setOnRefreshListener(new VpnRefreshListener(this, container, statManager));
    lockImage = rootView.findViewById(R.id.imageLockMain);
    infoImage = rootView.findViewById(R.id.imageInfo);
    infoImage.setOnClickListener(this);
    logoFrame = rootView.findViewById(R.id.frameLogo);
    logoFrame.setOnClickListener(this);
    profileFrame = rootView.findViewById(R.id.FrameProfile);
    profileFrame.setOnClickListener(this);
    appFrame = rootView.findViewById(R.id.FrameApp);
    appFrame.setOnClickListener(this);
    switchStatistics=rootView.findViewById(R.id.switchStatistics);
    switchStatistics.setOnCheckedChangeListener(this);
    statisticsLayout =rootView.findViewById(R.id.statisticsLayout);
    statisticsLayout.setOnClickListener(this);
    // Visibility follows the switch as inflated. onActivityCreated() later syncs the switch and the
    // layout with the stored statistics setting.
    if (switchStatistics.isChecked()) statisticsLayout.setVisibility(View.VISIBLE);
    else statisticsLayout.setVisibility(View.GONE);
    swPin=rootView.findViewById(R.id.swPin);
    swPin.setOnCheckedChangeListener(this);
    switchProtection=rootView.findViewById(R.id.switchProtection);
    switchProtection.setOnCheckedChangeListener(this);
    // Both listeners are set on purpose: the click only triggers haptic feedback, while the
    // checked change starts or stops the VPN.
    switchProtection.setOnClickListener(this);
    protectionText=rootView.findViewById(R.id.textViewProtectionValletra);
    // Starts as not active; the real state is shown only after updateProtectionStatus is called.
    protectionText.setText(R.string.viewController_notActive);
    ruleLayout =rootView.findViewById(R.id.ruleLayout);
    ruleLayout.setOnClickListener(this);
    innerDarkImage = rootView.findViewById(R.id.inner_dark);
    innerDarkImage.setOnClickListener(this);
    // Raised above its siblings so the overlay draws on top and receives the taps that toggle
    // protection.
    innerDarkImage.bringToFront();

    // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; in dark mode the two reset
    // icons are tinted white and the refresh area gets a black background.
    if (Configuration.UI_MODE_NIGHT_YES == (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
      ImageView refImage = rootView.findViewById(R.id.imageShieldReset);
      refImage.setColorFilter (Color.WHITE);
      ImageView refImage2 = rootView.findViewById(R.id.imageStatReset2);
      refImage2.setColorFilter (Color.WHITE);
      swipeRefreshLayout.setBackgroundColor (Color.BLACK);
    }

    try {
      PackageInfo packageInfo = getVpnActivity().getPackageManager().getPackageInfo(getVpnActivity().getPackageName(),0);
      versionApp = rootView.findViewById(R.id.versionApp);
      // Before API 28 only the int versionCode exists; from API 28 getLongVersionCode is used. The
      // text is the app name, the version label, then versionName and code joined by a hyphen,
      // then the company line.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        versionApp.setText("MobiWall" + "\n" + getResources().getString(R.string.version_app) + " " + packageInfo.versionName + "-" + packageInfo.versionCode + "\nExample Software Ltd.");
      }
      else versionApp.setText("MobiWall" + "\n" + getResources().getString(R.string.version_app)+" " + packageInfo.versionName+"-"+packageInfo.getLongVersionCode() +"\nExample Software Ltd.");

    } catch (PackageManager.NameNotFoundException e) {}

    // If the package lookup throws, the exception is swallowed and the version text is left as
    // inflated.
    return rootView;
  }

  @Override
  public void onClick(View v) {
    // Each case matches one view that registered this fragment as its click listener; ids with no
    // case are ignored.
    switch (v.getId()) {
      case R.id.ruleLayout:
        // From API 24 the Material builder is used; the dialog stays cancelable by back press or
        // outside tap, unlike the older branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Sets buttons color for Android 7.0 and greater
          MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
          builder.setView(R.layout.main_reset_configuration);
          AlertDialog dialog = builder.setPositiveButton(R.string.resetToDefaults_confirmation_actionButtonTitle,
              new ConfirmDialogClickListener(this, this))
            .setNegativeButton(R.string.updateApp_confirmation_alternativeButtonTitle, NoopDialogClickListener.INSTANCE).show();

          // Buttons exist only after show(), so colours are applied afterwards: red-filled confirm
          // with white text and a red cancel label.
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
          dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        }
        else { //Sets buttons color for Android 6.0.1 or lower
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
          // Below API 24 the reset dialog cannot be dismissed except through its buttons.
          alertDialogBuilder.setCancelable(false);
          alertDialogBuilder.setPositiveButton(R.string.resetToDefaults_confirmation_actionButtonTitle,
            new ConfirmDialogClickListener(this, this));
          alertDialogBuilder.setNegativeButton(R.string.updateApp_confirmation_alternativeButtonTitle,
              VpnNoOpClickListener.INSTANCE);
          alertDialogBuilder.setView(R.layout.main_reset_configuration);
          AlertDialog dialog = alertDialogBuilder.create();
          dialog.show();

          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
          dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        }
        break;

      case R.id.statisticsLayout:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Sets buttons color for Android 7.0 and greater
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setView(R.layout.main_reset_statistics);
        // Confirming the statistics reset calls DisableDialogClickListener here but
        // VpnFragmentClickListener in the older-API branch.
        AlertDialog dialog = builder.setPositiveButton(R.string.resetToDefaults_confirmation_actionButtonTitle,
            new DisableDialogClickListener(this, this))
          .setNegativeButton(R.string.updateApp_confirmation_alternativeButtonTitle, VpnNoOpClickListenerTwo.INSTANCE).show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        }
        else { //Sets buttons color for Android 6.0.1 or lower
          AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(requireContext());
          alertDialogBuilder2.setCancelable(false);
          alertDialogBuilder2.setPositiveButton(R.string.resetToDefaults_confirmation_actionButtonTitle,
            new VpnFragmentClickListener(this, this));
          alertDialogBuilder2.setNegativeButton(R.string.updateApp_confirmation_alternativeButtonTitle,
              VpnNoOpClickListenerThree.INSTANCE);
          alertDialogBuilder2.setView(R.layout.main_reset_statistics);
          AlertDialog dialog = alertDialogBuilder2.create();
          dialog.show();
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
          dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
        }
        break;

      // Only vibrates; the state change of the switch itself arrives through onCheckedChanged.
      case R.id.switchProtection:
        vibrate();
        break;
      case R.id.MotionLayout:
      case R.id.frameLogo:
      case R.id.inner_dark:
        vibrate();
        VPNMainActivity activity = getVpnActivity();
        // Flips the switch against the current VPN state: with the VPN running it sets false,
        // which stops the VPN through onCheckedChanged; if the VPN is stopped or the host is not a
        // VPNMainActivity it sets true. setChecked calls the listener only when the state actually
        // changes.
        setProtectionSwitch(!((activity != null) && FirewallController.getInstance().isVpnRunning()));
        break;
      case R.id.imageInfo:
        // Navigation goes through updateController with a string key, and the current root view is
        // passed along.
        updateController.onNavigationClick("info", getView());
        break;
      case R.id.FrameApp:
        updateController.onNavigationClick("apps", getView());
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    int id = buttonView.getId();
    switch (id){
      case R.id.swPin:
      // Turning the PIN on opens the PIN screen only when updateController reports no PIN yet.
      if (isChecked){
        if (! updateController.getStatus()){
          updateController.onNavigationClick("pin_activity", getView());
        }
      } else {
        // Removes the stored PIN key and its encrypted preferences
        Context context = requireContext();
        PinManager pinManager = updateController.statusChecker;
        try {
          // Turning the PIN off deletes the key store alias and the stored iv and ciphertext;
          // commit writes synchronously so the removal is finished before the method returns.
          pinManager.keyStore.deleteEntry("com.valletra.mobiwall.pin");
          SharedPreferences.Editor editor = context.getSharedPreferences("com.valletra.mobiwall.pin", Context.MODE_PRIVATE).edit();
          editor.remove("iv");
          editor.remove("encryption");
          editor.commit();
        } catch (Exception e) {
          // On failure the error is only logged; the switch stays unchecked.
          pinManager.logger.error("Impossible to delete key!", e);
        }
      }
      break;
      case R.id.switchProtection:
        if (isChecked) {
          // Protection starts directly only after the app-list flag was stored as true; otherwise
          // a non-cancelable dialog asks the user to pick apps and the VPN is not started here.
          if (isAppListEntered(requireContext())) {
            enableProtection();

          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Sets buttons color for Android 7.0 and greater
              MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
              builder.setView(R.layout.app_list_request);
              builder.setPositiveButton(getResources().getString(R.string.alert_apps_button), new AppsDialogListener(this));
              builder.setCancelable(false);
              AlertDialog dialog = builder.show();
              dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT);
              // The two-argument getColor needs API 23; the older branch below uses the
              // one-argument form.
              dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary, null));
            }
            else { //Sets buttons color for Android 6.0.1 or lower
              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
              alertDialogBuilder.setCancelable(false);
              alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_apps_button), new FragmentRefreshClickListener(this));
              alertDialogBuilder.setView(R.layout.app_list_request);
              AlertDialog dialog = alertDialogBuilder.create();
              dialog.show();
              dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT);
              dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            }
          }
        } else {
          // stopVpn runs in try so that the finally block marks protection inactive even if it
          // throws; the exception still propagates.
          try {
            FirewallController firewallController = FirewallController.getInstance();
            getVpnActivity();
            firewallController.stopVpn();
          } finally {
            updateProtectionStatus(false);
          }
        }
        break;
        case R.id.switchStatistics:
          if(isChecked) {
            // The guard makes a programmatic setChecked(true) a no-op when statistics are already
            // enabled, as in onActivityCreated.
            if (!appRuleManager.isStatisticsEnabled()) {
              // Widget stat code 1 means statistics on and 2 means off, matching onStop.
              sendWidgetUpdate(buttonView.getContext(), 1);
              updateController.setProtectionEnabled(true, buttonView.getContext());
              statisticsLayout.setVisibility(View.VISIBLE);
              ProfileFragment fragment = profileFragment;
              fragment.viewModel.refresh();
              fragment.viewModel.showCounts = true;
              StatisticsManager.getInstance(buttonView.getContext()).startCalculation();
              // The scheduler is a Runnable run on a fresh thread; the boolean passed says whether
              // statistics are now enabled.
              notificationScheduler = new StatisticsNotificationScheduler(requireContext(), true);
              Thread notificationThread = new Thread(notificationScheduler);
              notificationThread.start();
            }
          }
          else{
            // Turning statistics off has no guard, so it always pushes widget code 2, hides the
            // layout and hides counts.
            sendWidgetUpdate(buttonView.getContext(), 2);
            updateController.setProtectionEnabled(false, buttonView.getContext());
            statisticsLayout.setVisibility(View.GONE);
            ProfileFragment fragment = profileFragment;
            fragment.viewModel.refresh();
            fragment.viewModel.showCounts = false;
            notificationScheduler = new StatisticsNotificationScheduler(requireContext(),false);
            Thread notificationThread = new Thread(notificationScheduler);
            notificationThread.start();
          }
          break;
        default:
          break;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // ViewModelProvider(this) scopes the controller to this fragment, so the same instance
    // survives configuration changes.
    updateController = new ViewModelProvider(this).get(UpdateController.class);
    // updateController is assigned first because this setChecked may call onCheckedChanged, which
    // reads it.
    swPin.setChecked(updateController.getStatus());
    if (appRuleManager.isStatisticsEnabled()) {
      // Fires onCheckedChanged only if the switch was unchecked, and the enabled guard there stops
      // it from redoing the setup.
      switchStatistics.setChecked(true);
      statisticsLayout.setVisibility(View.VISIBLE);
      NotificationManager mManager = (NotificationManager) requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
      // Notification channels exist only from API 26; creating a channel again with the same id
      // leaves the existing one in place.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel notificationChannel = new NotificationChannel("com.valletra.mobiwall", "MobiWall secure firewall" , NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mManager.createNotificationChannel(notificationChannel);
      }

      // Schedules the statistics notification at 8:00 on the coming day computed from the day of week
      Context context = requireContext();
      Date date;
      Calendar calendar = Calendar.getInstance();
      int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so delta ranges from 8 down to 2 and
      // always lands on a Monday: Wednesday (4) gives 5 days ahead, Monday (2) gives 7, so the
      // alarm is never set for today.
      int delta = 9 - dayOfWeek;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int month = calendar.get(Calendar.MONTH);
      int year = calendar.get(Calendar.YEAR);
      // GregorianCalendar is lenient by default, so a day past the month end rolls into the next
      // month, e.g. the 30th plus 5 in a 31-day month gives the 4th of the next month, 08:00 local
      // time.
      calendar = new GregorianCalendar(year, month, day+delta, 8, 0, 0);
      date = calendar.getTime();
      Intent intent = new Intent(context, NotificationReceiver.class);
      intent.setAction("com.valletra.mobiwall.STATISTICS_NOTIFICATION_INTENT");
      // Request code 111 together with the intent action identifies this PendingIntent, so each
      // call reuses the same alarm slot and replaces the earlier alarm.
      PendingIntent alarmManagerIntent = PendingIntent.getBroadcast(context, 111, intent, 0);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.getTimeInMillis();
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), alarmManagerIntent);
      }
    }

    VPNMainActivity activity = getVpnActivity();
    // An unprepared VPN is treated as a first run: the app-list flag is cleared and the
    // non-cancelable welcome dialog starts the setup flow.
    if ((activity != null) && !activity.isVpnPrepared()) {
      setAppListEntered(requireContext(), false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(requireContext());
        materialBuilder.setView(R.layout.main_welcome_welcome);
        AlertDialog.Builder builder = materialBuilder.setPositiveButton(R.string.welcome_intrduction_actionButtonTitle,
            new VpnDialogClickListener(this, this));
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setPositiveButton(
          R.string.welcome_intrduction_actionButtonTitle,
          new FragmentSwapClickListener(this, this));
        builder.setView(R.layout.main_welcome_welcome);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
      }

    } else {
      // If the flag is unset but apps are already selected, it is repaired to true; otherwise it
      // is written false again.
      if (!isAppListEntered(requireContext())) {
        if (RuleManager.getSelectedPackages(requireContext()).size() > 0) setAppListEntered(requireContext(), true);
        else setAppListEntered(requireContext(), false);
      }
      // Runs only on the prepared-VPN path, never during the welcome flow.
      updateController.startDownload(true, requireContext());
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters the receiver made by the matching onResume.
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(statReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new receiver is made on each onResume() call. onPause() unregisters whichever one is
    // current, so each onResume() must be paired with one onPause().
    statReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ProfileFragment fragment = VPNMainFragment.this.profileFragment;
        if (fragment != null) {
          fragment.viewModel.refresh();
        }
      }
    };
    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(statReceiver, new IntentFilter("com.valletra.mobiwall.STATISTICS_UPDATE"));
    // The scheduler is rebuilt from the stored setting, and statistics calculation restarts when
    // enabled.
    boolean isEnabled = appRuleManager.isStatisticsEnabled();
    notificationScheduler = new StatisticsNotificationScheduler(requireContext(), isEnabled);
    if (isEnabled) {
      StatisticsManager statisticsManager = StatisticsManager.getInstance(requireContext());
      statisticsManager.startCalculation();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pushes the current statistics state to the home-screen widget whenever the fragment leaves
    // the screen.
    if (appRuleManager.isStatisticsEnabled()) sendWidgetUpdate(getVpnActivity(), 1);
    else sendWidgetUpdate(getVpnActivity(), 2);
  }

  /**
   * Keeps the label, lock icon and motion progress in step: true draws the lock and the end of the
   * transition (1), false the unlock and the start (0).
   */
  public void updateProtectionStatus(boolean status) {
    if (status) {
      protectionText.setText(R.string.viewController_active);
      lockImage.setImageDrawable(requireContext().getDrawable(R.drawable.lock));
      mMotionLayout.setProgress(1);
    }
    else {
      protectionText.setText(R.string.viewController_notActive);
      lockImage.setImageDrawable(requireContext().getDrawable(R.drawable.unlock));
      mMotionLayout.setProgress(0);
    }
  }

  public void setProtectionSwitch(boolean status) {
    // The null check lets this run before onCreateView has created the switch; setChecked then
    // triggers onCheckedChanged.
    if(switchProtection != null) switchProtection.setChecked(status);
  }

  /**
   * Returns null whenever the result of getActivity() is not a VPNMainActivity. Callers check for
   * null or use only the side effects.
   */
  public final VPNMainActivity getVpnActivity() {
    FragmentActivity activity = getActivity();
    return (activity instanceof VPNMainActivity) ? (VPNMainActivity) activity : null;
  }

  /**
   * Reads a flag from the private app preferences file; it defaults to false when never written.
   */
  public final boolean isAppListEntered(Context context) {
    SharedPreferences sharedPref;
    sharedPref = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
    return sharedPref.getBoolean("isEnteredInAppList", false);
    }

  public final void setAppListEntered(Context context, boolean bool) {
    SharedPreferences sharedPref;
    sharedPref = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("isEnteredInAppList", bool);
    // apply writes asynchronously, so the change is visible in memory at once but may reach disk
    // later.
    editor.apply();
  }

  public final void enableProtection() {
    try {
      FirewallController controller = FirewallController.getInstance();
      getVpnActivity();
      // Same pattern as the stop path: the UI is marked active in finally even if startVpn throws.
      controller.startVpn();
    } finally {
      updateProtectionStatus(true);
    }
  }

  public final void vibrate() {
    Vibrator v = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
    // From API 26 a one-shot 40 ms effect with amplitude 2 on the 1-255 scale; older APIs use the
    // plain 40 ms vibrate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      v.vibrate(VibrationEffect.createOneShot(40, 2));
    else v.vibrate(40);
  }

  @Override
  public void onVpnPermissionGranted() {
    // run() is called directly, so the runnable executes on the calling thread, not on a new one.
    new WelcomeDialogRunnable(this).run();
  }

public final void showWelcomeSetupDialog(VPNMainFragment mlInstance) {
  VPNMainActivity activity = getVpnActivity();
  // Shows nothing when the host is not a VPNMainActivity, because both button listeners need the
  // activity.
  if (activity == null) return;
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // The builder uses the passed fragment's context while colours come from this fragment's
    // resources.
    MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(mlInstance.requireContext());
    materialBuilder.setView(R.layout.main_welcome_configuration);
    AlertDialog.Builder builder = materialBuilder.setPositiveButton(R.string.welcome_setup_actionButtonTitle, new VpnActivityCloseListener(activity));
    builder.setCancelable(false);
    AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
  } else {
    AlertDialog.Builder builder = new AlertDialog.Builder(mlInstance.requireContext());
    builder.setCancelable(false);
    // On older APIs the setup button uses VpnActivityRetryListener instead of
    // VpnActivityCloseListener.
    builder.setPositiveButton(
            R.string.welcome_setup_actionButtonTitle,
            new VpnActivityRetryListener(activity));
    builder.setView(R.layout.main_welcome_configuration);
    AlertDialog dialog = builder.create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
  }
}

  public final void sendWidgetUpdate(Context context, int stat) {
    int status = 2;
    // The status extra is 1 while the VPN runs and 2 otherwise; stat is passed through unchanged
    // from the caller.
    if (FirewallController.getInstance().isVpnRunning()) {
      status = 1;
    }
    Intent intent = new Intent (context, Widget.class);
    intent.setAction(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName widget = new ComponentName(context, Widget.class);
    // Collects the ids of every placed instance of the widget, so one broadcast updates all of
    // them.
    int[] ids = appWidgetManager.getAppWidgetIds(widget);
    intent.putExtra("ids", ids);
    intent.putExtra("status", status);
    intent.putExtra("stat", stat);
    // An explicit intent to the widget class with the standard update action, sent as a normal
    // broadcast.
    context.sendBroadcast(intent);

  }

  public final void showPrivacyDialog(VPNMainFragment mlInstance) {
    AlertDialog dialog;
    // The privacy dialog has a primary button and a neutral button; both branches are
    // non-cancelable but use different listener classes for each button.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      MaterialAlertDialogBuilder materialBuilder = new MaterialAlertDialogBuilder(mlInstance.requireContext());
      materialBuilder.setView(R.layout.main_welcome_privacy);
      InfoDialogListener neutralListener = new InfoDialogListener(this, mlInstance);
      materialBuilder.setNeutralButton(R.string.welcome_privacy_alternativeButtonTitle, neutralListener);
      AlertDialog.Builder builder = materialBuilder.setPositiveButton(R.string.welcome_privacy_actionButtonTitle, new VpnFragmentStopListener(this, mlInstance));
      builder.setCancelable(false);
      dialog = builder.show();
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
      // The neutral button gets primary-coloured text with no fill, unlike the filled positive
      // button.
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorPrimary, null));
    }
    else {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mlInstance.requireContext());
      alertDialogBuilder.setCancelable(false);
      VpnFragmentRestartListener neutralListener = new VpnFragmentRestartListener(this, mlInstance);
      alertDialogBuilder.setNeutralButton(R.string.welcome_privacy_alternativeButtonTitle, neutralListener);
      alertDialogBuilder.setPositiveButton(
        R.string.welcome_privacy_actionButtonTitle,
        new VpnInfoRestartListener(this, mlInstance));
      alertDialogBuilder.setView(R.layout.main_welcome_privacy);
      dialog = alertDialogBuilder.create();
      dialog.show();
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.colorPrimary));
    }
  }
}
