package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The same woven-method context under the names InstructionRewriter reads: classDef is the class,
 * targets the SDK label (empty when the class belongs to no SDK, so nothing is targeted).
 */
public class InstrumentationContext extends InstrumentContext {
    public final ClassDef classDef;
    public final String targets;

    protected InstrumentationContext(ClassDef owner, Method method, String hookLabel, boolean activity, boolean service,
            boolean receiver, boolean contentProvider, boolean webViewClient, boolean mediaPlayer,
            boolean clickListener, boolean touchListener, boolean webView, boolean webViewTouch, boolean viewGroup) {
        super(owner, method, hookLabel, activity, service, receiver, contentProvider, webViewClient, mediaPlayer,
                clickListener, touchListener, webView, webViewTouch, viewGroup);
        this.classDef = owner;
        this.targets = hookLabel;
    }
}
