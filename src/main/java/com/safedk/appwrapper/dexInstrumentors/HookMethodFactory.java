package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction22c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.util.MethodUtil;

import belnodor.analysis.LifecycleHooks;
import belnodor.analysis.MethodDescriptor;
import belnodor.dispatch.DexUtils;

/**
 * Builds the methods DexInstrumenter adds to a class: overrides of framework callbacks the class
 * does not declare, which pass the event to the SDK runtime and then run the superclass's method,
 * helpers beside callbacks the class does declare, accessors the runtime expects on the AppLovin
 * ad view classes, and the application's lifecycle hooks.
 *
 * In every method built here the registers before the arguments are scratch registers: v0 holds
 * the SDK label passed to the runtime hooks, v1 a result where one is needed. Dex puts "this" and
 * the parameters in the last registers.
 */
public final class HookMethodFactory {

    private static final String SAFEDK = "Lcom/safedk/android/SafeDK;";
    private static final String DEX_BRIDGE = "Lcom/safedk/android/internal/DexBridge;";
    private static final String DETECT_TOUCH = "Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;";
    private static final String CREATIVES = "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;";
    private static final String MULTIDEX = "Landroid/support/multidex/MultiDex;";

    private static final String STRING = "Ljava/lang/String;";
    private static final String CONTEXT = "Landroid/content/Context;";
    private static final String ACTIVITY = "Landroid/app/Activity;";
    private static final String VIEW = "Landroid/view/View;";
    private static final String VIEW_GROUP = "Landroid/view/ViewGroup;";
    private static final String MOTION_EVENT = "Landroid/view/MotionEvent;";
    private static final String WEB_VIEW = "Landroid/webkit/WebView;";
    private static final String WEB_REQUEST = "Landroid/webkit/WebResourceRequest;";
    private static final String WEB_RESPONSE = "Landroid/webkit/WebResourceResponse;";
    private static final String MEDIA_PLAYER = "Landroid/media/MediaPlayer;";
    private static final String MAX_AD_VIEW_IMPL = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";
    private static final String MAX_AD_FORMAT = "Lcom/applovin/mediation/MaxAdFormat;";

    /** Prefix of the helpers added beside an existing callback. */
    private static final String HELPER_PREFIX = "safedk_";

    /** The application class the lifecycle hooks go to. */
    private final ClassDef candidate;

    /** Whether attachBaseContext also installs MultiDex, so that secondary dex files load. */
    private final boolean supportMultidex;

    /**
     * Constructor.
     *
     * @param candidate the class resolved as owner of the application's onCreate or
     *        attachBaseContext
     * @param supportMultidex whether the app needs MultiDex installed
     */
    public HookMethodFactory(final ClassDef candidate, final boolean supportMultidex) {
        this.candidate = candidate;
        this.supportMultidex = supportMultidex;
    }

    /**
     * Returns the class with the runtime hooks in the named lifecycle methods: "onCreate" starts
     * with SafeDK.onApplicationCreated(this), and "attachBaseContext" calls
     * SafeDK.onApplicationAttached(this) (after MultiDex.install(this) with multidex support) once
     * the superclass has attached the context. A method the class does not declare is added,
     * calling the superclass's.
     *
     * @param methodNames "onCreate" and/or "attachBaseContext"; other names are ignored
     * @return the class with the hooked methods
     */
    public final ClassDef withContextMethods(final Set methodNames) {
        final boolean onCreate = methodNames.contains("onCreate");
        final boolean attach = methodNames.contains("attachBaseContext");
        final LifecycleHooks hooks = LifecycleHooks.getInstance();
        boolean hasOnCreate = false;
        boolean hasAttach = false;

        final List<Method> methods = new ArrayList<Method>();
        for (final Method method : candidate.getMethods()) {
            if (onCreate && hooks.isOnCreate(method)) {
                hasOnCreate = true;
                methods.add(method.getImplementation() != null ? hookOnCreate(method) : method);
            } else if (attach && hooks.isAttachBaseContext(method)) {
                hasAttach = true;
                methods.add(method.getImplementation() != null ? hookAttachBaseContext(method) : method);
            } else {
                methods.add(method);
            }
        }
        if (onCreate && !hasOnCreate) {
            methods.add(createApplicationOnCreate());
        }
        if (attach && !hasAttach) {
            methods.add(createAttachBaseContext());
        }

        return new ImmutableClassDef(candidate.getType(), candidate.getAccessFlags(), candidate.getSuperclass(),
                candidate.getInterfaces(), candidate.getSourceFile(), candidate.getAnnotations(),
                candidate.getFields(), methods);
    }

