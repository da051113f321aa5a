package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

import belnodor.analysis.SdkInfo;

/**
 * Built by DexInstrumenter.weaveMethod for each method from the per-class flags. It is handed to
 * InstructionRewriter.create, AbstractHookInstrumenter.createFor and ReplacementUtils. Of the class
 * flags only those the hooks pick by are kept.
 */
public final class RewriteContext extends InstrumentationContext {
    public RewriteContext(ClassDef classDef, String superName, Method method, MutableMethodImplementation instructions,
            String sdkName, SdkInfo sdkInfo, boolean isActivity, boolean isService, boolean isJobService,
            boolean isBroadcastReceiver, boolean isContentProvider, boolean isHookable, boolean isEnum,
            boolean isView, boolean isWebView, boolean isWebViewClient, boolean isThrowable,
            boolean isPublicSdkClass, boolean needsWrapper, boolean isLifecycleCallbacks,
            boolean isCompletionListener, boolean isClickListener, boolean isTouchListener, boolean isAmazonHook) {
        super(classDef, method, sdkName, isActivity, isService, isBroadcastReceiver, isContentProvider,
                isWebViewClient, isCompletionListener, isClickListener, isTouchListener, isView, isWebView, isAmazonHook);
    }
}
