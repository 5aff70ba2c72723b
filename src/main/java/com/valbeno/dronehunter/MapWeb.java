/*
 * Builds the in-app map: a WebView with JavaScript and DOM storage on, kept in-app by a plain
 * WebViewClient and pointed at the loopback viewer URL.
 */
package com.valbeno.dronehunter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The in-app map: a WebView on the feed server's viewer (assets/viewer, served same-origin with /feed). */
public final class MapWeb {
    /** feed/FeedServer.DEFAULT_PORT on loopback; FeedServer itself is not referenced so this compiles without it. */
    static final String URL = "http://127.0.0.1:8091/";

    /**
     * Only the static create is offered, so the class is never instantiated.
     */
    private MapWeb() {}

    @SuppressLint("SetJavaScriptEnabled")
    public static View create(Context ctx) {
        WebView w = new WebView(ctx);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        // DOM storage gives the viewer's scripts localStorage and sessionStorage, which WebView
        // leaves off by default.
        s.setDomStorageEnabled(true);
        // Keep navigation inside the view instead of handing links to a browser.
        w.setWebViewClient(new WebViewClient());
        w.loadUrl(URL);
        return w;
    }
}
