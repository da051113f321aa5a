package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import com.adnet.sdk.Ads;

/** The example app's own activity: it calls into the Ad Network SDK. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ads.init(this);
        Ads.show(this, "main");
    }
}
