/*
 * Returning false for every URL lets the WebView itself load each link.
 */
package com.adnet.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
