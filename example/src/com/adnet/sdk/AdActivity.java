package com.adnet.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The SDK's full-screen ad: a WebView with the SDK's client and click listener. */
public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new AdWebViewClient());
        webView.setOnClickListener(new AdClickListener());
        setContentView(webView);
        webView.loadUrl("https://ads.example.com/ad");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
