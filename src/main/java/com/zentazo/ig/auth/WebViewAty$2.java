package com.zentazo.ig.auth;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows page load progress. The bar is hidden once progress reaches 100 and shown again when the
 * next load reports less.
 */
public class WebViewAty$2 extends WebChromeClient {

    final WebViewAty activity;

    WebViewAty$2(WebViewAty activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progress = activity.progress;
        // Stays silent if the layout has no progress bar view.
        if (progress == null) return;
        if (newProgress < 100) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(newProgress);
        } else {
            progress.setVisibility(View.GONE);
        }
    }
}