    // ************************************************
    // View callbacks
    // ************************************************

    /**
     * Adds onMeasure(int, int). A view of an SDK the runtime has disabled measures 0 x 0, so it
     * takes no space; otherwise the superclass measures it.
     *
     * @param classDef the view class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnMeasure(final ClassDef classDef, final String sdkName) {
        final CodeBuilder code = start(classDef, sdkName, "onMeasure(II)V");
        // v0 = DexBridge.isSDKEnabled(sdkName)
        invoke(code, Opcode.INVOKE_STATIC, method(DEX_BRIDGE, "isSDKEnabled", "Z", STRING), 0);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT, 0));
        // Skipped when v0 is true; v1 is "this", as the stub requires.
        code.emitMeasureStub(0);
        invokeSuper(code, classDef, "onMeasure", "V", Arrays.asList("I", "I"), 1);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        return build(classDef, "onMeasure", "V", Arrays.asList("I", "I"), AccessFlags.PROTECTED.getValue(), 1, code);
    }

    /**
     * Adds dispatchTouchEvent(MotionEvent) to a view: the touch goes to
     * DetectTouchUtils.viewOnTouch, then to the superclass.
     *
     * @param classDef the view class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createDispatchTouchEvent(final ClassDef classDef, final String sdkName) {
        return touchOverride(classDef, sdkName, "dispatchTouchEvent", "viewOnTouch", VIEW);
    }

    /**
     * Adds onTouchEvent(MotionEvent) to a WebView: the touch goes to
     * DetectTouchUtils.webViewOnTouch, then to the superclass.
     *
     * @param classDef the WebView class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnTouchEvent(final ClassDef classDef, final String sdkName) {
        return touchOverride(classDef, sdkName, "onTouchEvent", "webViewOnTouch", WEB_VIEW);
    }

    /**
     * Adds dispatchTouchEvent(MotionEvent) to an activity, the touch detection of an ad shown in
     * it: the touch goes to the named DetectTouchUtils method, then to the superclass.
     *
     * @param classDef the activity class
     * @param sdkName the SDK the class belongs to
     * @param touchMethod the DetectTouchUtils method, taking (String, Activity, MotionEvent)
     * @return the method
     */
    public static ImmutableMethod createAdLoadOnLoaded(final ClassDef classDef, final String sdkName, final String touchMethod) {
        return touchOverride(classDef, sdkName, "dispatchTouchEvent", touchMethod, ACTIVITY);
    }

