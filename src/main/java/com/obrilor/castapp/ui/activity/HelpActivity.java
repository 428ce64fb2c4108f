/*
 * Shows a fixed remote help page in a WebView with a progress bar that tracks loading. initViews
 * finds the bar, configures the WebView, attaches an inner client, then starts the load. The
 * client's page start and finish callbacks call back into the activity to show and hide the bar,
 * so the bar reappears for every page the user navigates to.
 */
package com.obrilor.castapp.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.R;

public class HelpActivity extends BaseActivity {

    private ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }

    private void initViews() {
        progressBar = findViewById(R.id.help_load_progress);

        webView = findViewById(R.id.help_webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript is enabled, and wide viewport, overview mode and single-column layout
        // together fit the page to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);

        // A fully transparent background lets the activity's own background show through the page.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        webView.setWebViewClient(new HelpWebViewClient());

        CastLog.debug(HelpActivity.class.getSimpleName(), "http://tv-help.example/screencopy/help/");
        webView.loadUrl("http://tv-help.example/screencopy/help/");
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
        }
    }
}
