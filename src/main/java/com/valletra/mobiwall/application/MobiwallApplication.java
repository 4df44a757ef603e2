package com.valletra.mobiwall.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valletra.mobiwall.view.VPNMainActivity;

import e.b.a.a.b;
import app.firewall.FirewallController;
import app.sync.AppRealmMigration;

import g.b.a;
import g.b.b0;
import g.b.i_2;
import g.b.x;
import g.b.y;
import g.b.y0.j_2;
import g.b.z;

import io.realm.internal.OsObjectStore;
import io.realm.internal.OsSharedRealm;
import io.realm.internal.Table;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobiwallApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static MobiwallApplication instance;
    public Logger logger = LoggerFactory.getLogger(MobiwallApplication.class);

    public static x openRealm() {
        b0.a builder = new b0.a(a.h);
        builder.c = 3L;
        builder.d = new AppRealmMigration();
        b0 config = builder.a();

        Object realmInit = x.k;
        List<WeakReference<z>> cacheInit = z.e_3;
        z cache = z.c(config.c, true);
        a realm;
        // Locked on the per-path cache so setup for one configuration runs once across threads.
        synchronized (cache) {
            z.b threadEntry = cache.a_4.get(z.a.a(x.class));
            boolean noInstances = cache.d() == 0;
            boolean fileMissing = !new File(config.c).exists();
            if (noInstances) {
                String source = config.d;
                boolean noSource = source == null || source.length() == 0;
                OsSharedRealm sharedRealm = null;
                File file;
                if (!noSource) {
                    file = new File(config.a_4, config.b);
                } else {
                    file = null;
                }
                Objects.requireNonNull(j_2.a(false));
                if (file != null) {
                    y callback = new y(file, config, false, null);
                    OsObjectStore.nativeCallWithLock(config.c, callback);
                }
                if (!fileMissing) {
                    // If opening or migrating throws, the shared instance is closed before the
                    // original error is rethrown.
                    try {
                        sharedRealm = OsSharedRealm.getInstance(config);
                        String tableInit = Table.e_3;
                        Table.nativeMigratePrimaryKeyTableIfNeeded(sharedRealm.getNativePtr());
                    } catch (Throwable e) {
                        if (sharedRealm != null) {
                            sharedRealm.close();
                        }
                        throw e;
                    }
                }
                // The shared instance serves only this setup and is closed on success too.
                if (sharedRealm != null) {
                    sharedRealm.close();
                }
                cache.c = config;
            } else {
                cache.e(config);
            }
            // A new instance is made only when threadEntry.a is empty; threadEntry.b is reset to 0
            // and then raised on every call below, so the first open on a thread leaves 1 and a
            // second leaves 2.
            if (threadEntry.a.get() == null) {
                a newRealm;
                if (x.class == x.class) {
                    newRealm = new x(cache);
                    if (fileMissing) {
                        try {
                            Objects.requireNonNull(j_2.b());
                        } catch (Throwable e) {
                            newRealm.close();
                            z.b(newRealm.c);
                        }
                    }
                } else {
                    if (x.class != i_2.class) {
                        throw new IllegalArgumentException("The type of Realm class must be Realm or DynamicRealm.");
                    }
                    newRealm = new i_2(cache);
                }
                threadEntry.a.set(newRealm);
                threadEntry.b.set(0);
                threadEntry.c++;
            }
            Integer count = threadEntry.b.get();
            threadEntry.b.set(count.intValue() + 1);
            realm = threadEntry.a.get();
        }
        return (x) realm;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("APPLICATION CREATE");
        // Assigned first so code reached from the calls below can already see it.
        instance = this;

        Object realmInit = x.k;
        // x.K runs while holding the lock on x.class.
        synchronized (x.class) {
            x.K(this, "");
        }

        synchronized (b.class) {
            // The resource is looked up by name at runtime; getIdentifier returns 0 when no such
            // resource exists.
            b.c(this, getResources().getIdentifier("network_security_config", "xml", getPackageName()));
        }

        // This class handles its own activity lifecycle callbacks, which drive firewall binding.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        logger.info("APPLICATION TERMINATE");
        // Android does not call onTerminate when a real device kills the process; unbinding also
        // happens in onActivityDestroyed.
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
        // Exact class match, so subclasses of VPNMainActivity do not bind; bind runs on every
        // resume.
        if (activity.getClass() == VPNMainActivity.class) {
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
        // Paired with the bind in onActivityResumed.
        if (activity.getClass() == VPNMainActivity.class) {
            FirewallController.getInstance().unbind(this);

        }
    }
}
