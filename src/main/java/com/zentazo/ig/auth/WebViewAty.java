/*
 * Hosts a WebView for account web pages, started through open() with the URL and an optional title
 * as Intent extras. onCreate resolves the layout by name, shows the title, enables JavaScript and
 * DOM storage, and loads the URL, using a fixed dashboard address when none is given.
 * ProgressChromeClient reads the activity's progress field to drive the bar. Both the header back
 * view and the system back key go through onBackPressed, which walks WebView history except on the
 * account page.
 */
package com.zentazo.ig.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Host del WebView que carga las páginas web de la cuenta.
 *
 * Intent extras:
 *  - zentazo_url    (String, requerido): URL completa a cargar
 *  - zentazo_title  (String, opcional):  titulo visible en el header
 */
public class WebViewAty extends Activity {

    public static final String EXTRA_URL   = "zentazo_url";
    public static final String EXTRA_TITLE = "zentazo_title";

    WebView webView;
    ProgressBar progress;

    /**
     * Helper estatico para abrir el WebView desde cualquier lugar.
     * Si el contexto no es Activity, anade FLAG_ACTIVITY_NEW_TASK.
     */
    public static void open(Context ctx, String url, String title) {
        if (ctx == null || url == null) return;
        Intent i = new Intent(ctx, WebViewAty.class);
        i.putExtra(EXTRA_URL, url);
        if (title != null) i.putExtra(EXTRA_TITLE, title);
        // Starting an activity from a non-Activity Context, such as an Application, requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
        if (!(ctx instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // En /app-ig/account el back cierra la pantalla; en otras paginas
        // se navega hacia atras en el historial del WebView si lo hay.
        if (webView != null) {
            String currentUrl = webView.getUrl();
            // This is a substring match, so a URL with a query string after the account path also
            // counts as the account page and closes the screen.
            boolean isAccountUrl = currentUrl != null && currentUrl.contains("/app-ig/account");

            if (!isAccountUrl && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        // Reached on the account page, when there is no history left, or when webView is null.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        String pkg = getPackageName();

        setContentView(res.getIdentifier("zentazo_webview", "layout", pkg));

        webView  = (WebView)     findViewById(res.getIdentifier("zentazo_webview",          "id", pkg));
        progress = (ProgressBar) findViewById(res.getIdentifier("zentazo_webview_progress", "id", pkg));
        View back = findViewById(res.getIdentifier("zentazo_webview_back", "id", pkg));

        back.setOnClickListener(new BackClickListener(this));

        TextView titleTv = (TextView) findViewById(res.getIdentifier("zentazo_webview_title", "id", pkg));
        Intent in = getIntent();
        String title = in.getStringExtra(EXTRA_TITLE);
        if (title != null) titleTv.setText(title);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));

        String url = in.getStringExtra(EXTRA_URL);
        if (url == null) url = "https://app.service-host.example/dashboard";

        webView.loadUrl(url);
    }

    public static class BackClickListener implements View.OnClickListener {

        final WebViewAty activity;

        BackClickListener(WebViewAty activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Routes the on-screen back view through the same history-or-close logic as the system
            // back key.
            activity.onBackPressed();
        }
    }

    public static class ProgressChromeClient extends WebChromeClient {

        final WebViewAty activity;

        ProgressChromeClient(WebViewAty activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ProgressBar progress = activity.progress;
            // Guards against a layout without the progress view, where findViewById returned null.
            if (progress == null) return;
            // Values below 100 show and update the bar, so 40 shows it at 40. A value of 100 means
            // loading finished and hides the bar.
            if (newProgress < 100) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(newProgress);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }
}
