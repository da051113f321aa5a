package com.norrivex.wizard.college.tycoon;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity the game starts. UnityTools uses it as its Context and Activity through ins, and
 * hands it the rewarded-video calls.
 */
public class MainActivity extends Activity {
    public static MainActivity ins;
    public static boolean isDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ins = this;
    }

    /**
     * True once an ad loader has set UnityTools.hasLoadADSucceeded. No ad network is linked into
     * this build, so nothing sets it.
     */
    public boolean HasAD() {
        return UnityTools.hasLoadADSucceeded;
    }

    /**
     * With no ad network linked, no video can play; Unity is told at once, so the game does not
     * wait for a reward. Must not throw: UnityTools.ShowVideo does not catch.
     */
    public void ShowAD() {
        if (UnityTools.ins != null) {
            UnityTools.ins.Send2Unity("OnVideoFailed", "no ad network");
        }
    }
}
