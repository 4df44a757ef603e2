/*
 * Activity that shows a terms page in a WebView, picking the Italian or English page by the
 * default locale, with JavaScript off and forced dark rendering in night mode on Android Q and
 * later. The feedback button opens a non-cancelable progress dialog and starts LogSender on a new
 * thread. LogSender zips the logs directory, offers the archive through a FileProvider URI in an
 * email chooser, then posts progress and dismiss runnables back to the UI thread. The back button
 * closes the activity.
 */
package com.valletra.mobiwall.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valletra.mobiwall.R;

import app.ui.ArchiveEntryHolder;
import app.ui.DismissDialogRunnable;
import app.ui.ProgressUpdateRunnable;
import app.web.InfoWebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

@SuppressLint("Registered")
public class InfoActivity extends Activity implements View.OnClickListener {

    public Logger logger = LoggerFactory.getLogger(InfoActivity.class);
    public AlertDialog progressDialog;
    public WebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
            this.setTheme(R.style.AppTheme_Light_full);
        } else {
            this.setTheme(R.style.AppTheme_Night_full);
        }

        setContentView(R.layout.info_activity);

        webView = (WebView) findViewById(R.id.info_vc);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        WebViewClient webViewClient = new InfoWebViewClient(this);
        // Navigation events from the page go to InfoWebViewClient.
        webView.setWebViewClient(webViewClient);

        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutInfo);
            linearLayout.setBackgroundColor(Color.BLACK);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setForceDark exists only from API 29, hence the version check.
                webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
            }
        }

        if (Locale.getDefault().getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            webView.loadUrl("https://www.vendor.example/apps/t-e-c_it_android.html");
        } else {
            webView.loadUrl("https://www.vendor.example/apps/t-e-c_en_android.html");
        }

        findViewById(R.id.imageBack).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedback:

                final String[] receiver = new String[] { "feedback@vendor.example" };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    // Not cancelable, so the dialog stays up until the worker posts
                    // DismissDialogRunnable.
                    builder.setCancelable(false);
                    builder.setView(R.layout.info_zip_progress);
                    progressDialog = builder.show();
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setView(R.layout.info_zip_progress);
                    progressDialog = dialogBuilder.show();
                }
                // The activity is passed both as the context and as the target for UI-thread
                // callbacks; zipping runs off the main thread.
                Runnable mailer = new LogSender(this, receiver, "Debug Information", this);
                new Thread(mailer).start();
                break;
            case R.id.imageBack:
                finish();
                break;
        }
    }

    /**
     * Inner, non-static class, so run can call the activity's logger, startActivity and
     * getResources directly.
     */
    public class LogSender implements Runnable {

        public String[] reciver;
        public String subject;
        public Context co;
        public InfoActivity activity;

        public LogSender(Context c, String[] mail, String sub, InfoActivity info) {
            reciver = mail;
            subject = sub;
            co = c;
            activity = info;
        }

        @Override
        public void run() {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, reciver);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // setType clears the mailto data set above, so the intent is matched by its text/plain
            // type.
            emailIntent.setType("text/plain");

            File mailFile = new File("/data/data/com.valletra.mobiwall/sent/log.zip");
            // An old archive is deleted first so each send packs afresh; when none exists, the
            // parent directory is created instead.
            if(mailFile.exists()) {
                mailFile.delete();
            } else {
                File parent = mailFile.getParentFile();
                boolean success = parent.mkdirs();
                if (!success) {
                    logger.error("Impossible to create directory");
                }
            }

            File dir = new File("/data/data/com.valletra.mobiwall/logs");
            // The number of log files is handed, together with an empty events list, to the
            // ArchiveEntryHolder given to ZipUtil.pack.
            int count = dir.listFiles().length;

            List<String> events = new ArrayList<>();
            File target = new File("/data/data/com.valletra.mobiwall/sent/log.zip");
            ArchiveEntryHolder h = new ArchiveEntryHolder(this, events, count);

            // Packs the contents of the logs directory into the same path that mailFile points to.
            ZipUtil.pack(dir, target, h);

            if (mailFile.exists() && mailFile.canRead()) {
                // The FileProvider authority is the package name plus .provider and must match a
                // provider declared for the app.
                String permission = co.getPackageName() + ".provider";
                final Uri externalUri = FileProvider.getUriForFile(co, permission, mailFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, externalUri);
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_feedbacks_logs)));

                // Both runnables are posted in order, so progress reaches 100 before the dialog is
                // dismissed.
                activity.runOnUiThread(new ProgressUpdateRunnable(activity, 100));
                activity.runOnUiThread(new DismissDialogRunnable(activity));
            }

        }

    }

}
