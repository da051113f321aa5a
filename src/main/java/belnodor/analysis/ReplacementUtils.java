package belnodor.analysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.TypeReference;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.BootClassPath;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import belnodor.dispatch.DexUtils;

/**
 * Replacement code of the SDK runtime
 * Singleton
 *
 * The data comes from the SDK runtime dex, the last input dex, handed over by setDexFile. Its
 * classes under com/safedk/android/internal/special/ are the replacement classes. A public static
 * method of such a class whose first parameter is a class type is a hook for the method of that
 * class (the owner) with the same name, the remaining parameters and the same return type:
 * "static R name(Owner self, A a)" stands for "Owner->name(A)R". A hook named init returning a
 * class type stands for a constructor of that class: "static Owner init(A a)" for
 * "Owner-><init>(A)V", and "static Owner init(C caller, A a)" takes the caller's first register as
 * well (a flagged target). The targets of a replacement class that serves an SDK (see getName) are
 * named for that SDK. A replacement class that declares a static SDK_PACKAGE_NAME field is copied
 * per SDK, so calls to it take the SDK name as suffix. Whether an SDK or class is present comes
 * from the SDK list (ClassNameMapper) and the class registry.
 */
public final class ReplacementUtils {

    private static final String SPECIAL_PACKAGE = "Lcom/safedk/android/internal/special/";
    private static final String SDK_FIELD = "SDK_PACKAGE_NAME";
    private static final String JS_INTERFACE = "Landroid/webkit/JavascriptInterface;";

    private static ReplacementUtils instance = null;

    /**
     * The SDK runtime dex; null until setDexFile, and every lookup below then finds nothing
     */
    private DexFile dexFile = null;
    /**
     * Classes of the runtime dex by type
     */
    private Map<String, ClassDef> classes = new HashMap<String, ClassDef>();
    /**
     * Hooks by owner type, in dex order
     */
    private Map<String, List<Method>> hooks = new LinkedHashMap<String, List<Method>>();
    /**
     * Targets by called method (key), built on first request; an empty list for none
     */
    private Map<String, List<InstrumentationTarget>> targets = new HashMap<String, List<InstrumentationTarget>>();
    /**
     * Replacement classes (types) that rewritten code calls or reads
     */
    private Set<String> usedClasses = new LinkedHashSet<String>();

    /**
     * Private constructor - singleton
     */
    private ReplacementUtils() {
    }

    /**
     * Get singleton instance
     * @return Singleton instance
     */
    public static ReplacementUtils getInstance() {
        if (instance == null) {
            instance = new ReplacementUtils();
        }
        return instance;
    }

    /**
     * Reset singleton instance
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Set the SDK runtime dex and index its classes and hooks
     * @param pDexFile Runtime dex
     */
    public final void setDexFile(DexFile pDexFile) {
        dexFile = pDexFile;
        classes.clear();
        hooks.clear();
        targets.clear();
        usedClasses.clear();
        for (ClassDef classDef : pDexFile.getClasses()) {
            classes.put(classDef.getType(), classDef);
            if (!isReplacementTarget(classDef)) {
                continue;
            }
            for (Method method : classDef.getMethods()) {
                String owner = ownerOf(method);
                if (owner != null) {
                    List<Method> list = hooks.get(owner);
                    if (list == null) {
                        list = new ArrayList<Method>();
                        hooks.put(owner, list);
                    }
                    list.add(method);
                }
            }
        }
    }

    // ************************************************
    // Classes
    // ************************************************

    /**
     * Is the class a replacement class (in the special package)?
     * @param pClassDef Class
     * @return true if so
     */
    public static boolean isReplacementTarget(ClassDef pClassDef) {
        return pClassDef.getType().startsWith(SPECIAL_PACKAGE);
    }

