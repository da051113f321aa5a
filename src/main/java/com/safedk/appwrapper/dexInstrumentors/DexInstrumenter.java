/*
 * Rewrites an app's dex files by weaving hook code into classes that belong to known SDKs, then
 * writes the result back as classes.dex, classes2.dex and so on. instrumentDexFiles loads every
 * non-empty path and takes the output API level from the first path containing "classes". It
 * passes the loaded files to createCorrespondingClassDefs, which sends each class to replacement,
 * special-case rewriting or instrumentClass and gathers the results in a DexFileBuilder.
 * instrumentClass fills the per-class flag fields; weaveMethod copies them into a RewriteContext
 * for each method, and addInjectedMethods reads them to add callbacks. Because these fields and
 * weavedMethods are shared instance state, the three must run in that order for one class at a
 * time.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.BuilderTryBlock;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.LifecycleHooks;
import belnodor.analysis.MethodDescriptor;
import belnodor.analysis.PackageTrie;
import belnodor.analysis.ReplacementUtils;
import belnodor.analysis.SdkInfo;
import belnodor.analysis.ValueEntry;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import belnodor.component.AbstractHookInstrumenter;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.iface.instruction.Instruction;
import belnodor.manifest.ManifestProcessor;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import belnodor.adclick.InstructionRewriter;
import belnodor.dispatch.DexUtils;

public final class DexInstrumenter {

    /**
     * Slash-form type names checked against the ClassRegistry before weaving starts. A missing one
     * is logged as an exception, but the run still continues.
     */
    private static final String[] requiredClasses = new String[]{
            "com/applovin/mediation/ads/MaxAdView",
            "com/applovin/mediation/MaxAdFormat"};

    /**
     * Assigned at the start of createCorrespondingClassDefs. instrumentClass and
     * addInjectedMethods record into it, so it is only usable once that method has begun.
     */
    private WeavingReport tracker;
    /**
     * Method list of the class being rebuilt, recreated in instrumentClass for each class.
     * weaveMethod appends replacement and hook methods to it, the method loop appends the woven
     * copies, and addInjectedMethods appends added callbacks.
     */
    private List weavedMethods;

    /**
     * SDK name returned by findSdk for the current class; empty when the class belongs to no SDK.
     * weaveMethod and addInjectedMethods test it to skip injection.
     */
    private String className = "";
    private SdkInfo classInfo = null;
    private String superName = null;
    private boolean supportMultidex;
    private String multidexKeepPath;
    private boolean minimalMainDex;

    /**
     * Per-class kind flags. instrumentClass resets them for every class outside com/safedk and
     * then fills them; RewriteContext and addInjectedMethods read them.
     */
    private boolean isActivity;
    private boolean isBundleHook;
    private boolean isService;
    private boolean isJobService;
    private boolean isBroadcastReceiver;
    private boolean isContentProvider;
    private boolean isHookable;
    private boolean isView;
    private boolean isWebView;
    private boolean isWebViewClient;
    private boolean isEnum;
    private boolean isContextHook;
    private boolean isThrowable;
    private boolean isPublicSdkClass;
    private boolean needsWrapper;
    /**
     * Set in createCorrespondingClassDefs just before instrumentClass. weaveMethod and
     * addInjectedMethods use it as the class whose code is being generated.
     */
    private ClassDef currentCandidate = null;
    private Method currentMethod = null;
    private boolean skipWrapping;
    private boolean offlineMode;
    private boolean isLifecycleCallbacks;
    private boolean isCompletionListener;
    private boolean isClickListener;
    private boolean isTouchListener;
    private boolean isAmazonHook;
    /**
     * Stays -1 until a loaded path contains "classes"; after that it holds that file's opcode API
     * level. createCorrespondingClassDefs uses it only when it is greater than 0.
     */
    private int outputDexIndex = -1;

    public DexInstrumenter(boolean supportMultidex, String multidexKeepPath, boolean minimalMainDex,
                           boolean isIlog, boolean skipWrapping, boolean offlineMode) {
        this.supportMultidex = supportMultidex;
        // A null path becomes "", so the isEmpty checks in createCorrespondingClassDefs need no
        // null test.
        this.multidexKeepPath = multidexKeepPath != null ? multidexKeepPath : "";
        this.minimalMainDex = minimalMainDex;
        this.skipWrapping = skipWrapping;
        this.offlineMode = offlineMode;
        // isIlog switches the shared weaving report on or off for the whole run.
        WeavingReport.getInstance().setEnabled(isIlog);
    }

    /**
     * Loads, weaves and rewrites all given dex files. Example: paths ["", "/x/classes.dex",
     * "/x/classes2.dex"] skip the empty entry, take the output API from classes.dex and treat
     * classes2.dex as the last file. An IOException from loading or writing is logged, and the
     * rest of the run stops.
     */
    public final void instrumentDexFiles(List paths) {
        try {
            List<DexFile> dexFiles = new ArrayList<>();

            for (String path : (List<String>) paths) {
                if (!path.isEmpty()) {
                    DexFile dexFile = DexFileFactory.loadDexFile(path, null);
                    AppInstrumenter.getLogger().debug("DexLibApi: " + dexFile.getOpcodes().api + ", Dex file path: " + path);

                    // Add this file to our collected files
                    dexFiles.add(dexFile);

                    // Only the first matching path sets the level, because the index is no longer
                    // negative after that.
                    if ((outputDexIndex < 0)
                            && path.contains("classes")) {
                        outputDexIndex = dexFile.getOpcodes().api;
                        AppInstrumenter.getLogger().debug("Set DexLibApi for output: " + outputDexIndex + " based on: " + path);
                    }
                }
            }

            // Get the last dex file
            DexFile lastDex = dexFiles.get(dexFiles.size() - 1);
            // The last loaded file is the one ReplacementUtils works against. It is also the only
            // file whose copies of the two specially named classes are kept in
            // createCorrespondingClassDefs.
            ReplacementUtils.getInstance().setDexFile(lastDex);

            long start = System.currentTimeMillis();
            // Hooks must be resolved before any class is built, since instrumentClass queries
            // LifecycleHooks for context and bundle hook owners.
            LifecycleHooks.getInstance().resolveHooks();
            AppInstrumenter.getLogger().debug("calcInstrumentationClasses took " + (System.currentTimeMillis() - start) + " ms\n");

            // Create corresponding class definitions
            List<DexFile> classDefMap = createCorrespondingClassDefs(dexFiles, lastDex);

            // Remove existing dex files from the output directory
            AppInstrumenter.clearDirectory(AppWrapper.getOutputDirectory(), "classes[0-9]*.dex");

            // Dex files go to the dex output directory when one is set; otherwise they go to the
            // general output directory.
            String outputDir = AppWrapper.getDexOutputDirectory();
            if (outputDir == null) {
                outputDir = AppWrapper.getOutputDirectory();
            }

            // The builder's dex files are numbered from 1. i=1 gives classes.dex, i=2 gives
            // classes2.dex, and so on, following the multidex naming pattern.
            int i = 1;
            for (DexFile df : classDefMap) {
                String fileName = (i == 1) ? "classes.dex" : "classes" + i + ".dex";
                String outputPath = outputDir + File.separator + fileName;
                DexFileFactory.writeDexFile(outputPath, df);
                i++;
            }
        } catch (IOException ex) {
            AppInstrumenter.logException(ex);
        }
    }

    /**
     * Sends each class of each dex file to one handling path and collects the output in a
     * DexFileBuilder. Classes of the first dex go to the main dex unless a keep list is set.
     * Replacement targets are held back and rewritten together at the end, with resolved
     * dependencies moved out of that batch. Exceptions inside the loop are logged, and the builder
     * is still built from what was added up to that point.
     */
    private List createCorrespondingClassDefs(List<DexFile> dexFiles, DexFile lastDex) {
        DexFileBuilder builder = new DexFileBuilder(this.supportMultidex, this.multidexKeepPath, this.minimalMainDex);
        Set<ClassDef> notInstrumented = new HashSet<>();

        tracker = WeavingReport.getInstance();
        ClassRegistry registry = ClassRegistry.getInstance();

        for (String name : requiredClasses) {
            if (registry.findClass(name) == null) {
                AppInstrumenter.logException(new Exception("Could not find mandatory file: " + DexUtils.toClassName(name)));
            }
        }

        // Instrument classes from all dex files
        try {
            tracker.open();
            int index = 0;

            for (DexFile dexFile : dexFiles) {
                // Process classes in this dex file
                for (ClassDef c : dexFile.getClasses()) {
                    // Copies of these two types in any file other than the last are dropped, so
                    // only one definition of each reaches the builder.
                    if (c.getType().equals("Lcom/safedk/android/SafeDK;") && !dexFile.equals(lastDex)) {
                        continue;
                    }
                    if (c.getType().equals("Lcom/applovin/quality/AppLovinQualityService;") && !dexFile.equals(lastDex)) {
                        continue;
                    }

                    // Replacement targets are recorded in notInstrumented. Those without a hook
                    // are also rewritten and added here on their own; all of them that are not
                    // dependencies are rewritten again as one set later.
                    if (ReplacementUtils.isReplacementTarget(c) && !isExcludedClass(c)) {
                        // If the class is a target for replacement, do not instrument it.
                        notInstrumented.add(c);

                        // Classes without a hook are rewritten and added directly.
                        if (!ReplacementUtils.hasHook(c)) {
                            builder.addClass(ClassSetRewriter.rewriteClass(c));
                        }
                    } else if (c.getType().equals("Lcom/safedk/android/utils/SdksMapping;")) {
                        ClassNameMapper.getInstance().load();
                        builder.addClass(new ClassRewriter(c).rewrite());
                    } else if (SpecialCaseHooks.isSdkClass(c)) {
                        builder.addClass(SpecialCaseHooks.sdkClassFor(c));
                    } else if (SpecialCaseHooks.isAdClass(c)) {
                        builder.addClass(SpecialCaseHooks.adClassFor(c));
                    } else if (c.getType().equals("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;")) {
                        builder.addClass(new ClassDefWrapper(c).rewrite());
                    } else if (!ReplacementUtils.isSkipped(c) && !c.getType().equals("Lcom/safedk/android/utils/SdksConstants;") && !SpecialCaseHooks.isUtilClass(c) && !isExcludedClass(c)) {
                        boolean skip = false;

                        // Skip classes whose dependency class cannot be found
                        String dependencyName = ReplacementUtils.getDependencyName(c);
                        if (dependencyName != null) {
                            if (ClassRegistry.getInstance().findClass(DexUtils.toSlashedName(dependencyName)) == null) {
                                AppInstrumenter.getLogger().debug("Dependency class was not found: " + dependencyName);
                                skip = true;
                            }
                        }

                        if (!skip && !ReplacementUtils.isExcluded(c)) {
                            currentCandidate = c;
                            ClassDef cd = instrumentClass(c);

                            // All additions for first dex should stay in first dex, unless there is a multidex keep list.
                            if (index != 0 || !this.multidexKeepPath.isEmpty()) {
                                builder.addExtraClass(cd);
                            } else {
                                builder.addClass(cd);
                            }
                        }
                    }
                }
                index++;
            }

            long start = System.currentTimeMillis();
            // Dependencies are removed from notInstrumented so that each is added once, as an
            // extra class, and not also inside the ClassSetRewriter batch.
            Set dependencies = ReplacementUtils.getInstance().resolveDependencies();
            notInstrumented.removeAll(dependencies);
            builder.addExtraClasses(dependencies);

            builder.addClass(new ClassSetRewriter(notInstrumented).rewrite());

            AppInstrumenter.getLogger().debug("createCorrespondingClassDefs took " + (System.currentTimeMillis() - start) + "ms\n");

            // The registry's default class is added last, after all woven and replaced classes.
            builder.addClass(DexInstrumentorRegistry.getInstance().getDefaultClass());

            tracker.close();
        } catch (Exception ex) {
            AppInstrumenter.getLogger().exception(ex);
        }
        // The API level found while loading wins when it is positive; otherwise the DexUtils
        // default is used.
        if (outputDexIndex > 0) {
            return builder.buildForDex(outputDexIndex);
        }
        return builder.buildForDex(DexUtils.getDefaultDexIndex());
    }


    // ************************************************
    // Private Methods
    // ************************************************

    private ClassDef instrumentClass(ClassDef candidate) {
        // Weaves one class. It resets and computes the kind flags, records them, optionally adds
        // context lifecycle methods, then weaves every method body and appends injected methods.
        // It returns a new ImmutableClassDef that keeps the original fields and annotations.
        ClassDef ret = candidate;

        // This one type is transformed as a whole by ClassTransformer, using the wrapping and
        // offline options from the constructor.
        if (candidate.getType().equals("Lcom/safedk/android/SafeDK;")) {
            ClassTransformer planner = new ClassTransformer(candidate);
            return planner.transform(skipWrapping, offlineMode);
        }

        // Other com/safedk types are returned unchanged before any flag reset, so their methods
        // are never woven.
        if (candidate.getType().startsWith("Lcom/safedk/")) {
            return candidate;
        }

        String name = DexUtils.toInternalName(candidate.getType());
        // Every flag is cleared first, because the fields still hold the previous class's values.
        superName = null;
        className = "";
        classInfo = null;
        isJobService = false;
        isContentProvider = false;
        isAmazonHook = false;
        isTouchListener = false;
        isClickListener = false;
        isCompletionListener = false;
        isLifecycleCallbacks = false;
        needsWrapper = false;
        isHookable = false;
        isPublicSdkClass = false;
        isThrowable = false;
        isContextHook = false;
        isEnum = false;
        isWebViewClient = false;
        isWebView = false;
        isView = false;
        isBroadcastReceiver = false;
        isService = false;
        isBundleHook = false;
        isActivity = false;

        // Context and bundle hook membership is computed for every class, whether or not it
        // belongs to an SDK.
        isContextHook = LifecycleHooks.getInstance().isContextHookClass(name);
        isBundleHook = LifecycleHooks.getInstance().isBundleHookClass(name);

        // A non-empty result means the class belongs to an SDK. The kind flags below are only
        // computed in that case; otherwise they stay false.
        className = ClassNameMapper.getInstance().findSdk(name, false);
        if (!className.isEmpty()) {
            classInfo = ClassNameMapper.getInstance().getSdkInfo(className);
            ClassRegistry registry = ClassRegistry.getInstance();

            isActivity = registry.isActivity(name);
            isService = registry.isService(name);
            isJobService = registry.isJobService(name);
            isBroadcastReceiver = registry.isBroadcastReceiver(name);
            isContentProvider = registry.isContentProvider(name);
            ClassNameMapper.getInstance().getSdkInfo(className);
            ClassInfo info = ClassRegistry.getInstance().findClass(name);

            isEnum = (info != null && info.isEnum());
            // The assignment sits inside the condition, so isWebView is queried only for views and
            // otherwise keeps its cleared false value.
            if (isView = registry.isView(name)) {
                isWebView = registry.isWebView(name);
            }
            isWebViewClient = registry.isWebViewClient(name);
            isThrowable = DexUtils.isSubclassOf(name, Throwable.class);
            isPublicSdkClass = classInfo.isPublic(name);

            isHookable = registry.isFragment(name) || registry.isApplication(name);
            // For classes that are not mediation adapters, the superclass chain is walked through
            // the registry. Example: C extends B extends the main activity; the walk moves from C
            // to B, B's superName matches, and needsWrapper becomes true. The walk ends when
            // findClass returns null. Mediation adapters always need a wrapper.
            if (!registry.isMediationAdapter(name)) {
                // Look for the main activity among the class's ancestors
                String mainActivity = ManifestProcessor.getMainActivityName();
                boolean activityFound = false;

                ClassInfo cd = registry.findClass(name);
                while (cd != null) {
                    if (cd.getSuperName().equals(mainActivity)) {
                        activityFound = true;
                        break;
                    }
                    cd = registry.findClass(cd.getSuperName());
                }
                needsWrapper = activityFound;
            } else {
                needsWrapper = true;
            }

            isLifecycleCallbacks = registry.isActivityLifecycleCallbacks(name);
            isCompletionListener = registry.isMediaCompletionListener(name);
            isClickListener = registry.isClickListener(name);
            isTouchListener = registry.isTouchListener(name);

            ClassInfo found = ClassRegistry.getInstance().findClass(name);
            superName = found != null ? found.getSuperName() : null;
            isAmazonHook = ClassRegistry.isAmazonHookCandidate(name);

            // Only wrapped classes of this one SDK name are added to the PackageTrie, which
            // isExcludedClass consults later.
            if (needsWrapper && className.equals("com.google.ads")) {
                PackageTrie.getInstance().insert(name);
            }
        } else {
            // Classes outside any SDK go into the trie as mediation paths, so later
            // isExcludedClass checks depend on the order in which classes are processed.
            PackageTrie.getInstance().insertMediationPath(name);
        }
        tracker.recordClass(name, superName, className, isActivity, isBundleHook, isService, isBroadcastReceiver, isView, isWebView,
                isWebViewClient, isContextHook, isContentProvider, isHookable, isLifecycleCallbacks, isCompletionListener, isClickListener, isTouchListener, isAmazonHook);

        // For context hook classes, the factory returns a class that includes onCreate and/or
        // attachBaseContext, depending on which owner this class matches. The loop below then
        // weaves that returned class instead of the candidate.
        if (isContextHook) {
            Set<String> methodNames = new HashSet<>();
            String internalName = DexUtils.toInternalName(name);

            if (internalName.equals(LifecycleHooks.getInstance().getOnCreateOwner())) {
                methodNames.add("onCreate");
            }
            if (internalName.equals(LifecycleHooks.getInstance().getAttachOwner())) {
                methodNames.add("attachBaseContext");
            }
            HookMethodFactory factory = new HookMethodFactory(candidate, supportMultidex);

            ret = factory.withContextMethods(methodNames);
        }

        // A fresh list for each class, so methods from the previous class never carry over.
        weavedMethods = new ArrayList<>();

        for (Method method : ret.getMethods()) {
            currentMethod = method;
            MethodTrace.traceMethod(method);

            // Methods with no implementation, such as abstract or native ones, are copied with
            // null code and are not woven.
            MethodImplementation code = method.getImplementation() != null ? weaveMethod(method.getImplementation()) : null;

            weavedMethods.add(new ImmutableMethod(method.getDefiningClass(), method.getName(), method.getParameters(),
                    method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), null,
                    code));
        }
        // Injected methods are added after all woven methods, so the checks in addInjectedMethods
        // and the return-type scan see the full list.
        addInjectedMethods(name, weavedMethods);

        ClassDef def = new ImmutableClassDef(ret.getType(), ret.getAccessFlags(), ret.getSuperclass(),
                ret.getInterfaces(), ret.getSourceFile(), ret.getAnnotations(), ret.getFields(), weavedMethods);

        return def;
    }

    private MethodImplementation weaveMethod(MethodImplementation original) {
        // Weaves one method body. It walks the original instructions while editing a mutable copy.
        // index tracks the position in that copy, which runs ahead of the original position
        // whenever instructions are inserted. A hook instrumenter may then wrap the result, and
        // try blocks that end up covering nothing are removed.
        MethodTrace.trace("Original method:", currentMethod, original);

        MutableMethodImplementation instructions = new MutableMethodImplementation(original);
        // Once an injectable NEW_INSTANCE is seen, it and every later instruction are pushed with
        // their index, and the whole stack is handed to rewriteInvoke. Nothing is popped here.
        Stack valueStack = new Stack();
        int index = 0;
        // Owner type reported by the last rewriter. Because it is cleared on every following
        // instruction, it applies only to the instruction right after a rewrite.
        String aliasName = null;

        // A snapshot of the class flags as they stand now, taken once per method and shared by
        // every rewriter and the hook instrumenter.
        RewriteContext context = new RewriteContext(currentCandidate, superName, currentMethod,
                instructions, className, classInfo, isActivity, isService, isJobService,
                isBroadcastReceiver, isContentProvider, isHookable, isEnum, isView,
                isWebView, isWebViewClient, isThrowable, isPublicSdkClass, needsWrapper,
                isLifecycleCallbacks, isCompletionListener, isClickListener, isTouchListener, isAmazonHook);

        // Visit each instruction of the method
        for (Instruction insn : original.getInstructions()) {
            // Cast the result of a rewritten call to the type reported by the rewriter
            if ((aliasName != null)
                    && (insn.getOpcode() == Opcode.MOVE_RESULT_OBJECT)) {
                int register = ((OneRegisterInstruction) insn).getRegisterA();

                instructions.addInstruction(index + 1, new BuilderInstruction21c(Opcode.CHECK_CAST, register, new ImmutableTypeReference(aliasName)));
                ++index;
            }

            String signature = DexUtils.getMethodSignature(insn);
            String fqName = InstructionRewriter.resolveName(currentCandidate.getType(), signature);
            // Injection is only possible for SDK classes; for all other classes inject is false,
            // and no NEW_INSTANCE tracking starts.
            boolean inject = !className.isEmpty() && ReplacementUtils.getInstance().isInjectable(context, signature);
            InstructionRewriter rewriter;

            // An injectable NEW_INSTANCE only starts tracking; no rewriter is created for it.
            if ((insn.getOpcode() == Opcode.NEW_INSTANCE) && inject) {
                aliasName = null;
                valueStack.push(new ValueEntry(index, insn));
            } else {
                aliasName = null;

                // Tracking is active only after a NEW_INSTANCE has been pushed, so the empty check
                // keeps unrelated instructions out of the stack.
                if (!valueStack.isEmpty()) {
                    valueStack.push(new ValueEntry(index, insn));
                }

                // A null result means this instruction is not rewritten; index then only advances
                // by one.
                rewriter = InstructionRewriter.create(context, insn);
                if (rewriter != null) {
                    String alias = rewriter.resolveAlias(instructions, index);
                    Method method = rewriter.createReplacementMethod(insn, fqName, alias);
                    if (method != null) {
                        weavedMethods.add(method);
                    }

                    // rewriteInvoke returns the index of the last instruction it handled in the
                    // mutable copy, so the ++ below moves to the next original instruction.
                    index = rewriter.rewriteInvoke(instructions, index, insn, method, fqName, valueStack);
                    aliasName = rewriter.getOwnerName();
                }
            }
            ++index;
        }

        // Check for hooks that need instrumentation
        MethodImplementation out = instructions;

        // Hook instrumentation applies only to SDK classes. It may contribute an extra method
        // definition and replace the implementation that is returned.
        if (!className.isEmpty()) {
            AbstractHookInstrumenter e = AbstractHookInstrumenter.createFor(context);

            if (e != null) {
                Method defMethod = e.buildMethodDef(instructions);
                if (defMethod != null) {
                    weavedMethods.add(defMethod);
                }
                out = e.buildExecution();
            }
        }

        boolean removeException = false;
        List<BuilderTryBlock> entries = new ArrayList<>();

        // Try blocks that no longer cover any code are dropped. The code attribute is rebuilt only
        // when at least one was dropped; otherwise out is returned as built.
        for (BuilderTryBlock entry : instructions.getTryBlocks()) {
            if (entry.getCodeUnitCount() != 0) {
                entries.add(entry);
            } else {
                removeException = true;
            }
        }
        if (removeException) {
            out = new ImmutableMethodImplementation(out.getRegisterCount(), out.getInstructions(), entries, out.getDebugItems());
        }

        MethodTrace.trace("Weaved method:", currentMethod, out);
        return out;
    }

    private static boolean isExcludedClass(ClassDef c) {
        // A null name means the class is never excluded. Otherwise the class is excluded unless
        // its name is an SDK package or has a child in the PackageTrie, which instrumentClass
        // fills as classes are processed.
        String name = ReplacementUtils.getName(c);

        if (name == null) {
            return false;
        }
        return !(ClassNameMapper.getInstance().isSdkPackage(name)
                || PackageTrie.getInstance().hasChild(name));
    }

    private void addInjectedMethods(String name, List weavedMethods) {
        // The SDK lookup is repeated. Nothing is added for classes with a null or empty SDK name.
        // Each branch adds a callback only when neither hasMethod nor declaresPublicMethod reports
        // it, except for the completion, click and touch branches.
        String replName = ClassNameMapper.getInstance().findSdk(name, false);

        if (replName != null && replName.length() > 0) {
            ClassInfo cd = ClassRegistry.getInstance().findClass(name);

            // The kinds form an else-if chain, so only the first matching kind gets callbacks. For
            // example, a view that is also a click listener gets only the view methods.
            if (isView) {
                if (!cd.hasMethod("onMeasure") &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "onMeasure")) {
                    ImmutableMethod def = HookMethodFactory.createOnMeasure(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }

                // Touch dispatch for views is added only for SDK names with this prefix.
                if (className.startsWith("com.mintegral")) {
                    if (className != null && !className.isEmpty()
                            && !cd.hasMethod("dispatchTouchEvent") &&
                            !ClassRegistry.getInstance().declaresPublicMethod(cd, "dispatchTouchEvent")) {
                        Method def = HookMethodFactory.createDispatchTouchEvent(currentCandidate, className);
                        weavedMethods.add(def);
                        tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                    }
                }

                if (isWebView) {
                    if (className != null && !className.isEmpty()
                            && !cd.hasMethod("onTouchEvent") &&
                            !ClassRegistry.getInstance().declaresPublicMethod(cd, "onTouchEvent")) {
                        Method def = HookMethodFactory.createOnTouchEvent(currentCandidate, className);
                        weavedMethods.add(def);
                        tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                    }
                }
            } else if (isActivity && (className != null && !className.isEmpty())) {
                if (!cd.hasMethod("dispatchTouchEvent") &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "dispatchTouchEvent")) {
                    // An activity without its own touch dispatch gets a method built by
                    // createAdLoadOnLoaded with the "activityOnTouch" tag.
                    Method def = HookMethodFactory.createAdLoadOnLoaded(currentCandidate, className, "activityOnTouch");
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            } else if (isWebViewClient && (className != null && !className.isEmpty())) {
                // Add the WebViewClient callbacks the class does not declare
                if (!cd.hasMethod("onLoadResource") &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "onLoadResource")) {
                    Method def = HookMethodFactory.createOnLoadResource(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
                // The two shouldInterceptRequest overloads are looked up by their exact parameter
                // lists, so each one is added independently when it is absent.
                if (cd.findMethod("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)") == null) {
                    Method def = HookMethodFactory.createShouldInterceptUrlRequest(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
                if (cd.findMethod("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)") == null) {
                    Method def = HookMethodFactory.createShouldInterceptResourceRequest(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
                if (cd.findMethod("onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)") == null &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "onPageFinished")) {
                    Method def = HookMethodFactory.createOnPageFinished(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            } else if (isCompletionListener && (className != null && !className.isEmpty())) {
                // Here the condition is reversed: the hook method is created only when the class
                // already has onCompletion. The click and touch branches below work the same way.
                if (cd.hasMethod("onCompletion")) {
                    Method def = HookMethodFactory.createOnCompletion(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            } else if (isClickListener) {
                if (className != null && !className.isEmpty() && cd.hasMethod("onClick")) {
                    Method def = HookMethodFactory.createOnClick(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            } else if (isTouchListener) {
                if (className != null && !className.isEmpty() && cd.hasMethod("onTouch")) {
                    Method def = HookMethodFactory.createOnTouch(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            } else if (isAmazonHook) {
                // Added only for SDK names with this prefix; other hook candidates get nothing.
                if (className != null && !className.isEmpty() && className.startsWith("com.amazon")) {
                    Method def = HookMethodFactory.createAmazonTouch(currentCandidate, className);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            }

            // These two types get getter methods when they are absent. This runs regardless of
            // which kind branch matched above.
            if (name.equals("com/applovin/mediation/ads/MaxAdView")) {
                if (!cd.hasMethod("getAdUnitId") &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "getAdUnitId")) {
                    Method def = HookMethodFactory.createGetAdUnitId(currentCandidate);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
                if (!cd.hasMethod("getAdFormat") &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "getAdFormat")) {
                    Method def = HookMethodFactory.createGetAdFormat(currentCandidate);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            } else if (name.equals("com/applovin/impl/mediation/ads/MaxAdViewImpl")) {
                if (!cd.hasMethod("getAdFormat") &&
                        !ClassRegistry.getInstance().declaresPublicMethod(cd, "getAdFormat")) {
                    Method def = HookMethodFactory.createGetAdFormat(currentCandidate);
                    weavedMethods.add(def);
                    tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.EXECUTION, "Added method");
                }
            }

            // The descriptor is looked up by the dotted class name. The first method in the list
            // whose return type equals desc.descriptor decides whether the added signature method
            // is static.
            MethodDescriptor desc = ReplacementUtils.getInstance().getMethodDescriptor(DexUtils.toClassName(name));
            if (desc != null) {
                for (Object o : weavedMethods) {
                    Method def = (Method) o;

                    if (def.getReturnType().equals(desc.descriptor)) {
                        desc.isStatic = AccessFlags.STATIC.isSet(def.getAccessFlags());
                        def = HookMethodFactory.createSignatureMethod(currentCandidate, desc);
                        weavedMethods.add(def);
                        tracker.recordWeavingDetails(currentCandidate.getType(), def, className, WeavingType.METHOD, "Added method");
                        // Returning right after the add ends the for-each before it would advance
                        // over the changed list, and it limits each class to one signature method.
                        return;
                    }
                }
            }
        }
    }

}
