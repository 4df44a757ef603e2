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

import helper.StringHelper;

import g.b.f_2;
import g.b.x;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for new rule lists at most once a day unless forced, and reloads rule definitions and
 * profiles on request.
 */
public class UpdateChecker {

    public Logger logger = LoggerFactory.getLogger(UpdateChecker.class);
    public final AppRuleManager store;

    public UpdateChecker(Context context) {
        store = AppRuleManager.getInstance(context);
    }

    public interface UpdateResultCallback {
        void onResult(boolean result);
    }

    public interface ErrorCallback {
        void onError(Throwable t);

        void onComplete();
    }

    /**
     * Runs a check only if no check date is stored, the last check is more than a day old, or
     * force is set. Otherwise it reports false at once.
     */
    public void checkUpdates(boolean force, final UpdateResultCallback callback) {
        //load old settings

        x r = store.realm;
        RealmQuery query = StringHelper.newQuery(r, r, AppSettings.class);
        final AppSettings s = (AppSettings) StringHelper.findFirstEqual(query.b, query, "identifier", "CommonSettings", f_2.SENSITIVE);
        Date prevUpdate = null;
        if (s != null) {
            prevUpdate = s.getLastUpdateCheckDate();
        }

        final Date now = new Date();

        // The comparison is strict. A check 25 hours ago (90,000,000 ms) exceeds DAY_IN_MILLIS
        // (86,400,000 ms) and runs; exactly 24 hours does not.
        boolean update = prevUpdate == null || (now.getTime() - prevUpdate.getTime() > DateUtils.DAY_IN_MILLIS);
        update = force ? true : update;


        if (update) {
            AppRuleManager manager = store;
            AppRuleManager.RuleManagerListener listener = new AppRuleManager.RuleManagerListener() {
                @Override
                public void onChecked(boolean b) {

                    //now save the new date.
                    AppRuleManager current = store;
                    x realm = current.realm;
                    RealmQuery settingsQuery = StringHelper.newQuery(realm, realm, AppSettings.class);
                    AppSettings settings = (AppSettings) StringHelper.findFirstEqual(settingsQuery.b, settingsQuery,
                            "identifier", "CommonSettings", f_2.SENSITIVE);
                    if (settings != null) {
                        // The saved date is the time the check started, not when it answered.
                        // Nothing is saved when the settings row is missing, so the next call
                        // checks again.
                        current.realm.J(new UpdateCheckDateSetter(settings, now));
                    }

                    callback.onResult(b);

                }
            };
            DateClient client = manager.client;
            UpdateCheckCallback checkCallback = new UpdateCheckCallback(manager, listener);
            // wait for the dates of both lists, then report the newest one
            CountDownLatch latch = new CountDownLatch(2);
            ArrayList<Date> dates = new ArrayList<>();
            client.request("lists/Definitions_Android.json", new DateListCollector(client, dates, latch));
            client.request("lists/Profiles_Android_1.2.0_1.json", new DateLatchCallback(client, latch));
            try {
                // The wait gives up after 60 seconds and its result is ignored. A late or failed
                // request leaves dates with fewer than two entries.
                latch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait goes to checkCallback and no date is reported.
                checkCallback.onError(e);
                return;
            }
            // With no collected dates, latest stays null and onDate receives null.
            Date latest = null;
            for (Date date : dates) {
                if (latest == null || latest.getTime() < date.getTime()) {
                    latest = date;
                }
            }
            checkCallback.onDate(latest);

        } else {
            callback.onResult(false);
        }


    }

    /**
     * Fetches rule definitions, then always loads profiles, whether or not the definitions failed.
     */
    public void updateRules(final Context context, boolean force, final ErrorCallback callback) {
        final UpdateChecker.ErrorCallback wrapCallback = new UpdateChecker.ErrorCallback() {
            @Override
            public void onError(final Throwable t) {
                // Profiles are still loaded after a definitions failure. If they load, the
                // original error t reaches the caller; if they fail too, their error replaces it.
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
        DateClient client = manager.client;
        RuleUpdateCallback ruleCallback = new RuleUpdateCallback(manager, context, force, forwarding);
        client.getClient().b(RulesApi.class).getRuleDefinitions().x(new RuleDefinitionsCallback(client, ruleCallback));
    }

    /**
     * Fetches profiles and passes their outcome unchanged to callback.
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
        DateClient client = manager.client;
        ProfileUpdateCallback profileCallback = new ProfileUpdateCallback(manager, context, forwarding);
        client.getClient().b(RulesApi.class).getProfiles().x(new ProfilesCallback(client, profileCallback));
    }


}