    /**
     * Does the replacement class declare at least one hook?
     * @param pClassDef Class
     * @return true if so
     */
    public static boolean hasHook(ClassDef pClassDef) {
        if (!isReplacementTarget(pClassDef)) {
            return false;
        }
        for (Method method : pClassDef.getMethods()) {
            if (ownerOf(method) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the class a copy, in another dex file, of a class the runtime dex defines? Only the
     * runtime's definition is kept.
     * @param pClassDef Class
     * @return true if so
     */
    public static boolean isSkipped(ClassDef pClassDef) {
        ReplacementUtils utils = getInstance();
        return utils.dexFile != null && pClassDef instanceof DexBackedClassDef
                && ((DexBackedClassDef) pClassDef).dexFile != utils.dexFile
                && utils.classes.containsKey(pClassDef.getType());
    }

    /**
     * Get the class a runtime class extends or implements outside the runtime and the framework
     * @param pClassDef Class
     * @return Class name (dotted), or null for none or a class that is not the runtime's
     */
    public static String getDependencyName(ClassDef pClassDef) {
        if (!getInstance().classes.containsKey(pClassDef.getType())) {
            return null;
        }
        List<String> supers = new ArrayList<String>();
        if (pClassDef.getSuperclass() != null) {
            supers.add(pClassDef.getSuperclass());
        }
        supers.addAll(pClassDef.getInterfaces());
        for (String type : supers) {
            if (!getInstance().classes.containsKey(type) && !isFrameworkClass(type)) {
                return DexUtils.toClassName(type);
            }
        }
        return null;
    }

    /**
     * Get the package a replacement class serves: that of the first hook owner outside the
     * framework
     * @param pClassDef Class
     * @return Package (dotted), or null if the class serves none
     */
    public static String getName(ClassDef pClassDef) {
        if (!isReplacementTarget(pClassDef)) {
            return null;
        }
        for (Method method : pClassDef.getMethods()) {
            String owner = ownerOf(method);
            if (owner != null && !isFrameworkClass(owner) && !DexUtils.getPackageName(owner).isEmpty()) {
                return DexUtils.toClassName(DexUtils.getPackageName(owner));
            }
        }
        return null;
    }

    /**
     * Does the runtime class depend on a class of an SDK the SDK list disables?
     * @param pClassDef Class
     * @return true if so
     */
    public static boolean isExcluded(ClassDef pClassDef) {
        String dependency = getDependencyName(pClassDef);
        if (dependency == null) {
            return false;
        }
        SdkInfo sdk = ClassNameMapper.getInstance().getSdk(ClassNameMapper.getInstance().findSdk(dependency, false));
        return sdk != null && !sdk.isEnabled();
    }

    /**
     * Is the field of a copied replacement class of an SDK class the app does not have?
     * @param pField Field
     * @return true if so
     */
    public static boolean isExcluded(Field pField) {
        String type = pField.getType().substring(pField.getType().lastIndexOf('[') + 1);
        if (!type.startsWith("L") || getInstance().classes.containsKey(type) || isFrameworkClass(type)) {
            return false;
        }
        return !ClassNameMapper.getInstance().findSdk(type, false).isEmpty()
                && ClassRegistry.getInstance().findClass(DexUtils.toInternalName(type)) == null;
    }

    /**
     * Is the replacement class copied per SDK (it declares SDK_PACKAGE_NAME)?
     * @param pHandler Replacement class, may be null
     * @return true if so
     */
    public static boolean hasFlag(ClassDef pHandler) {
        if (pHandler == null) {
            return false;
        }
        for (Field field : pHandler.getStaticFields()) {
            if (field.getName().equals(SDK_FIELD)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the runtime class copied per SDK, so renamed with the SDK suffix?
     * @param pType Class (descriptor)
     * @return true if so
     */
    public static boolean isRenamed(String pType) {
        return hasFlag(getInstance().classes.get(pType));
    }

    // ************************************************
    // Hooks
    // ************************************************

    /**
     * Is the hooked class (the hook's owner) in the app or the framework?
     * @param pHook Hook
     * @return true if so
     */
    public static boolean isMatched(Method pHook) {
        String owner = pHook != null ? ownerOf(pHook) : null;
        return owner != null && (ClassRegistry.getInstance().findClass(DexUtils.toInternalName(owner)) != null
                || isFrameworkClass(owner));
    }

    /**
     * Is the method exposed to JavaScript (an mraid bridge method)?
     * @param pMethod Method
     * @return true if annotated with JavascriptInterface
     */
    public static boolean isMraidBridge(Method pMethod) {
        for (Annotation annotation : pMethod.getAnnotations()) {
            if (annotation.getType().equals(JS_INTERFACE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the annotations a copy of a hook keeps: all but the runtime's own
     * @param pMethod Hook
     * @return Annotations
     */
    public static Set<Annotation> annotationsOf(Method pMethod) {
        Set<Annotation> annotations = new LinkedHashSet<Annotation>();
        for (Annotation annotation : pMethod.getAnnotations()) {
            if (!annotation.getType().startsWith("Lcom/safedk/")) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Get the short name of a hook: its class's simple name in lower case
     * @param pMethod Hook
     * @return Name
     */
    public static String nameOf(Method pMethod) {
        return DexUtils.toSimpleName(pMethod.getDefiningClass()).toLowerCase();
    }

    /**
     * Get the targets for calls to a method: one per hook that stands for it, named for the SDK
     * its replacement class serves, if any
     * @param pCallee Called method
     * @return Targets, or null if none
     */
    public final List<InstrumentationTarget> getTargets(MethodReference pCallee) {
        String key = DexUtils.getMethodRefKey(pCallee);
        List<InstrumentationTarget> list = targets.get(key);
        if (list == null) {
            list = new ArrayList<InstrumentationTarget>();
            List<Method> owned = hooks.get(pCallee.getDefiningClass());
            String params = DexUtils.normalizeDescriptor(DexUtils.signatureOf(pCallee));
            for (Method hook : owned != null ? owned : new ArrayList<Method>()) {
                boolean flagged = false;
                if (isConstructorHook(hook)) {
                    // An unflagged constructor hook takes the constructor's parameters, a flagged
                    // one the caller's register ahead of them
                    flagged = !DexUtils.describeParams(hook).equals(params);
                    if (!pCallee.getName().equals("<init>") || (flagged && !hookedParams(hook).equals(params))) {
                        continue;
                    }
                } else if (!hook.getName().equals(pCallee.getName()) || !hookedParams(hook).equals(params)) {
                    continue;
                }
                ClassDef handler = classes.get(hook.getDefiningClass());
                String served = handler != null ? getName(handler) : null;
                String sdk = served != null ? ClassNameMapper.getInstance().findSdk(served, false) : "";
                List<Method> methods = new ArrayList<Method>();
                methods.add(hook);
                list.add(sdk.isEmpty() ? new InstrumentationTarget(hook, methods, flagged)
                        : new InstrumentationTarget(hook, sdk, methods, flagged));
            }
            targets.put(key, list);
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Get the replacement class of a target and remember that it is used
     * @param pContext Woven method
     * @param pMethodRef Redirected call
     * @param pTarget Target
     * @return Replacement class, or null if the runtime dex does not define it
     */
    public final ClassDef resolveDef(InstrumentContext pContext, MethodReference pMethodRef, InstrumentationTarget pTarget) {
        ClassDef handler = pTarget.getDexClass() != null ? classes.get(pTarget.getDexClass().getDefiningClass()) : null;
        if (handler != null) {
            usedClasses.add(handler.getType());
            AppInstrumenter.getLogger().debug("Replacement " + handler.getType() + " for " + DexUtils.getMethodRefKey(pMethodRef)
                    + " in " + pContext.context.getType());
        }
        return handler;
    }

    /**
     * Get the used replacement classes and the runtime replacement classes they reference, except
     * those copied per SDK
     * @return Classes
     */
    public final Set<ClassDef> resolveDependencies() {
        Set<ClassDef> result = new LinkedHashSet<ClassDef>();
        Set<String> seen = new HashSet<String>();
        Deque<String> pending = new ArrayDeque<String>(usedClasses);
        while (!pending.isEmpty()) {
            String type = pending.pop();
            ClassDef classDef = classes.get(type);
            if (!seen.add(type) || classDef == null || !isReplacementTarget(classDef)) {
                continue;
            }
            if (!hasFlag(classDef)) {
                result.add(classDef);
            }
            pending.addAll(referencedTypes(classDef));
        }
        return result;
    }

    /**
     * Can a call or new-instance in the woven method be a replaced construction? A new-instance
     * comes with an empty signature.
     * @param pContext Woven method
     * @param pSignature Invoked method (dotted class, name and prototype), or empty
     * @return true if so
     */
    public final boolean isInjectable(RewriteContext pContext, String pSignature) {
        if (hooks.isEmpty() || classes.containsKey(pContext.classDef.getType())) {
            return false;
        }
        if (pSignature.isEmpty()) {
            return true;
        }
        String owner = pSignature.substring(0, pSignature.lastIndexOf('.', pSignature.indexOf('(')));
        return isTrackedClass(DexUtils.toDescriptor(owner));
    }

    /**
     * Does a constructor call keep its original? Calls in or to runtime classes do, and so do
     * calls in an SDK the SDK list disables.
     * @param pInstrumenter Woven method
     * @param pMethodRef Constructor
     * @return true if so
     */
    public final boolean isExcluded(InstrumentationContext pInstrumenter, MethodReference pMethodRef) {
        if (classes.containsKey(pInstrumenter.classDef.getType()) || classes.containsKey(pMethodRef.getDefiningClass())) {
            return true;
        }
        SdkInfo sdk = ClassNameMapper.getInstance().getSdk(pInstrumenter.targets);
        return sdk != null && !sdk.isEnabled();
    }

    /**
     * Does the runtime hook the class?
     * @param pType Class (descriptor)
     * @return true if the class owns hooks
     */
    public final boolean isTrackedClass(String pType) {
        return hooks.containsKey(pType);
    }

    /**
     * Remember a replacement class whose field the woven method accesses
     * @param pInstrumenter Woven method
     * @param pFieldRef Field
     */
    public final void handleFieldAccess(InstrumentationContext pInstrumenter, FieldReference pFieldRef) {
        String type = pFieldRef.getDefiningClass();
        if (type.startsWith(SPECIAL_PACKAGE) && classes.containsKey(type) && usedClasses.add(type)) {
            AppInstrumenter.getLogger().debug("Replacement " + type + " read in " + pInstrumenter.classDef.getType());
        }
    }

    /**
     * Get the method the first hook of a class's instance methods stands for
     * @param pName Class name (dotted)
     * @return Descriptor (isStatic left false), or null if the class owns no hooks
     */
    public final MethodDescriptor getMethodDescriptor(String pName) {
        List<Method> list = methodHooks(DexUtils.toDescriptor(pName));
        if (list.isEmpty()) {
            return null;
        }
        Method hook = list.get(0);
        MethodDescriptor desc = new MethodDescriptor();
        desc.owner = pName;
        desc.name = hook.getName();
        desc.descriptor = hook.getReturnType();
        desc.signature = hookedParams(hook) + hook.getReturnType();
        return desc;
    }

    // ************************************************
    // Subclass targets
    // ************************************************

    /**
     * Find the hook for a method that overrides a hooked method of its direct superclass
     * @param pMethod Method
     * @return Target, or null if none
     */
    public final SubclassTarget findSubclassTarget(Method pMethod) {
        List<String> supers = superNames(pMethod);
        if (supers.isEmpty()) {
            return null;
        }
        Method hook = findHook(DexUtils.toDescriptor(supers.get(0)), pMethod);
        if (hook == null) {
            return null;
        }
        List<Method> methods = new ArrayList<Method>();
        methods.add(hook);
        return new SubclassTarget(hook, superMethod(supers.get(0), hook), methods);
    }

    /**
     * Find the target of a hooked class; the class must own hooks for a single instance method
     * @param pName Class name
     * @return Target named after the class (dotted), or null if none
     */
    public final SubclassTarget findSubclassTargetByName(String pName) {
        List<Method> list = methodHooks(DexUtils.toDescriptor(pName));
        if (list.isEmpty()) {
            return null;
        }
        Method hook = list.get(0);
        for (Method other : list) {
            if (!other.getName().equals(hook.getName()) || !DexUtils.getSignature(other).equals(DexUtils.getSignature(hook))) {
                return null;
            }
        }
        return new SubclassTarget(hook, superMethod(pName, hook), DexUtils.toClassName(pName), new ArrayList<Method>(list));
    }

    /**
     * Find the superclasses whose method the method overrides and the runtime hooks
     * @param pMethod Method
     * @return Class names (internal names), nearest first
     */
    public final Iterable<String> findSuperClassNames(Method pMethod) {
        List<String> names = new ArrayList<String>();
        for (String superName : superNames(pMethod)) {
            if (findHook(DexUtils.toDescriptor(superName), pMethod) != null) {
                names.add(superName);
            }
        }
        return names;
    }

    // ************************************************
    // Private Methods
    // ************************************************

    /**
     * Get the owner of a hook
     * @param pMethod Method of a replacement class
     * @return Owner (descriptor), or null if the method is no hook
     */
    private static String ownerOf(Method pMethod) {
        int flags = pMethod.getAccessFlags();
        if (!AccessFlags.PUBLIC.isSet(flags) || !AccessFlags.STATIC.isSet(flags) || pMethod.getName().startsWith("<")
                || pMethod.getParameterTypes().isEmpty()) {
            return null;
        }
        if (isConstructorHook(pMethod)) {
            return pMethod.getReturnType();
        }
        String first = pMethod.getParameterTypes().get(0).toString();
        return first.startsWith("L") ? first : null;
    }

    /**
     * Does the hook stand for a constructor (named init, returning a class type)?
     */
    private static boolean isConstructorHook(Method pMethod) {
        return pMethod.getName().equals("init") && pMethod.getReturnType().startsWith("L");
    }

    /**
     * Parameter list of the method a hook of an instance method stands for, e.g. "(I)"
     */
    private static String hookedParams(Method pHook) {
        return DexUtils.paramTypes(pHook.getParameterTypes().subList(1, pHook.getParameterTypes().size()));
    }

    /**
     * Hooks of an owner that stand for instance methods
     */
    private List<Method> methodHooks(String pOwner) {
        List<Method> list = new ArrayList<Method>();
        if (hooks.containsKey(pOwner)) {
            for (Method hook : hooks.get(pOwner)) {
                if (!isConstructorHook(hook)) {
                    list.add(hook);
                }
            }
        }
        return list;
    }

    /**
     * Is the class part of the Android framework or the Java library?
     */
    private static boolean isFrameworkClass(String pType) {
        String name = DexUtils.toClassName(pType);
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("dalvik.") || BootClassPath.getInstance().isSubclassOf(name, name);
    }

    /**
     * Superclasses of the method's class from the class registry, nearest first, up to the first
     * one not registered
     */
    private static List<String> superNames(Method pMethod) {
        List<String> names = new ArrayList<String>();
        // Static methods and constructors override nothing, and a hook cannot take an
        // uninitialized "this".
        if (DexUtils.isStatic(pMethod) || pMethod.getName().startsWith("<")) {
            return names;
        }
        ClassInfo info = ClassRegistry.getInstance().findClass(DexUtils.toInternalName(pMethod.getDefiningClass()));
        while (info != null && info.getSuperName() != null && !names.contains(info.getSuperName())) {
            names.add(info.getSuperName());
            info = ClassRegistry.getInstance().findClass(info.getSuperName());
        }
        return names;
    }

    /**
     * Find the hook of the owner that stands for the method (same name, parameters and return type)
     */
    private Method findHook(String pOwner, Method pMethod) {
        List<Method> list = methodHooks(pOwner);
        String params = DexUtils.describeParams(pMethod);
        for (Method hook : list) {
            if (hook.getName().equals(pMethod.getName()) && hook.getReturnType().equals(pMethod.getReturnType())
                    && hookedParams(hook).equals(params)) {
                return hook;
            }
        }
        return null;
    }

    /**
     * The method a hook stands for as the owner declares it, if the class registry has it
     */
    private static Method superMethod(String pOwner, Method pHook) {
        ClassInfo info = ClassRegistry.getInstance().findClass(DexUtils.toInternalName(pOwner));
        SdkClassRef ref = info != null ? info.findMethod(pHook.getName() + hookedParams(pHook)) : null;
        return ref != null ? ref.getMethodDef() : null;
    }

    /**
     * Types a class refers to: supers, member types and the references of its code
     */
    private static Set<String> referencedTypes(ClassDef pClassDef) {
        Set<String> types = new HashSet<String>();
        if (pClassDef.getSuperclass() != null) {
            types.add(pClassDef.getSuperclass());
        }
        types.addAll(pClassDef.getInterfaces());
        for (Field field : pClassDef.getFields()) {
            types.add(field.getType());
        }
        for (Method method : pClassDef.getMethods()) {
            types.add(method.getReturnType());
            for (CharSequence type : method.getParameterTypes()) {
                types.add(type.toString());
            }
            if (method.getImplementation() == null) {
                continue;
            }
            for (Instruction insn : method.getImplementation().getInstructions()) {
                if (!(insn instanceof ReferenceInstruction)) {
                    continue;
                }
                Reference ref = ((ReferenceInstruction) insn).getReference();
                if (ref instanceof TypeReference) {
                    types.add(((TypeReference) ref).getType());
                } else if (ref instanceof FieldReference) {
                    types.add(((FieldReference) ref).getDefiningClass());
                    types.add(((FieldReference) ref).getType());
                } else if (ref instanceof MethodReference) {
                    types.add(((MethodReference) ref).getDefiningClass());
                }
            }
        }
        // Array types count as their element type
        Set<String> result = new HashSet<String>();
        for (String type : types) {
            result.add(type.substring(type.lastIndexOf('[') + 1));
        }
        return result;
    }
}
