package com.zentazo.ig.auth;

import android.view.View;

/**
 * Header back button. It behaves like the hardware back key, including going back through WebView
 * history.
 */
public class WebViewAty$1 implements View.OnClickListener {

    final WebViewAty activity;

    WebViewAty$1(WebViewAty activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
