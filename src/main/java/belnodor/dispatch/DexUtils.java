package belnodor.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.ReferenceType;
import org.jf.dexlib2.formatter.DexFormatter;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.util.MethodUtil;
import org.jf.dexlib2.util.TypeUtils;

import com.safedk.appwrapper.dexInstrumentors.BootClassPath;

import belnodor.analysis.ActivityMethodFilter;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassRegistry;

/**
 * Static helpers for dex names, descriptors, keys and instructions.
 *
 * Name forms: a descriptor is "Lcom/foo/Bar;", an internal name "com/foo/Bar", a dotted (class)
 * name "com.foo.Bar". A method prototype (signature) is "(params)return", a method key
 * "Lcom/foo/Bar;->name(params)return".
 */
public final class DexUtils {

    /** Answers of isSubclassOf for the current run, by internal name and base class. */
    private static final Map<String, Boolean> subclassCache = new HashMap<>();

    private DexUtils() {
    }

    /**
     * Prepares for an instrumentation run: answers kept from an earlier run are dropped, since the
     * class registry may have changed.
     */
    public static void prepare() {
        subclassCache.clear();
    }

    /** API level used for the output dex when no input dex fixed one (dexlib2's default). */
    public static int getDefaultDexIndex() {
        return Opcodes.getDefault().api;
    }

    // ---- class names ----

    /** Any class name form to the internal name; "Lcom/foo/Bar;" and "com.foo.Bar" give "com/foo/Bar". */
    public static String toInternalName(String name) {
        String n = name;
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        return n.replace('.', '/');
    }

    public static String toSlashedName(String name) {
        return name.replace('.', '/');
    }

    /** Descriptor or internal name to the Java class name, e.g. "com.foo.Bar". */
    public static String toClassName(String name) {
        return toInternalName(name).replace('/', '.');
    }

    /** Any class name form to its descriptor; descriptors (also arrays) are returned as they are. */
    public static String toDescriptor(String name) {
        if ((name.startsWith("L") && name.endsWith(";")) || name.startsWith("[")) {
            return name;
        }
        return "L" + toInternalName(name) + ";";
    }

    /** The class name after the package, e.g. "Bar" for "Lcom/foo/Bar;". */
    public static String toSimpleName(String name) {
        String n = toInternalName(name);
        return n.substring(n.lastIndexOf('/') + 1);
    }

    /** Element class of a (possibly array) type descriptor, as internal name. */
    public static String getBaseType(String type) {
        int i = 0;
        while (i < type.length() && type.charAt(i) == '[') {
            i++;
        }
        return toInternalName(type.substring(i));
    }

    /** Package of a type descriptor, e.g. "com/foo" for "Lcom/foo/Bar;"; "" for none. */
    public static String getPackageName(String type) {
        return TypeUtils.getPackage(type);
    }

    /** The class name with the suffix appended; a descriptor keeps its closing ';'. */
    public static String withSuffix(String name, String suffix) {
        if (name.endsWith(";")) {
            return name.substring(0, name.length() - 1) + suffix + ";";
        }
        return name + suffix;
    }

    /**
     * Is the class (internal name) the given class or a subclass of it? Registered classes are
     * walked up their super names; the first super not registered is asked of the boot class path.
     */
    public static boolean isSubclassOf(String name, Class<?> base) {
        String key = name + "|" + base.getName();
        Boolean cached = subclassCache.get(key);
        if (cached != null) {
            return cached;
        }
        String baseName = toInternalName(base.getName());
        String current = name;
        boolean result = current.equals(baseName);
        ClassInfo info = ClassRegistry.getInstance().findClass(current);
        while (!result && info != null && info.getSuperName() != null) {
            current = info.getSuperName();
            result = current.equals(baseName);
            info = ClassRegistry.getInstance().findClass(current);
        }
        if (!result) {
            result = BootClassPath.getInstance().isSubclassOf(base.getName(), toClassName(current));
        }
        subclassCache.put(key, result);
        return result;
    }

    // ---- descriptors ----

    /** Method descriptor to its parameter type descriptors, e.g. "(I[JLa/B;)V" gives I, [J, La/B;. */
    public static String[] getParameterTypes(String descriptor) {
        List<String> types = new ArrayList<>();
        int i = descriptor.indexOf('(') + 1;
        int end = descriptor.indexOf(')');
        while (i < end) {
            int start = i;
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            if (descriptor.charAt(i) == 'L') {
                i = descriptor.indexOf(';', i);
            }
            i++;
            types.add(descriptor.substring(start, i));
        }
        return types.toArray(new String[0]);
    }

    /** Return type of a method descriptor, the part after ')'. */
    public static String getReturnType(String descriptor) {
        return descriptor.substring(descriptor.indexOf(')') + 1);
    }

    /** Method descriptor without its return type, e.g. "(ILa/B;)V" gives "(ILa/B;)". */
    public static String normalizeDescriptor(String descriptor) {
        int end = descriptor.indexOf(')');
        return (end < 0 ? descriptor : descriptor.substring(0, end + 1)).replace('.', '/');
    }

    /** Maps the class of a type descriptor through the (internal name) class mappings; other types are kept. */
    public static String mapDescriptor(String type, Map mappings) {
        int i = 0;
        while (i < type.length() && type.charAt(i) == '[') {
            i++;
        }
        String element = type.substring(i);
        if (!element.startsWith("L")) {
            return type;
        }
        String mapped = (String) mappings.get(toInternalName(element));
        return mapped == null ? type : type.substring(0, i) + "L" + mapped + ";";
    }

