/*
 * A WebViewClient subclass that overrides nothing and only keeps the activity it was built for.
 */
package app.web;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * WebView client of the info screen: pages and the links in them load inside the screen's own
 * WebView.
 */
public class InfoWebViewClient extends WebViewClient {

    public final Activity activity;

    public InfoWebViewClient(Activity activity) {
        this.activity = activity;
    }
}
