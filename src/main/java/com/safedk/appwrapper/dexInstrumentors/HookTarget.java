/*
 * Holds, immutably, what a hook needs to know about one method being woven. The constructor is
 * protected, so only the subclass chain InstrumentContext, InstrumentationContext and
 * RewriteContext builds it, each adding its own names for owner and hookLabel.
 */
package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The method being woven, its class, the SDK label of that class (empty outside every SDK) and
 * the kind flags AbstractHookInstrumenter.createFor picks a hook by.
 */
public class HookTarget {
    public final ClassDef owner;
    public final Method method;
    /**
     * The subclasses also expose this as replacementName and targets, and RewriteContext fills it
     * from its sdkName.
     */
    public final String hookLabel;
    public final boolean activity;
    public final boolean service;
    public final boolean receiver;
    public final boolean contentProvider;
    public final boolean webViewClient;
    /**
     * RewriteContext fills mediaPlayer from isCompletionListener, webView from isView,
     * webViewTouch from isWebView and viewGroup from isAmazonHook.
     */
    public final boolean mediaPlayer;
    public final boolean clickListener;
    public final boolean touchListener;
    public final boolean webView;
    public final boolean webViewTouch;
    public final boolean viewGroup;

    /**
     * Stores every argument as given, without checks, so a null owner or method stays null.
     */
    protected HookTarget(ClassDef owner, Method method, String hookLabel, boolean activity, boolean service,
            boolean receiver, boolean contentProvider, boolean webViewClient, boolean mediaPlayer,
            boolean clickListener, boolean touchListener, boolean webView, boolean webViewTouch, boolean viewGroup) {
        this.owner = owner;
        this.method = method;
        this.hookLabel = hookLabel;
        this.activity = activity;
        this.service = service;
        this.receiver = receiver;
        this.contentProvider = contentProvider;
        this.webViewClient = webViewClient;
        this.mediaPlayer = mediaPlayer;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.webView = webView;
        this.webViewTouch = webViewTouch;
        this.viewGroup = viewGroup;
    }
}
