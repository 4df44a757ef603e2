/*
 * Drives the apps screen and the info screen under Robolectric. Packages are installed into the
 * shadow package manager before the apps screen starts, so its list and checkboxes can be read off
 * the laid-out RecyclerView. The tests check the apps screen's selection, lock-all and unlock-all
 * menu actions against RuleManager and the preferences, the locale-dependent terms page, and the
 * feedback flow. The feedback flow zips the log folder on a worker thread and shares the zip
 * through the file provider. Each test starts from a fresh AppRuleManager, and the default locale
 * is restored after each test because one test changes it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import app.firewall.FirewallController;
import app.firewall2.RuleManager;
import app.sync.AppRuleManager;
import app.web.InfoWebViewClient;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.AppsActivity;
import com.valletra.mobiwall.view.InfoActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Apps screen (on Robolectric's package manager) and info screen with the feedback logs. */
@RunWith(RobolectricTestRunner.class)
public class AppsInfoScreenTest {
    Context context;
    /**
     * Default locale captured before each test, so that tearDown can undo the Italian locale set
     * by the info screen test.
     */
    Locale locale;

    @Before
    public void setUp() {
        // The manager is a process-wide singleton, while Robolectric gives each test a new
        // application; clearing it makes getInstance build a manager, and seed its database,
        // against this test's context.
        AppRuleManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        // first start: the database is seeded
        AppRuleManager.getInstance(context);
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Registers a fake installed app with the given label and ApplicationInfo flags (for example
     * FLAG_SYSTEM) in Robolectric's package manager, where the apps screen will find it when it
     * queries installed packages.
     */
    void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Returns the package names of the rows whose checkbox is ticked. The measure and layout calls
     * are needed because a RecyclerView creates no child views until it is laid out. Only rows
     * that fit in the 480×1600 area are counted, which covers the three apps used here.
     */
    static List<String> checkedPackages(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            AppsAdapter.AppViewHolder holder = (AppsAdapter.AppViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (((CheckBox) holder.itemView.findViewById(R.id.checkBoxApp)).isChecked()) checked.add(holder.packageName);
        }
        return checked;
    }

    @Test
    public void appsScreenListsRoutableAppsWithTogglesSelectAllAndClear() {
        // Of the four installed apps, the assertions below show that Settings is left out of the
        // list while Chrome (a system app) and Social (an updated system app) stay in it.
        install("com.example.notes", "Notes", 0);
        install("com.android.chrome", "Chrome", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.social", "Social", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        SharedPreferences prefs = context.getSharedPreferences("com.valletra.mobiwall.apps", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isEnteredInAppList", false));
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals("com.valletra.mobiwall.APPS_NOTIFICATION_INTENT", shadowOf(reminder.operation).getSavedIntent().getAction());

        List<String> labels = new ArrayList<>();
        for (AppsAdapter.AppItem item : activity.adapter.items) labels.add(item.label);
        // Items come out sorted by label, not by install order or package name.
        assertEquals(Arrays.asList("Chrome", "Notes", "Social"), labels);
        // the social app is blocked by an enabled rule of the profile: always shown checked
        assertEquals(Arrays.asList("com.example.social"), checkedPackages(activity.appsList));

        // Child 1 is Notes in the sorted list; tapping it selects its package, which RuleManager
        // then reports as the only user-selected one.
        activity.appsList.getChildAt(1).performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.example.notes")), RuleManager.getSelectedPackages(context));
        assertEquals(Arrays.asList("com.example.notes", "com.example.social"), checkedPackages(activity.appsList));

        // Kept so that, after the lock-all action, assertNotSame can show that the firewall
        // controller holds a different status receiver instance.
        Object receiver = FirewallController.getInstance().statusReceiver;
        activity.findViewById(R.id.menuApps).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.appsMenuButtonLock).performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.android.chrome", "com.example.notes", "com.example.social")), RuleManager.getSelectedPackages(context));
        assertEquals(3, checkedPackages(activity.appsList).size());
        assertNotSame(receiver, FirewallController.getInstance().statusReceiver);

        activity.findViewById(R.id.menuApps).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.appsMenuButtonUnlock).performClick();
        // Unlock-all removes the stored "pkg" entry altogether, so afterwards only the
        // rule-blocked Social row stays ticked.
        assertFalse(prefs.contains("pkg"));
        assertEquals(Arrays.asList("com.example.social"), checkedPackages(activity.appsList));
    }

    /**
     * The terms URL carries the default locale's language code: English gives "_en_" and, after
     * Locale.ITALIAN is set, a newly created screen loads the "_it_" page.
     */
    @Test
    public void infoScreenLoadsTheTermsPageOfTheLocaleAndBackCloses() {
        InfoActivity english = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("https://www.vendor.example/apps/t-e-c_en_android.html", shadowOf(english.webView).getLastLoadedUrl());
        assertTrue(shadowOf(english.webView).getWebViewClient() instanceof InfoWebViewClient);
        Locale.setDefault(Locale.ITALIAN);
        InfoActivity italian = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("https://www.vendor.example/apps/t-e-c_it_android.html", shadowOf(italian.webView).getLastLoadedUrl());
        // The back image finishes the activity instead of navigating inside the WebView.
        italian.findViewById(R.id.imageBack).performClick();
        assertTrue(italian.isFinishing());
    }

    @Test
    public void feedbackZipsTheLogFolderAndOffersItThroughTheFileProvider() throws Exception {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Zipping runs off the main thread, so the progress dialog is showing as soon as the click
        // returns.
        activity.findViewById(R.id.feedback).performClick();
        assertTrue(activity.progressDialog.isShowing());
        // Polls for up to 200 × 50 ms = 10 s. Each round idles the main looper so that the
        // worker's posted close can run; the loop stops once progressDialog has been set to null.
        for (int i = 0; i < 200 && activity.progressDialog != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(activity.progressDialog);
        // the worker starts the chooser before it posts the dialog's close
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider URI maps the "sent" folder of the app's files, so this path and the one
        // read below refer to the same zip.
        assertEquals("content://com.valletra.mobiwall.provider/sent/log.zip", uri.toString());
        try (ZipFile zip = new ZipFile(new File("/data/data/com.valletra.mobiwall/sent/log.zip"))) {
            ZipEntry log = zip.getEntry("mobiwall.log");
            String text = new String(zip.getInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
            // The log entry contains the line logged when the info screen was created, which shows
            // that the current log file is part of the zip.
            assertTrue(text.contains("InfoActivity Created"));
        }
    }
}