    /**
     * Adds onInterceptTouchEvent(MotionEvent), through which a view group sees every touch of its
     * children: the touch goes to DetectTouchUtils.viewGroupOnTouch, then to the superclass. A plain
     * view never gets this call; its method reports through viewOnTouch and intercepts nothing.
     *
     * @param classDef the view class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createAmazonTouch(final ClassDef classDef, final String sdkName) {
        if (isViewGroup(classDef)) {
            return touchOverride(classDef, sdkName, "onInterceptTouchEvent", "viewGroupOnTouch", VIEW_GROUP);
        }
        final CodeBuilder code = start(classDef, sdkName, "onInterceptTouchEvent(" + MOTION_EVENT + ")Z");
        invoke(code, Opcode.INVOKE_STATIC, method(DETECT_TOUCH, "viewOnTouch", "V", STRING, VIEW, MOTION_EVENT), 0, 1, 2);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN, 0));
        return build(classDef, "onInterceptTouchEvent", "Z", Collections.singletonList(MOTION_EVENT),
                AccessFlags.PUBLIC.getValue(), 1, code);
    }

    // ************************************************
    // WebViewClient callbacks
    // ************************************************

    /**
     * Adds onLoadResource(WebView, String): the resource goes to
     * CreativeInfoManager.onResourceLoaded, then to the superclass.
     *
     * @param classDef the WebViewClient class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnLoadResource(final ClassDef classDef, final String sdkName) {
        return webViewOverride(classDef, sdkName, "onLoadResource", "onResourceLoaded");
    }

    /**
     * Adds onPageFinished(WebView, String): the page goes to
     * CreativeInfoManager.onWebViewPageFinished, then to the superclass.
     *
     * @param classDef the WebViewClient class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnPageFinished(final ClassDef classDef, final String sdkName) {
        return webViewOverride(classDef, sdkName, "onPageFinished", "onWebViewPageFinished");
    }

    /**
     * Adds shouldInterceptRequest(WebView, String): the superclass answers, and
     * CreativeInfoManager.onWebViewResponse gets the URL and that response and returns the response
     * the WebView receives.
     *
     * @param classDef the WebViewClient class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createShouldInterceptUrlRequest(final ClassDef classDef, final String sdkName) {
        return interceptOverride(classDef, sdkName, STRING, "onWebViewResponse");
    }

    /**
     * Adds shouldInterceptRequest(WebView, WebResourceRequest): as createShouldInterceptUrlRequest,
     * through CreativeInfoManager.onWebViewResponseWithHeaders.
     *
     * @param classDef the WebViewClient class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createShouldInterceptResourceRequest(final ClassDef classDef, final String sdkName) {
        return interceptOverride(classDef, sdkName, WEB_REQUEST, "onWebViewResponseWithHeaders");
    }

    // ************************************************
    // Listener helpers
    // ************************************************

    /**
     * Adds safedk_onCompletion(MediaPlayer) beside the class's onCompletion: it reports the
     * finished video to CreativeInfoManager.onVideoCompleted and then calls onCompletion.
     *
     * @param classDef the OnCompletionListener class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnCompletion(final ClassDef classDef, final String sdkName) {
        return listenerHelper(classDef, sdkName, "onCompletion", "V", Collections.singletonList(MEDIA_PLAYER),
                method(CREATIVES, "onVideoCompleted", "V", STRING, MEDIA_PLAYER));
    }

    /**
     * Adds safedk_onClick(View) beside the class's onClick: it reports the click to
     * CreativeInfoManager.onViewClicked and then calls onClick.
     *
     * @param classDef the OnClickListener class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnClick(final ClassDef classDef, final String sdkName) {
        return listenerHelper(classDef, sdkName, "onClick", "V", Collections.singletonList(VIEW),
                method(CREATIVES, "onViewClicked", "V", STRING, VIEW));
    }

    /**
     * Adds safedk_onTouch(View, MotionEvent) beside the class's onTouch: it reports the touch to
     * DetectTouchUtils.viewOnTouch and then returns what onTouch returns.
     *
     * @param classDef the OnTouchListener class
     * @param sdkName the SDK the class belongs to
     * @return the method
     */
    public static ImmutableMethod createOnTouch(final ClassDef classDef, final String sdkName) {
        return listenerHelper(classDef, sdkName, "onTouch", "Z", Arrays.asList(VIEW, MOTION_EVENT),
                method(DETECT_TOUCH, "viewOnTouch", "V", STRING, VIEW, MOTION_EVENT));
    }

    // ************************************************
    // AppLovin ad view accessors
    // ************************************************

    /**
     * Adds getAdUnitId() to MaxAdView: it returns the view's own ad unit id field, else asks the
     * MaxAdViewImpl the view holds, else returns null.
     *
     * @param classDef the MaxAdView class
     * @return the method
     */
    public static ImmutableMethod createGetAdUnitId(final ClassDef classDef) {
        return accessor(classDef, "getAdUnitId", STRING, findField(classDef, STRING, "adUnitId"));
    }

    /**
     * Adds getAdFormat() to MaxAdView or MaxAdViewImpl: it returns the class's MaxAdFormat field,
     * else asks the MaxAdViewImpl a view holds, else returns null.
     *
     * @param classDef the MaxAdView or MaxAdViewImpl class
     * @return the method
     */
    public static ImmutableMethod createGetAdFormat(final ClassDef classDef) {
        return accessor(classDef, "getAdFormat", MAX_AD_FORMAT, findField(classDef, MAX_AD_FORMAT, null));
    }

    // ************************************************
    // Hooked method stand-in
    // ************************************************

