/*
 * Turns a hooked method into a wrapper. buildMethodDef rebuilds the original body as a method
 * named hookMethodName. buildExecution emits a new body for the original method: it loads the hook
 * label into v0, lets a subclass add reporting code, and forwards every argument to the renamed
 * copy. When instrumentation is off, buildExecution returns the unchanged body and buildMethodDef
 * returns null, so the pair stays consistent. createFor is the entry point: it checks the target's
 * component flags and signature, returns the first matching subclass in a fixed order, and returns
 * null when nothing applies.
 */
package belnodor.component;

import java.util.ArrayList;
import java.util.List;

import com.safedk.appwrapper.dexInstrumentors.BaseTransformer;
import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;
import com.safedk.appwrapper.dexInstrumentors.WeavingType;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.ReplacementUtils;
import belnodor.analysis.SubclassTarget;
import belnodor.dispatch.DexUtils;

public abstract class AbstractHookInstrumenter extends BaseTransformer {
    /**
     * Shared instruction factory handed to the base class emit helpers; set once in the
     * constructor.
     */
    protected ImmutableInstructionFactory instructionBuilder;
    /**
     * Hook description that buildExecution passes to the weaving report; stays null unless a
     * subclass sets it.
     */
    String hookName;
    protected HookTarget methodInfo;
    /**
     * Name given to the relocated original method. buildMethodDef declares it and emitHookCall
     * invokes it, so both must use this same value.
     */
    String hookMethodName;
    /**
     * True when the constructor's instrument argument is false; both build methods then leave the
     * method as it is.
     */
    private boolean skipInstrumentation;
    /**
     * Total register count of the generated body, assigned by buildExecution from computeRegister.
     */
    private int resultRegister;
    /**
     * Scratch registers placed ahead of the incoming arguments, taken from getExtraRegisters at
     * build time; it is also the first register of the forwarded argument range.
     */
    private int registerCount;

    protected AbstractHookInstrumenter(HookTarget hookTarget, boolean mapLabel, boolean instrument) {
        super();
        this.instructionBuilder = ImmutableInstructionFactory.INSTANCE;
        this.hookName = null;
        this.skipInstrumentation = false;
        this.registerCount = 0;
        this.resultRegister = 0;
        this.methodInfo = hookTarget;
        // Computed once here, so every later reference to the relocated method uses the same name.
        this.hookMethodName = this.buildSignature(hookTarget.method);
        this.skipInstrumentation = !instrument;
        // The label is registered with the name mapper only when mapping is requested and the
        // label is not empty.
        if(mapLabel && !hookTarget.hookLabel.isEmpty()) {
            ClassNameMapper.getInstance().addEntry(hookTarget.hookLabel, true);
        }
    }

