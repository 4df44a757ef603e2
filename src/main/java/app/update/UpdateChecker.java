/*
 * Keeps the rule data held by AppRuleManager in step with the server. checkUpdates fetches the
 * dates of the definitions and profiles lists, at most once a day unless forced, and reports
 * through UpdateCheckListener, which also records the check time. updateRules downloads rule
 * definitions and then profiles, chaining ErrorCallbacks so that the caller hears one final
 * outcome. Both read the CommonSettings record through the store's Realm.
 */
package app.update;

import android.content.Context;
import android.text.format.DateUtils;

import com.valletra.mobiwall.model.AppSettings;

import app.net.DateClient;
import app.net.DateLatchCallback;
import app.net.DateListCollector;
import app.net.ProfilesCallback;
import app.net.RuleDefinitionsCallback;
import app.net.RulesApi;
import app.sync.AppRuleManager;
import app.sync.ProfileUpdateCallback;
import app.sync.RuleUpdateCallback;
import app.sync.UpdateCheckCallback;
import app.sync.UpdateCheckDateSetter;

import io.realm.Case;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker {

    public Logger logger = LoggerFactory.getLogger(UpdateChecker.class);
    /**
     * Shared AppRuleManager instance: its Realm holds the settings, and its apiClient makes every
     * request here.
     */
    public final AppRuleManager store;

    public UpdateChecker(Context context) {
        store = AppRuleManager.getInstance(context);
    }

    public interface UpdateResultCallback {
        void onResult(boolean result);
    }

    /**
     * Ends one asynchronous step with either onError or onComplete; updateRules chains these so
     * that profile loading follows rule loading whether or not rule loading failed.
     */
    public interface ErrorCallback {
        void onError(Throwable t);

        void onComplete();
    }

    /**
     * Saves the check date, then reports the result to callback. UpdateCheckCallback calls it.
     */
    public class UpdateCheckListener implements AppRuleManager.RuleManagerListener {
        public final UpdateChecker checker = UpdateChecker.this;
        public final UpdateResultCallback callback;
        /**
         * Taken before the network requests, so the saved check date is the moment the check
         * began.
         */
        public final Date now;

        public UpdateCheckListener(UpdateResultCallback callback, Date now) {
            this.callback = callback;
            this.now = now;
        }

        public void onUpdateChecked(boolean areUpdatesAvailable) {

            //now save the new date.
            AppRuleManager current = store;
            Realm realm = current.realm;
            AppSettings settings = realm.where(AppSettings.class).equalTo(
                    "identifier", "CommonSettings", Case.SENSITIVE).findFirst();
            // Without a settings record no date is saved, so the next checkUpdates call checks
            // again.
            if (settings != null) {
                current.realm.executeTransaction(new UpdateCheckDateSetter(settings, now));
            }

            callback.onResult(areUpdatesAvailable);

        }
    }

    public void checkUpdates(boolean force, final UpdateResultCallback callback) {
        //load old settings

        Realm r = store.realm;
        final AppSettings s = r.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
        Date prevUpdate = null;
        if (s != null) {
            prevUpdate = s.getLastUpdateCheckDate();
        }

        final Date now = new Date();

        // DAY_IN_MILLIS is 86,400,000. A check 25 hours ago (90,000,000 ms) triggers a new one,
        // while a check 23 hours ago does not unless force is true.
        boolean update = prevUpdate == null || (now.getTime() - prevUpdate.getTime() > DateUtils.DAY_IN_MILLIS);
        update = force ? true : update;


        if (update) {
            AppRuleManager manager = store;
            UpdateCheckListener listener = new UpdateCheckListener(callback, now);
            DateClient client = manager.apiClient;
            UpdateCheckCallback checkCallback = new UpdateCheckCallback(manager, listener);
            // wait for the dates of both lists, then report the newest one
            CountDownLatch latch = new CountDownLatch(2);
            ArrayList<Date> dates = new ArrayList<>();
            client.fetchDate("lists/Definitions_Android.json", new DateListCollector(client, dates, latch));
            client.fetchDate("lists/Profiles_Android_1.2.0_1.json", new DateListCollector(client, dates, latch));
            try {
                // The result of await is not kept: after 60 seconds the code moves on with
                // whatever dates were collected, possibly fewer than two.
                latch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt is reported as a failure, and no check date is saved.
                checkCallback.onFailure(e);
                return;
            }
            // With no collected dates, latest stays null and onSuccess receives null.
            Date latest = null;
            for (Date date : dates) {
                // Keeps the greatest time; for example, of dates at 1000 ms and 5000 ms, the 5000
                // ms one is passed on.
                if (latest == null || latest.getTime() < date.getTime()) {
                    latest = date;
                }
            }
            checkCallback.onSuccess(latest);

        } else {
            // Skipping the check calls back at once with false and leaves the saved date
            // unchanged, so the one-day window counts from the last real check.
            callback.onResult(false);
        }


    }

    /**
     * Fetches rule definitions, then profiles through loadRules. When the definitions succeed, the
     * caller gets the outcome of profile loading. When they fail, profiles are still loaded, and
     * the caller gets the definitions error if profiles succeed or the profile error if profiles
     * fail too.
     */
    public void updateRules(final Context context, boolean force, final ErrorCallback callback) {
        final UpdateChecker.ErrorCallback wrapCallback = new UpdateChecker.ErrorCallback() {
            @Override
            public void onError(final Throwable t) {
                loadRules(context, new UpdateChecker.ErrorCallback() {
                    @Override
                    public void onError(Throwable newThrown) {
                        callback.onError(newThrown);
                    }

                    @Override
                    public void onComplete() {
                        //can't load rules notify that there was a problem
                        callback.onError(t);

                    }
                });

            }

            @Override
            public void onComplete() {

                //reloading rules finished load profiles
                loadRules(context, new UpdateChecker.ErrorCallback() {
                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }
                });

            }
        };

        // load rules
        AppRuleManager manager = store;
        ForwardingCallback forwarding = new ForwardingCallback(this, wrapCallback);
        DateClient client = manager.apiClient;
        RuleUpdateCallback ruleCallback = new RuleUpdateCallback(manager, context, force, forwarding);
        client.createClient().create(RulesApi.class).fetchRuleDefinitions().enqueue(new RuleDefinitionsCallback(client, ruleCallback));
    }

    /**
     * Fetches profiles and relays their outcome to callback through a pass-through ErrorCallback.
     */
    public void loadRules(final Context context, final ErrorCallback callback) {
        //Load profiles
        AppRuleManager manager = store;
        ErrorCallback forwarding = new ErrorCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        };
        DateClient client = manager.apiClient;
        ProfileUpdateCallback profileCallback = new ProfileUpdateCallback(manager, context, forwarding);
        client.createClient().create(RulesApi.class).fetchProfiles().enqueue(new ProfilesCallback(client, profileCallback));
    }


}
