/*
 * Shows the web page whose URL comes in the intent, and puts the optional title in the action bar.
 * The back key and the up button both step back through the WebView's history first, and close the
 * activity only when there is no earlier page. JavaScript is on, and zoom works by gesture without
 * on-screen controls.
 */
package com.mobile.bizo.videolibrary;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity which shows the web page passed in its intent, with an optional title in the action bar.
 */
public class WebPageActivity extends BaseActivity {
    protected static final String URL_KEY = "url";
    protected static final String TITLE_KEY = "title";

    protected WebView webView;

    /**
     * Packs the URL and title as extras. A null or empty title leaves the action bar title as it
     * is.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        return intent;
    }

    @Override
    public void onBackPressed() {
        if (navigateBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l3);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra(TITLE_KEY);
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
        }

        // Set up web view
        webView = (WebView) findViewById(R.id.rg);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this WebView instead of handing the
                // URL to another app.
                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Built-in zoom stays active for pinch gestures, while the on-screen zoom buttons are
        // hidden.
        settings.setDisplayZoomControls(false);
        String loadedUrl = getIntent().getStringExtra(URL_KEY);
        webView.loadUrl(loadedUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button behaves like back: it goes to the previous page if there is one, and
        // otherwise finishes the activity.
        if (itemId == android.R.id.home) {
            if (navigateBack()) {
                return true;
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when the WebView exists and had a history entry to go back to.
     */
    protected boolean navigateBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Left empty because onCreate sets up every view.
     */
    @Override
    protected void initViews() {
    }
}