    /**
     * Order matters because the first matching branch wins. A target whose flag matches but whose
     * signature does not falls through to the later checks.
     */
    public static AbstractHookInstrumenter createFor(HookTarget hookTarget) {
        String methodName = hookTarget.method.getName();
        // Name plus parameter list, e.g.
        // onReceive(Landroid/content/Context;Landroid/content/Intent;). Every branch compares
        // against this form, so the return type is never part of the match.
        String fullSignature = methodName + DexUtils.describeParams(hookTarget.method);
        String className = DexUtils.toInternalName(hookTarget.owner.getType());
        ClassInfo classInfo = ClassRegistry.getInstance().findClass(className);

        // Activity callbacks
        if(hookTarget.activity) {
            if(fullSignature.equals("onCreate(Landroid/os/Bundle;)")) return new ActivityIntentInstrumentor(hookTarget);
            if(fullSignature.equals("onNewIntent(Landroid/content/Intent;)")) return new ActivityReferenceInstrumentor(hookTarget);
            // An activity target's dispatchTouchEvent is claimed here, before the WebView touch
            // check further down.
            if(fullSignature.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) return new TouchInstrumentor(hookTarget, "Activity dispatchTouchEvent", false, "activityOnTouch");
        }

        // Service intent handling
        if(hookTarget.service) {
            // All three service entry points share one instrumenter class.
            if(fullSignature.equals("onStartCommand(Landroid/content/Intent;II)")) return new ServiceBindInstrumentor(hookTarget);
            if(fullSignature.equals("onHandleIntent(Landroid/content/Intent;)")) return new ServiceBindInstrumentor(hookTarget);
            if(fullSignature.equals("onBind(Landroid/content/Intent;)")) return new ServiceBindInstrumentor(hookTarget);
        }

        // BroadcastReceiver
        if(hookTarget.receiver && fullSignature.equals("onReceive(Landroid/content/Context;Landroid/content/Intent;)")) {
            return new ReceiverInstrumentor(hookTarget);
        }

        // ContentProvider
        if(hookTarget.contentProvider && fullSignature.equals("onCreate()")) {
            return new ContentProviderInstrumentor(hookTarget);
        }

        // WebViewClient callbacks
        if(hookTarget.webViewClient) {
            if(fullSignature.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                return new WebViewLoadResourceHook(hookTarget, "WebViewClient onLoadResource", false);
            }
            if(fullSignature.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                return new ShouldInterceptRequestHook(hookTarget, "WebViewClient shouldInterceptRequest", false);
            }
            if(fullSignature.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
                return new ShouldInterceptRequestWithHeadersHook(hookTarget, "WebViewClient shouldInterceptRequestWithHeaders", false);
            }
            if(fullSignature.equals("onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                return new WebViewPageFinishedHook(hookTarget, "WebViewClient onPageFinished", false);
            }
            // Chosen only when ClassRegistry reports that the owning class declares no public
            // shouldOverrideUrlLoading; otherwise the target falls through to the generic checks
            // at the end.
            if(fullSignature.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)") &&
                !ClassRegistry.getInstance().declaresPublicMethod(classInfo, "shouldOverrideUrlLoading")) {
                return new OverrideUrlLoadingHook(hookTarget, "WebViewClient shouldOverrideUrlLoading", false);
            }
            if(fullSignature.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)") &&
                !ClassRegistry.getInstance().declaresPublicMethod(classInfo, "shouldOverrideUrlLoading")) {
                return new OverrideUrlLoadingWithHeadersHook(hookTarget, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
            }
        }

        // MediaPlayer completion
        if(hookTarget.mediaPlayer && fullSignature.equals("onCompletion(Landroid/media/MediaPlayer;)")) {
            return new VideoCompletedInstrumentor(hookTarget, "MediaPlayer.OnCompletionListener onCompletion", false);
        }

        // SDK-specific click and touch listeners
        String targetStr = hookTarget.method.toString();
        if(hookTarget.clickListener &&
            (targetStr.contains("Lcom/fyber/inneractive/sdk") || targetStr.contains("Lcom/bytedance/sdk/openadsdk")) &&
            fullSignature.equals("onClick(Landroid/view/View;)")) {
            return new ViewClickHook(hookTarget, "View.OnClickListener onClick", false);
        }
        if(hookTarget.touchListener &&
            (targetStr.contains("Lcom/fyber/inneractive/sdk") || targetStr.contains("Lcom/bytedance/sdk/openadsdk")) &&
            fullSignature.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)")) {
            return new ViewTouchInstrumentor(hookTarget, "View.OnTouchListener onTouch", false);
        }

        // WebView touch
        if(hookTarget.webView && hookTarget.webViewTouch && fullSignature.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
            return new WebViewTouchHook(hookTarget, "WebView dispatchTouchEvent", false);
        }

