package com.adnet.sdk;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/** The SDK's ad view: a WebView that sees each touch before its children. */
public class AdWebView extends WebView {
    public AdWebView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
