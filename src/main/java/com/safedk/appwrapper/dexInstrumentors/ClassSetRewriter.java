package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.formatter.DexFormatter;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

/**
 * Rewrites the runtime's replacement classes (com/safedk/android/internal/special) for the output.
 * A single class keeps its type and loses the fields FilteredFieldIterable filters out. A set of
 * classes becomes one group class that holds the static members of all of them: the hooks and
 * their static helpers and fields. References between those members are pointed at the group.
 */
public final class ClassSetRewriter {

    /** Type of the group class. */
    static final String GROUP_CLASS = "Lcom/safedk/android/internal/ReplacementHooks;";

    /** The classes to group, ordered by type so that the group does not depend on dex order. */
    private final Map<String, ClassDef> classes = new TreeMap<String, ClassDef>();

    /**
     * Constructor.
     *
     * @param classDefs the classes to group
     */
    public ClassSetRewriter(final Set classDefs) {
        for (final ClassDef classDef : (Set<ClassDef>) classDefs) {
            classes.put(classDef.getType(), classDef);
        }
    }

    /**
     * Rewrites one replacement class: the same class without its SDK_PACKAGE_NAME and TAG fields
     * and without fields of SDK classes the app does not have.
     *
     * @param classDef the class
     * @return the rewritten class
     */
    public static ClassDef rewriteClass(final ClassDef classDef) {
        final List<Method> methods = new ArrayList<Method>();
        for (final Method method : classDef.getMethods()) {
            methods.add(method);
        }
        return new ImmutableClassDef(classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(),
                classDef.getInterfaces(), classDef.getSourceFile(), classDef.getAnnotations(),
                new FilteredFieldIterable(classDef.getFields()), new MethodListIterable(methods));
    }

    /**
     * Builds the group class: public, extending Object, with the static methods (static
     * initializers aside) and the filtered static fields of every class of the set. A member whose
     * name and type another class already gave the group is left out, and references to it keep
     * pointing at its own class.
     *
     * @return the group class, or null for an empty set
     */
    public final ClassDef rewrite() {
        if (classes.isEmpty()) {
            return null;
        }

        // Merged members by their key in the class that declares them ("Lcls;->name..."); taken
        // holds the names and types already in the group.
        final Map<String, Field> fields = new LinkedHashMap<String, Field>();
        final Map<String, Method> methods = new LinkedHashMap<String, Method>();
        final Set<String> taken = new HashSet<String>();

        for (final ClassDef classDef : classes.values()) {
            for (final Field field : (Iterable<Field>) new FilteredFieldIterable(classDef.getStaticFields())) {
                if (taken.add(DexFormatter.INSTANCE.getShortFieldDescriptor(field))) {
                    fields.put(DexFormatter.INSTANCE.getFieldDescriptor(field), field);
                }
            }
            for (final Method method : classDef.getMethods()) {
                if (!AccessFlags.STATIC.isSet(method.getAccessFlags()) || method.getName().equals("<clinit>")) {
                    continue;
                }
                if (taken.add(DexFormatter.INSTANCE.getShortMethodDescriptor(method))) {
                    methods.put(DexFormatter.INSTANCE.getMethodDescriptor(method), method);
                }
            }
        }

        final List<Field> groupFields = new ArrayList<Field>();
        for (final Field field : fields.values()) {
            groupFields.add(new ImmutableField(GROUP_CLASS, field.getName(), field.getType(), field.getAccessFlags(),
                    field.getInitialValue(), field.getAnnotations(), null));
        }
        final List<Method> groupMethods = new ArrayList<Method>();
        for (final Method method : methods.values()) {
            groupMethods.add(new ImmutableMethod(GROUP_CLASS, method.getName(), method.getParameters(),
                    method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), null,
                    retarget(method.getImplementation(), fields.keySet(), methods.keySet())));
        }

        return new ImmutableClassDef(GROUP_CLASS, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;",
                Collections.<String>emptyList(), null, Collections.<Annotation>emptySet(),
                groupFields, new MethodListIterable(groupMethods));
    }

    /**
     * Copies code with its accesses to merged static fields and its calls to merged static methods
     * pointed at the group class. Instruction sizes do not change, so try blocks and debug items
     * stay valid.
     */
    private static MethodImplementation retarget(final MethodImplementation code, final Set<String> fieldKeys,
                                                 final Set<String> methodKeys) {
        if (code == null) {
            return null;
        }
        final List<Instruction> instructions = new ArrayList<Instruction>();
        for (final Instruction insn : code.getInstructions()) {
            instructions.add(retarget(insn, fieldKeys, methodKeys));
        }
        return new ImmutableMethodImplementation(code.getRegisterCount(), instructions, code.getTryBlocks(), code.getDebugItems());
    }

    private static Instruction retarget(final Instruction insn, final Set<String> fieldKeys, final Set<String> methodKeys) {
        switch (insn.getOpcode()) {
            case SGET:
            case SGET_WIDE:
            case SGET_OBJECT:
            case SGET_BOOLEAN:
            case SGET_BYTE:
            case SGET_CHAR:
            case SGET_SHORT:
            case SPUT:
            case SPUT_WIDE:
            case SPUT_OBJECT:
            case SPUT_BOOLEAN:
            case SPUT_BYTE:
            case SPUT_CHAR:
            case SPUT_SHORT: {
                final Instruction21c typed = (Instruction21c) insn;
                final Reference ref = groupReference(typed.getReference(), fieldKeys, methodKeys);
                return ref == null ? insn : ImmutableInstructionFactory.INSTANCE.makeInstruction21c(insn.getOpcode(), typed.getRegisterA(), ref);
            }
            case INVOKE_STATIC: {
                final Instruction35c typed = (Instruction35c) insn;
                final Reference ref = groupReference(typed.getReference(), fieldKeys, methodKeys);
                return ref == null ? insn : ImmutableInstructionFactory.INSTANCE.makeInstruction35c(insn.getOpcode(), typed.getRegisterCount(),
                        typed.getRegisterC(), typed.getRegisterD(), typed.getRegisterE(), typed.getRegisterF(),
                        typed.getRegisterG(), ref);
            }
            case INVOKE_STATIC_RANGE: {
                final Instruction3rc typed = (Instruction3rc) insn;
                final Reference ref = groupReference(typed.getReference(), fieldKeys, methodKeys);
                return ref == null ? insn : ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(insn.getOpcode(), typed.getStartRegister(),
                        typed.getRegisterCount(), ref);
            }
            default:
                return insn;
        }
    }

    /**
     * The same member in the group class, or null if the member was not merged.
     */
    private static Reference groupReference(final Reference ref, final Set<String> fieldKeys, final Set<String> methodKeys) {
        if (ref instanceof org.jf.dexlib2.iface.reference.FieldReference) {
            final org.jf.dexlib2.iface.reference.FieldReference field = (org.jf.dexlib2.iface.reference.FieldReference) ref;
            if (fieldKeys.contains(DexFormatter.INSTANCE.getFieldDescriptor(field))) {
                return new ImmutableFieldReference(GROUP_CLASS, field.getName(), field.getType());
            }
        } else if (ref instanceof MethodReference) {
            final MethodReference method = (MethodReference) ref;
            if (methodKeys.contains(DexFormatter.INSTANCE.getMethodDescriptor(method))) {
                return new ImmutableMethodReference(GROUP_CLASS, method.getName(), method.getParameterTypes(), method.getReturnType());
            }
        }
        return null;
    }
}