    /** Parameter list descriptor of the types, e.g. "(ILa/B;)". */
    public static String paramTypes(Iterable<? extends CharSequence> types) {
        StringBuilder sb = new StringBuilder("(");
        for (CharSequence t : types) {
            sb.append(t);
        }
        return sb.append(')').toString();
    }

    /** Parameter list descriptor of a method, e.g. "(Landroid/os/Bundle;)". */
    public static String describeParams(Method method) {
        return paramTypes(method.getParameterTypes());
    }

    /** Parameter list descriptor of parameters, e.g. "(ILa/B;)". */
    public static String paramSignature(Iterable<? extends MethodParameter> params) {
        return paramTypes(params);
    }

    /** Prototype of a method, e.g. "(Landroid/os/Bundle;)V". */
    public static String getSignature(Method method) {
        return describeParams(method) + method.getReturnType();
    }

    /** Prototype of a method reference, e.g. "(I)V". */
    public static String signatureOf(MethodReference ref) {
        return paramTypes(ref.getParameterTypes()) + ref.getReturnType();
    }

    /** The method as a member of the given class, e.g. "La/B;->onCreate(Landroid/os/Bundle;)V". */
    public static String describe(ClassDef owner, Method method) {
        return owner.getType() + "->" + describeMethod(method);
    }

    public static String describeMethod(Method method) {
        return DexFormatter.INSTANCE.getShortMethodDescriptor(method);
    }

    public static String describeMethodReference(MethodReference ref) {
        return DexFormatter.INSTANCE.getShortMethodDescriptor(ref);
    }

    // ---- keys ----

    /** Method key "Lcls;->name(params)ret". */
    public static String methodKey(String definingClass, String name, String paramSignature, String returnType) {
        return definingClass + "->" + name + paramSignature + returnType;
    }

    public static String getMethodKey(Method method) {
        return DexFormatter.INSTANCE.getMethodDescriptor(method);
    }

    public static String getMethodRefKey(MethodReference ref) {
        return DexFormatter.INSTANCE.getMethodDescriptor(ref);
    }

    /** Field key "Lcls;->name:type". */
    public static String getFieldKey(Field field) {
        return DexFormatter.INSTANCE.getFieldDescriptor(field);
    }

    public static String getFieldRefKey(FieldReference ref) {
        return DexFormatter.INSTANCE.getFieldDescriptor(ref);
    }

    // ---- register counts ----

    public static boolean isStatic(Method method) {
        return MethodUtil.isStatic(method);
    }

    /** Registers taken by the parameters (wide types take two), without the receiver. */
    public static int getParameterRegisterCount(MethodReference ref) {
        return MethodUtil.getParameterRegisterCount(ref, true);
    }

    public static int getParamRegisterCount(Method method) {
        return MethodUtil.getParameterRegisterCount(method.getParameterTypes(), true);
    }

    // ---- instructions ----

    /** The method an instruction refers to, or null. */
    public static MethodReference getMethodReference(Instruction insn) {
        if (insn instanceof ReferenceInstruction) {
            Reference ref = ((ReferenceInstruction) insn).getReference();
            if (ref instanceof MethodReference) {
                return (MethodReference) ref;
            }
        }
        return null;
    }

    /**
     * The invoked method as dotted class name, method name and prototype, e.g.
     * "com.foo.Bar.run(I)V"; "" for instructions that invoke no method.
     */
    public static String getMethodSignature(Instruction insn) {
        MethodReference ref = isMethodInvoke(insn) ? getMethodReference(insn) : null;
        if (ref == null) {
            return "";
        }
        return toClassName(ref.getDefiningClass()) + "." + ref.getName() + signatureOf(ref);
    }

    public static boolean isMethodInvoke(Instruction insn) {
        return insn.getOpcode().referenceType == ReferenceType.METHOD;
    }

    public static boolean isFieldAccess(Instruction insn) {
        return insn.getOpcode().referenceType == ReferenceType.FIELD;
    }

    /** invoke-direct(/range) of an &lt;init&gt;. */
    public static boolean isConstructorInvoke(Instruction insn) {
        MethodReference ref = getMethodReference(insn);
        return (insn.getOpcode() == Opcode.INVOKE_DIRECT || insn.getOpcode() == Opcode.INVOKE_DIRECT_RANGE)
                && ref != null && MethodUtil.isConstructor(ref);
    }

    /** A call to an Activity start method (startActivity ...) that passes an Intent. */
    public static boolean needsIntentClickHook(Instruction insn) {
        MethodReference ref = isMethodInvoke(insn) ? getMethodReference(insn) : null;
        return ref != null && ActivityMethodFilter.getInstance().isStartMethod(ref.getName())
                && hasParameter(ref, "Landroid/content/Intent;");
    }

    /** A call to a launch method (launchUrl) that passes a Uri. */
    public static boolean needsUriClickInstrumentor(Instruction insn) {
        MethodReference ref = isMethodInvoke(insn) ? getMethodReference(insn) : null;
        return ref != null && ActivityMethodFilter.getInstance().isLaunchMethod(ref.getName())
                && hasParameter(ref, "Landroid/net/Uri;");
    }

    private static boolean hasParameter(MethodReference ref, String type) {
        for (CharSequence t : ref.getParameterTypes()) {
            if (t.toString().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