    /**
     * Adds the method a runtime hook stands for, named and typed by the descriptor, public and
     * static as the descriptor says. Its body returns a default value of the return type (see
     * CodeBuilder.emitReturnStub).
     *
     * @param classDef the class the method goes to
     * @param desc the method: name, return type (descriptor), prototype (signature) and isStatic
     * @return the method
     */
    public static ImmutableMethod createSignatureMethod(final ClassDef classDef, final MethodDescriptor desc) {
        final List<String> params = desc.signature != null && desc.signature.startsWith("(")
                ? Arrays.asList(DexUtils.getParameterTypes(desc.signature)) : Collections.<String>emptyList();
        final String returnType = desc.descriptor != null ? desc.descriptor : DexUtils.getReturnType(desc.signature);

        final CodeBuilder code = new CodeBuilder(classDef);
        // The stubs write v0 and v1 at most.
        code.emitReturnStub(returnType, null);
        final int flags = AccessFlags.PUBLIC.getValue() | (desc.isStatic ? AccessFlags.STATIC.getValue() : 0);
        final int args = slots(params) + (desc.isStatic ? 0 : 1);
        return new ImmutableMethod(classDef.getType(), desc.name, parameters(params), returnType, flags,
                Collections.<Annotation>emptySet(), null, new ImmutableMethodImplementation(2 + args, code.getInstructions(), null, null));
    }

    // ************************************************
    // Private Methods
    // ************************************************

