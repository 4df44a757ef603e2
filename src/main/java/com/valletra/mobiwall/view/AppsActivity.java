/*
 * Activity that lists installed apps through AppsAdapter in a RecyclerView, with a menu dialog
 * that either marks a computed set of packages selected or removes the stored pkg entry. onCreate
 * also saves the package list, creates the notification channel on Android O and later, sets an
 * exact alarm that later fires NotificationReceiver's apps action, and records in shared
 * preferences that the list was opened. The menu buttons call this activity's onClick, which
 * rebuilds the adapter, changes the selection, re-registers FirewallController's receiver and
 * dismisses the dialog kept in the dialog field.
 */
package com.valletra.mobiwall.view;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valletra.mobiwall.R;
import com.valletra.mobiwall.notifications.NotificationReceiver;

import app.firewall.FirewallController;
import app.firewall2.RuleManager;
import app.ui.AppsAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AppsActivity extends AppCompatActivity
		implements View.OnClickListener {
	public AppsAdapter adapter;
	public RecyclerView appsList;
	public ImageView backButton;
	public AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Masks uiMode down to its night bits; the theme is set before setContentView so that the
		// inflated views use it.
		final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
			this.setTheme(R.style.AppTheme_Light_full);
		} else {
			this.setTheme(R.style.AppTheme_Night_full);
		}

		setContentView(R.layout.apps_activity);

		if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
			// In night mode the root layout is also painted black on top of the night theme.
			final ConstraintLayout appsLayout = findViewById(R.id.constraintLayoutApps);
			appsLayout.setBackgroundColor(Color.BLACK);
		}

		backButton = findViewById(R.id.imageBack);
		backButton.setOnClickListener(this);

		appsList = findViewById(R.id.rvApps);
		final LinearLayoutManager controller = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		appsList.setLayoutManager(controller);

		adapter = new AppsAdapter(this);
		appsList.setAdapter(adapter);

		findViewById(R.id.menuApps).setOnClickListener(this);
		
		RuleManager ruleManager = new RuleManager();
		ruleManager.savePackageList(this);

		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 a notification must be posted on a channel. Creating a channel whose id
			// already exists does not add a second one.
			final NotificationChannel channel = new NotificationChannel("com.valletra.mobiwall", "MobiWall secure firewall", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(channel);
		}

		final Intent notificationIntent = new Intent(this, NotificationReceiver.class);
		notificationIntent.setAction("com.valletra.mobiwall.APPS_NOTIFICATION_INTENT");
		// The request code 321 together with an equal intent identifies this PendingIntent.
		// setExact with an equal PendingIntent replaces the earlier alarm, so each onCreate
		// re-arms one alarm rather than adding another.
		final PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(this, 321, notificationIntent, 0);

		final AlarmManager notificationAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (notificationAlarmManager != null) {
			final Calendar calendar = Calendar.getInstance();
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int month = calendar.get(Calendar.MONTH);
			final int year = calendar.get(Calendar.YEAR);

			// two days from today at 8:00
			final GregorianCalendar gc = new GregorianCalendar(year, month, day + 2, 8, 0, 0);
			// GregorianCalendar rolls day + 2 over the month end: 30 April + 2 becomes 2 May at
			// 8:00 in the default time zone.
			final long alarmTrigger = gc.getTime().getTime();
			// RTC_WAKEUP fires at that wall-clock time even if the device is asleep.
			notificationAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTrigger, notificationPendingIntent);
		}

		final SharedPreferences preferences = this.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isEnteredInAppList", true);
		// apply writes in the background, unlike the synchronous commit used in the unlock branch.
		editor.apply();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		// Created on every click, though only the lock branch reads it.
		final RuleManager ruleInstance = new RuleManager();

		switch (view.getId()) {
			case R.id.menuApps:
				menuDialog(view);
				break;
			case R.id.imageBack:
				this.finish();
				break;
			case R.id.appsMenuButtonLock:
				adapter = new AppsAdapter(this);
				appsList.setAdapter(adapter);

				final PackageManager packageManager = getPackageManager();
				for (final PackageInfo info : packageManager.getInstalledPackages(0)) {
						// Despite its name, isSystemPackage is true only when none of the system,
						// updated-system or test-only flags is set; a plain user-installed app
						// therefore gives true.
						boolean isSystemPackage = (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_TEST_ONLY)) == 0;
						boolean isValletraPackage = info.packageName.contains("valletra");
						// Both package lists are fetched again for every installed package.
						boolean isBrowser = ruleInstance.getBrowserPackages().contains(info.packageName);
						boolean isRulePackage = ruleInstance.getRulePackages().contains(info.packageName);

						// && binds tighter than ||: selected if (flag test above holds and the
						// name lacks "valletra"), or it is a browser, or it is a rule package.
						if (isSystemPackage && !isValletraPackage || isBrowser || isRulePackage) {
							// Matching packages are marked selected one by one; this branch never
							// unselects any.
							RuleManager.setPackageSelected(info.packageName, true, this);
						}
				}
				// The dialog field holds the menu opened by menuDialog, which must run first
				// because these buttons only exist inside that menu.
				FirewallController firewallController = FirewallController.getInstance();
				firewallController.registerReceiver();
				dialog.dismiss();
				break;
			case R.id.appsMenuButtonUnlock:
				adapter = new AppsAdapter(this);
				appsList.setAdapter(adapter);

				SharedPreferences preferences = this.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Removes the pkg entry from the same preferences file written in onCreate; commit
				// writes synchronously, so the change is stored before FirewallController
				// re-registers.
				editor.remove("pkg");
				editor.commit();

				firewallController = FirewallController.getInstance();
				firewallController.registerReceiver();
				dialog.dismiss();
				break;
		}
	}

	/**
	 * Builds the lock/unlock menu, tints its icon black, or white in night mode, and keeps the
	 * shown dialog in the dialog field so that onClick can dismiss it.
	 */
	public void menuDialog(View view) {
		final View dialogView = getLayoutInflater().inflate(R.layout.apps_menu, null);
		final ImageView imageView = (ImageView) dialogView.findViewById(R.id.imageAppsMenu);

		final int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black));
		if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
			colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white));
		}
		imageView.setImageTintList(colorStateList);

		dialogView.findViewById(R.id.appsMenuButtonLock).setOnClickListener(this);
		dialogView.findViewById(R.id.appsMenuButtonUnlock).setOnClickListener(this);

		// From Android N the Material builder is used with the clicked view's context; older
		// versions use the AppCompat builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(view.getContext());
			builder.setView(dialogView);
			dialog = builder.show();
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setView(dialogView);
			dialog = dialogBuilder.create();
			dialog.show();
		}
	}
}
