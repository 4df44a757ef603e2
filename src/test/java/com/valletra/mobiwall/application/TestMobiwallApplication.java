/*
 * Before the usual application start-up runs, clears TrustKit's static instance and the
 * TrustManagerBuilder baseline by reflection, then rebuilds logback's configuration, so that every
 * test's new application can set both up again in the same process.
 */
package com.valletra.mobiwall.application;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;

import org.slf4j.LoggerFactory;

/**
 * Robolectric's host part (Robolectric takes this Test-prefixed class in place of the manifest's
 * application): a device makes the application once per process, Robolectric once per test in one
 * process, while TrustKit may be set up only once per process. So each test's application starts
 * with TrustKit not set up.
 */
public class TestMobiwallApplication extends MobiwallApplication {
    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = TrustKit.class.getDeclaredField("trustKitInstance");
            instance.setAccessible(true);
            // A null target is used because these are static fields; clearing them makes TrustKit
            // behave as if it had never been set up.
            instance.set(null, null);
            java.lang.reflect.Field baseline = TrustManagerBuilder.class.getDeclaredField("baselineTrustManager");
            baseline.setAccessible(true);
            baseline.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of letting it run with
            // TrustKit still set up by an earlier test.
            throw new AssertionError(e);
        }
        // logback-android reads the app's folders when the first logger is made, here in the
        // application's constructor, while Robolectric's bootstrap application (package "android",
        // no data folder) is still the current one, and fails; a device has none there. Set it up
        // again from assets/logback.xml now that this application is the current one.
        LoggerContext logs = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the appenders and configuration made by the failed early setup before
        // autoConfig reads the configuration again.
        logs.reset();
        try {
            new ContextInitializer(logs).autoConfig();
        } catch (JoranException e) {
            throw new AssertionError(e);
        }
        // Called last, so the application's own start-up finds both TrustKit and logging reset.
        super.onCreate();
    }
}
