/*
 * Sets up the application process. It stores a static instance, initializes Realm and TrustKit
 * from the network_security_config XML, and registers itself for activity lifecycle callbacks.
 * Each lifecycle callback logs the activity and transition. The firewall controller is bound when
 * VPNMainActivity resumes and unbound when that activity is destroyed or the application
 * terminates. openRealm builds its configuration on each call.
 */
package com.valletra.mobiwall.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valletra.mobiwall.view.VPNMainActivity;

import com.datatheorem.android.trustkit.TrustKit;
import app.firewall.FirewallController;
import app.sync.AppRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobiwallApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in onCreate and null before it.
     */
    public static MobiwallApplication instance;
    public Logger logger = LoggerFactory.getLogger(MobiwallApplication.class);

    /**
     * Schema version 3 with AppRealmMigration migrates an older on-disk schema instead of failing.
     * Realm.init in onCreate must run before this, and callers own the returned instance and must
     * close it.
     */
    public static Realm openRealm() {
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(3L)
                .migration(new AppRealmMigration())
                .build();
        return Realm.getInstance(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("APPLICATION CREATE");
        instance = this;

        Realm.init(this, "");

        // The resource is looked up by name at runtime.
        TrustKit.initializeWithNetworkSecurityConfiguration(this, getResources().getIdentifier("network_security_config", "xml", getPackageName()));

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices the
        // unbind in onActivityDestroyed is the one that runs.
        super.onTerminate();
        logger.info("APPLICATION TERMINATE");
        FirewallController.getInstance().unbind(this);

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logger.info(activity.getLocalClassName() + " Created");

    }

    @Override
    public void onActivityStarted(Activity activity) {
        logger.info(activity.getLocalClassName() + " Started");

    }

    @Override
    public void onActivityResumed(Activity activity) {
        logger.info(activity.getLocalClassName() + " Resumed");
        // Exact class comparison, so subclasses of VPNMainActivity do not trigger the bind.
        if (activity.getClass() == VPNMainActivity.class) {
            // Runs on every resume of that activity, while unbind follows only its destruction or
            // application termination.
            FirewallController.getInstance().bind(this);

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.info(activity.getLocalClassName() + " Paused");

    }

    @Override
    public void onActivityStopped(Activity activity) {
        logger.info(activity.getLocalClassName() + " Stopped");

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        logger.info(activity.getLocalClassName() + " SaveInstanceState");

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logger.info(activity.getLocalClassName() + " Destroyed");
        if (activity.getClass() == VPNMainActivity.class) {
            FirewallController.getInstance().unbind(this);

        }
    }
}