        // ViewGroup intercept
        if(hookTarget.viewGroup &&
            hookTarget.method.toString().contains("Lcom/amazon/device/ads") &&
            fullSignature.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)")) {
            return new ViewGroupInterceptTouchHook(hookTarget, "ViewGroup onInterceptTouchEvent");
        }

        // Mediation ad view and adapter listeners
        if(hookTarget.method.getDefiningClass().equals("Lcom/applovin/mediation/ads/MaxAdView;") && methodName.equals("<init>")) {
            return new MaxAdViewMethod(hookTarget);
        }
        // Both the completion and skip callbacks of these listener classes map to the same
        // video-ended instrumenter, labelled with the method name.
        if(hookTarget.method.getDefiningClass().equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$RewardedAdListener;") &&
            (methodName.equals("onVideoComplete") || methodName.equals("onSkippedVideo"))) {
            return new VideoEndedInstrumentor(hookTarget, "ByteDanceMediationAdapter.RewardedAdListener " + methodName, false);
        }
        if(hookTarget.method.getDefiningClass().equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$InterstitialAdListener;") &&
            (methodName.equals("onVideoComplete") || methodName.equals("onSkippedVideo"))) {
            return new VideoEndedInstrumentor(hookTarget, "ByteDanceMediationAdapter.InterstitialAdListener " + methodName, false);
        }

        // Mraid bridge
        if(ReplacementUtils.isMraidBridge(hookTarget.method) && hookTarget.method.toString().contains("Lcom/inmobi/media")) {
            if(fullSignature.equals("open(Ljava/lang/String;Ljava/lang/String;)")) {
                return new WebViewBridgeInstrumentor(hookTarget, "mraid.open", "onMraidOpen", false);
            }
            if(fullSignature.equals("expand(Ljava/lang/String;Ljava/lang/String;)")) {
                return new WebViewBridgeInstrumentor(hookTarget, "mraid.expand", "onMraidExpand", false);
            }
        }

        // Generic subclass/super checks
        SubclassTarget subclassTarget = ReplacementUtils.getInstance().findSubclassTarget(hookTarget.method);
        if(subclassTarget != null) return new ManifestInstrumentor(hookTarget, subclassTarget);

        String superMethod = findSuperMethod(hookTarget.method);
        if(superMethod != null) {
            SubclassTarget superTarget = ReplacementUtils.getInstance().findSubclassTargetByName(superMethod);
            return new ManifestInstrumentor(hookTarget, superTarget);
        }

        // No branch matched, so the method is not instrumented; callers must handle null.
        return null;
    }

    /**
     * Turns on both label mapping and instrumentation.
     */
    protected AbstractHookInstrumenter(HookTarget hookTarget) {
        this(hookTarget, true, true);
    }

    /**
     * Builds the same state as the one-argument constructor.
     */
    protected AbstractHookInstrumenter(HookTarget hookTarget, byte marker) {
        this(hookTarget, true, true);
    }

    /**
     * Produces the new body of the original method. Register counts come first because
     * MethodContext and emitHookCall rely on them. Then come the debug log, the subclass prologue,
     * the label in v0 and the hook call sequence.
     */
    public final MethodImplementation buildExecution() {
        if(this.skipInstrumentation) {
            // The original body is returned unchanged; buildMethodDef returns null in the same
            // case, so no relocated copy is expected.
            return this.methodInfo.method.getImplementation();
        }

        this.registerCount = this.getExtraRegisters();
        // E.g. a non-static method with two single-register parameters: 5 + 2 + 1 = 8 registers.
        this.resultRegister = this.computeRegister(this.registerCount);
        MethodContext methodContext = new MethodContext(this, this.methodInfo.method, this.registerCount);
        CodeBuilder codeBuilder = new CodeBuilder(this.methodInfo.owner);
        codeBuilder.logDebugWithSuffix(this.methodInfo.hookLabel, "Execution> " + DexUtils.describe(this.methodInfo.owner, this.methodInfo.method));
        this.emitPrologue(codeBuilder, methodContext);
        // Loaded after the prologue, so prologue code may use v0, while every hook sequence can
        // rely on v0 holding the label.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        this.emitHookCall(codeBuilder, methodContext, this.registerCount);
        // Recorded only after the code is emitted; hookName may still be null here.
        WeavingReport.getInstance().recordWeavingDetails(this.methodInfo.owner.getType(), this.methodInfo.method, this.methodInfo.hookLabel, WeavingType.EXECUTION, this.hookName);

        // No try blocks or debug items here; the original ones travel with the relocated copy
        // built by buildMethodDef.
        return new ImmutableMethodImplementation(this.resultRegister, codeBuilder.getInstructions(), null, null);
    }

    /**
     * Rebuilds the given body as a separate method named hookMethodName in the same class, the one
     * the forwarded call in emitHookCall targets.
     */
    public Method buildMethodDef(MethodImplementation code) {
        if(this.skipInstrumentation) {
            return null;
        }

        // Only the public, private, protected and static flags are carried over; any other flags
        // of the original are dropped from the copy.
        boolean accessFlagsStatic = AccessFlags.STATIC.isSet(this.methodInfo.method.getAccessFlags());
        boolean accessFlagsPublic = AccessFlags.PUBLIC.isSet(this.methodInfo.method.getAccessFlags());
        boolean accessFlagsProtected = AccessFlags.PROTECTED.isSet(this.methodInfo.method.getAccessFlags());
        boolean accessFlagsPrivate = AccessFlags.PRIVATE.isSet(this.methodInfo.method.getAccessFlags());

        List<ImmutableMethodParameter> methodParamList = new ArrayList<ImmutableMethodParameter>();
        int index = 0;
        // Parameters keep their types and are named p0, p1, and so on, in declaration order.
        for(CharSequence charSequence : this.methodInfo.method.getParameterTypes()) {
            methodParamList.add(new ImmutableMethodParameter(charSequence.toString(), null, "p" + index));
            ++index;
        }

        // Keeps the original return type and method annotations. It copies the register count,
        // instructions, try blocks and debug items from code, so the relocated method runs the
        // original body.
        return new ImmutableMethod(this.methodInfo.method.getDefiningClass(), this.hookMethodName, methodParamList,
            this.methodInfo.method.getReturnType(),
            (accessFlagsPublic ? AccessFlags.PUBLIC.getValue() : 0) |
                (accessFlagsPrivate ? AccessFlags.PRIVATE.getValue() : 0) |
                (accessFlagsProtected ? AccessFlags.PROTECTED.getValue() : 0) |
                (accessFlagsStatic ? AccessFlags.STATIC.getValue() : 0),
            this.methodInfo.method.getAnnotations(), null,
            new ImmutableMethodImplementation(code.getRegisterCount(), code.getInstructions(), code.getTryBlocks(), code.getDebugItems()));
    }

    /**
     * Builds the reference string from the defining class, the name and the DexUtils signature,
     * through the inherited formatMethodRef.
     */
    protected String buildSignature(Method methodDef) {
        String defClass = methodDef.getDefiningClass();
        return this.formatMethodRef(null, defClass, methodDef.getName(), DexUtils.getSignature(methodDef));
    }

    /**
     * Total = scratch registers + parameter registers + one for this on instance methods. Dalvik
     * places incoming arguments in the highest registers, so they start right after the scratch
     * block.
     */
    private int computeRegister(int extraRegisters) {
        int paramRegisters = DexUtils.getParamRegisterCount(this.methodInfo.method);
        boolean isStatic = AccessFlags.STATIC.isSet(this.methodInfo.method.getAccessFlags());
        return extraRegisters + paramRegisters + (!isStatic ? 1 : 0);
    }

    @Override
    protected int registerOffset(Method methodDef) {
        // Returns the generated body's register total minus countRegisters for the given method.
        return this.computeRegister(this.registerCount) - this.countRegisters(methodDef);
    }

    /**
     * Default sequence: forward every incoming argument, this included, to the relocated method
     * with one range call. Result handling and the return are then left to the base helpers.
     */
    protected void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        boolean isStatic = AccessFlags.STATIC.isSet(this.methodInfo.method.getAccessFlags());
        boolean isPrivate = AccessFlags.PRIVATE.isSet(this.methodInfo.method.getAccessFlags());
        // Number of registers holding this and the parameters, which is the length of the
        // forwarded range.
        int argCount = (!isStatic ? 1 : 0) + DexUtils.getParamRegisterCount(this.methodInfo.method);

        List<ImmutableMethodParameter> methodParamList = new ArrayList<>();
        int index = 0;
        for(CharSequence paramType : this.methodInfo.method.getParameterTypes()) {
            methodParamList.add(new ImmutableMethodParameter(paramType.toString(), null, "p" + index));
            ++index;
        }

        // Matches the flags the copy keeps: private instance methods need invoke-direct, other
        // instance methods invoke-virtual, and static ones invoke-static.
        Opcode invokeOpcode = !isStatic ?
            (isPrivate ? Opcode.INVOKE_DIRECT_RANGE : Opcode.INVOKE_VIRTUAL_RANGE) :
            Opcode.INVOKE_STATIC_RANGE;
        ImmutableMethodReference methodId = new ImmutableMethodReference(this.methodInfo.method.getDefiningClass(), this.hookMethodName,
            methodParamList, this.methodInfo.method.getReturnType());
        // The range starts at registerCount, the first argument register; with 8 total registers
        // and 5 scratch ones it covers v5 to v7.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(invokeOpcode, this.registerCount, argCount, methodId));
        // Both base helpers receive register 2 for the result; the return helper also gets the
        // original return type.
        this.emitInvoke(codeBuilder, methodId, this.instructionBuilder, 2, false);
        this.emitReturn(codeBuilder, this.instructionBuilder, this.methodInfo.method.getReturnType(), 2);
    }

    /**
     * Returns the first superclass name, in the order ReplacementUtils lists them, whose simple
     * name sameClassName matches with the defining class's simple name, or null if none does.
     */
    private static String findSuperMethod(Method methodDef) {
        String simpleName = DexUtils.toSimpleName(methodDef.getDefiningClass());
        for(String superClass : ReplacementUtils.getInstance().findSuperClassNames(methodDef)) {
            if(sameClassName(DexUtils.toSimpleName(DexUtils.toDescriptor(superClass)), simpleName)) {
                return superClass;
            }
        }
        return null;
    }

    /**
     * Scratch registers v0 to v4 sit in front of the arguments. Hook sequences use v0 for the
     * label and low registers such as v2 and v3, so an override must still provide them.
     */
    protected int getExtraRegisters() {
        return 5;
    }

    /**
     * Empty by default; runs after the debug log and before the label is loaded into v0.
     */
    protected void emitPrologue(CodeBuilder codeBuilder, MethodContext methodContext) {
    }
}
