package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The same woven-method context under the names the invoke hooks read: context is the class,
 * replacementName the SDK label.
 */
public class InstrumentContext extends HookTarget {
    public final ClassDef context;
    public final String replacementName;

    protected InstrumentContext(ClassDef owner, Method method, String hookLabel, boolean activity, boolean service,
            boolean receiver, boolean contentProvider, boolean webViewClient, boolean mediaPlayer,
            boolean clickListener, boolean touchListener, boolean webView, boolean webViewTouch, boolean viewGroup) {
        super(owner, method, hookLabel, activity, service, receiver, contentProvider, webViewClient, mediaPlayer,
                clickListener, touchListener, webView, webViewTouch, viewGroup);
        this.context = owner;
        this.replacementName = hookLabel;
    }
}