    /**
     * onCreate()V with SafeDK.onApplicationCreated(this) put first. "this" is the last register.
     */
    private Method hookOnCreate(final Method method) {
        final MutableMethodImplementation code = new MutableMethodImplementation(method.getImplementation());
        final int self = code.getRegisterCount() - 1;
        code.addInstruction(0, new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE, self, 1,
                method(SAFEDK, "onApplicationCreated", "V", CONTEXT)));
        return copy(method, code);
    }

    /**
     * attachBaseContext(Context)V with the hooks put right after the superclass call, or first if
     * there is none. "this" is the second last register.
     */
    private Method hookAttachBaseContext(final Method method) {
        final MutableMethodImplementation code = new MutableMethodImplementation(method.getImplementation());
        final int self = code.getRegisterCount() - 2;
        int index = 0;
        final List<? extends Instruction> instructions = code.getInstructions();
        for (int i = 0; i < instructions.size(); i++) {
            final Instruction insn = instructions.get(i);
            final MethodReference ref = DexUtils.getMethodReference(insn);
            if ((insn.getOpcode() == Opcode.INVOKE_SUPER || insn.getOpcode() == Opcode.INVOKE_SUPER_RANGE)
                    && ref != null && ref.getName().equals("attachBaseContext")) {
                index = i + 1;
                break;
            }
        }
        if (supportMultidex) {
            code.addInstruction(index++, new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE, self, 1,
                    method(MULTIDEX, "install", "V", CONTEXT)));
        }
        code.addInstruction(index, new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE, self, 1,
                method(SAFEDK, "onApplicationAttached", "V", CONTEXT)));
        return copy(method, code);
    }

    /**
     * public onCreate()V: the hook, then the superclass's onCreate. v0 is "this".
     */
    private ImmutableMethod createApplicationOnCreate() {
        final CodeBuilder code = new CodeBuilder(candidate);
        invoke(code, Opcode.INVOKE_STATIC, method(SAFEDK, "onApplicationCreated", "V", CONTEXT), 0);
        invokeSuper(code, candidate, "onCreate", "V", Collections.<String>emptyList(), 0);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        return build(candidate, "onCreate", "V", Collections.<String>emptyList(), AccessFlags.PUBLIC.getValue(), 0, code);
    }

    /**
     * protected attachBaseContext(Context)V: the superclass's attachBaseContext, MultiDex, then the
     * hook. v0 is "this", v1 the base context.
     */
    private ImmutableMethod createAttachBaseContext() {
        final CodeBuilder code = new CodeBuilder(candidate);
        invokeSuper(code, candidate, "attachBaseContext", "V", Collections.singletonList(CONTEXT), 0);
        if (supportMultidex) {
            invoke(code, Opcode.INVOKE_STATIC, method(MULTIDEX, "install", "V", CONTEXT), 0);
        }
        invoke(code, Opcode.INVOKE_STATIC, method(SAFEDK, "onApplicationAttached", "V", CONTEXT), 0);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        return build(candidate, "attachBaseContext", "V", Collections.singletonList(CONTEXT),
                AccessFlags.PROTECTED.getValue(), 0, code);
    }

    /**
     * public name(MotionEvent)Z: DetectTouchUtils.touchMethod(sdkName, this, event), then the
     * superclass's method, whose answer is returned. v1 is "this", v2 the event.
     */
    private static ImmutableMethod touchOverride(final ClassDef classDef, final String sdkName, final String name,
                                               final String touchMethod, final String selfType) {
        final List<String> params = Collections.singletonList(MOTION_EVENT);
        final CodeBuilder code = start(classDef, sdkName, name + "(" + MOTION_EVENT + ")Z");
        invoke(code, Opcode.INVOKE_STATIC, method(DETECT_TOUCH, touchMethod, "V", STRING, selfType, MOTION_EVENT), 0, 1, 2);
        invokeSuper(code, classDef, name, "Z", params, 1);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT, 0));
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN, 0));
        return build(classDef, name, "Z", params, AccessFlags.PUBLIC.getValue(), 1, code);
    }

    /**
     * public name(WebView, String)V: CreativeInfoManager.hookMethod(sdkName, view, url), then the
     * superclass's method. v1 is "this", v2 the view, v3 the URL.
     */
    private static ImmutableMethod webViewOverride(final ClassDef classDef, final String sdkName, final String name,
                                                 final String hookMethod) {
        final List<String> params = Arrays.asList(WEB_VIEW, STRING);
        final CodeBuilder code = start(classDef, sdkName, name + "(" + WEB_VIEW + STRING + ")V");
        invoke(code, Opcode.INVOKE_STATIC, method(CREATIVES, hookMethod, "V", STRING, WEB_VIEW, STRING), 0, 2, 3);
        invokeSuper(code, classDef, name, "V", params, 1);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        return build(classDef, name, "V", params, AccessFlags.PUBLIC.getValue(), 1, code);
    }

    /**
     * public shouldInterceptRequest(WebView, request)WebResourceResponse: the superclass's response
     * in v1, then v1 = CreativeInfoManager.hookMethod(sdkName, view, request, v1), returned. v2 is
     * "this", v3 the view, v4 the request.
     */
    private static ImmutableMethod interceptOverride(final ClassDef classDef, final String sdkName, final String requestType,
                                                   final String hookMethod) {
        final String name = "shouldInterceptRequest";
        final List<String> params = Arrays.asList(WEB_VIEW, requestType);
        final CodeBuilder code = start(classDef, sdkName, name + "(" + WEB_VIEW + requestType + ")" + WEB_RESPONSE);
        invokeSuper(code, classDef, name, WEB_RESPONSE, params, 2);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
        invoke(code, Opcode.INVOKE_STATIC, method(CREATIVES, hookMethod, WEB_RESPONSE, STRING, WEB_VIEW, requestType, WEB_RESPONSE),
                0, 3, 4, 1);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 1));
        return build(classDef, name, WEB_RESPONSE, params, AccessFlags.PUBLIC.getValue(), 2, code);
    }

    /**
     * public safedk_callback(params): hook(sdkName, params...), then this.callback(params), whose
     * result is returned. v1 is "this", the parameters follow.
     */
    private static ImmutableMethod listenerHelper(final ClassDef classDef, final String sdkName, final String callback,
                                                final String returnType, final List<String> params, final ImmutableMethodReference hook) {
        final String name = HELPER_PREFIX + callback;
        final CodeBuilder code = start(classDef, sdkName, name + "(" + String.join("", params) + ")" + returnType);
        final int[] hookArgs = new int[params.size() + 1];
        for (int i = 1; i < hookArgs.length; i++) {
            hookArgs[i] = 1 + i;
        }
        invoke(code, Opcode.INVOKE_STATIC, hook, hookArgs);
        final ImmutableMethodReference target = new ImmutableMethodReference(classDef.getType(), callback, params, returnType);
        final Opcode opcode = AccessFlags.INTERFACE.isSet(classDef.getAccessFlags())
                ? Opcode.INVOKE_INTERFACE_RANGE : Opcode.INVOKE_VIRTUAL_RANGE;
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(opcode, 1, 1 + slots(params), target));
        if (returnType.equals("V")) {
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        } else {
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT, 0));
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN, 0));
        }
        return build(classDef, name, returnType, params, AccessFlags.PUBLIC.getValue(), 1, code);
    }

    /**
     * public name()type: returns the given field of "this", else the result of name() on the
     * class's MaxAdViewImpl field (null while that is null), else null. v0 is the result, v1 "this".
     */
    private static ImmutableMethod accessor(final ClassDef classDef, final String name, final String type, final Field own) {
        final CodeBuilder code = new CodeBuilder(classDef);
        final Field impl = classDef.getType().equals(MAX_AD_VIEW_IMPL) ? null : findField(classDef, MAX_AD_VIEW_IMPL, null);
        if (own != null) {
            code.addInstruction(new ImmutableInstruction22c(Opcode.IGET_OBJECT, 0, 1, fieldRef(own)));
        } else if (impl != null) {
            code.addInstruction(new ImmutableInstruction22c(Opcode.IGET_OBJECT, 0, 1, fieldRef(impl)));
            final Instruction call = ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 1, 0, 0, 0, 0, 0,
                    new ImmutableMethodReference(MAX_AD_VIEW_IMPL, name, Collections.<String>emptyList(), type));
            final Instruction move = ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 0);
            // A null MaxAdViewImpl skips to the return, which then returns that null.
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21t(Opcode.IF_EQZ, 0,
                    2 + call.getCodeUnits() + move.getCodeUnits()));
            code.addInstruction(call);
            code.addInstruction(move);
        } else {
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
        }
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
        return build(classDef, name, type, Collections.<String>emptyList(), AccessFlags.PUBLIC.getValue(), 1, code);
    }

    /**
     * The first instance field of the given type whose name is the given one (any letter case),
     * or, with a null name, the first of that type at all.
     */
    private static Field findField(final ClassDef classDef, final String type, final String name) {
        for (final Field field : classDef.getInstanceFields()) {
            if (field.getType().equals(type) && (name == null || field.getName().equalsIgnoreCase(name))) {
                return field;
            }
        }
        return null;
    }

    /**
     * Whether the class is a ViewGroup, that is whether its superclass is one.
     */
    private static boolean isViewGroup(final ClassDef classDef) {
        return classDef.getSuperclass() != null && BaseTransformer.isSubclassOf(classDef.getSuperclass(), "android/view/ViewGroup");
    }

    /**
     * Starts the code of an added method: the execution log line, then the SDK label in v0.
     */
    private static CodeBuilder start(final ClassDef classDef, final String sdkName, final String method) {
        final CodeBuilder code = new CodeBuilder(classDef);
        code.logDebugWithSuffix(sdkName, "Execution> " + classDef.getType() + "->" + method);
        code.emitConstString(0, sdkName);
        return code;
    }

    /**
     * Invokes with up to five registers (invoke-kind {regs}, method).
     */
    private static void invoke(final CodeBuilder code, final Opcode opcode, final ImmutableMethodReference method, final int... regs) {
        final int[] r = Arrays.copyOf(regs, 5);
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(opcode, regs.length, r[0], r[1], r[2], r[3], r[4], method));
    }

    /**
     * invoke-super/range of the superclass's method, with "this" in the given register and the
     * parameters after it.
     */
    private static void invokeSuper(final CodeBuilder code, final ClassDef classDef, final String name,
                                    final String returnType, final List<String> params, final int self) {
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_SUPER_RANGE, self, 1 + slots(params),
                new ImmutableMethodReference(classDef.getSuperclass(), name, params, returnType)));
    }

    private static ImmutableMethodReference method(final String owner, final String name, final String returnType, final String... params) {
        return new ImmutableMethodReference(owner, name, Arrays.asList(params), returnType);
    }

    private static ImmutableFieldReference fieldRef(final Field field) {
        return new ImmutableFieldReference(field.getDefiningClass(), field.getName(), field.getType());
    }

    /**
     * The method with the built code: the scratch registers, plus "this" and the parameters.
     */
    private static ImmutableMethod build(final ClassDef classDef, final String name, final String returnType,
                                       final List<String> params, final int flags, final int scratch,
                                       final CodeBuilder code) {
        final int registers = scratch + 1 + slots(params);
        return new ImmutableMethod(classDef.getType(), name, parameters(params), returnType, flags,
                Collections.<Annotation>emptySet(), null, new ImmutableMethodImplementation(registers, code.getInstructions(), null, null));
    }

    /**
     * The method with new code, everything else kept.
     */
    private static Method copy(final Method method, final MutableMethodImplementation code) {
        return new ImmutableMethod(method.getDefiningClass(), method.getName(), method.getParameters(),
                method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), null, code);
    }

    private static List<ImmutableMethodParameter> parameters(final List<String> types) {
        final List<ImmutableMethodParameter> params = new ArrayList<ImmutableMethodParameter>();
        for (final String type : types) {
            params.add(new ImmutableMethodParameter(type, null, null));
        }
        return params;
    }

    /** Registers the parameters take; long and double take two. */
    private static int slots(final List<String> types) {
        return MethodUtil.getParameterRegisterCount(types, true);
    }
}
