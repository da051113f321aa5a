package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.iface.instruction.PayloadInstruction;
import belnodor.debug.DebugHelper;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.dispatch.DexUtils;

/**
 * Helps build code instructions to be weaved in into host code.
 */
public final class CodeBuilder {

    /** Factory for creating individual instructions. */
    ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;

    /** List of instructions built. */
    private ArrayList instructions = new ArrayList();

    /**
     * Open block, or null. While it is set, addInstruction appends here instead of to
     * instructions. Blocks do not nest.
     */
    private List pendingBlock = null;

    /** Anchor class to attribute the code being built. */
    private ClassDef context;

    /**
     * Constructor.
     *
     * @param context the context to attribute code to
     */
    public CodeBuilder(final ClassDef context) {
        // The type of this class is used as the owner of setMeasuredDimension in emitMeasureStub.
        this.context = context;
    }

    /**
     * Adds a single instruction.
     *
     * @param insn the instruction to add
     */
    public final void addInstruction(final Instruction insn) {
        // Only this path honours an open block. addNops, endBlock and addAllWithOffset write
        // straight to instructions.
        if (pendingBlock != null) {
            pendingBlock.add(insn);
        } else {
            instructions.add(insn);
        }
    }

    /**
     * Adds all instructions from given iterable.
     *
     * @param insns instructions to add
     */
    public final void addAllInstructions(final Iterable insns) {
        // Each element goes through addInstruction, so it lands in an open block if there is one.
        for (final Instruction i : (Iterable<Instruction>) insns) {
            addInstruction(i);
        }
    }

    /**
     * Removes the last instruction in buffer.
     */
    public final void removeLastInstruction() {
        // This acts on the main list only, never on an open block. It throws
        // IndexOutOfBoundsException when the list is empty.
        instructions.remove(instructions.size() - 1);
    }

    /**
     * Returns the last instruction.
     *
     * @return the instruction
     */
    public final Instruction getLastInstruction() {
        // This reads the main list only, not an open block. It throws IndexOutOfBoundsException
        // when the list is empty.
        return (Instruction) instructions.get(instructions.size() - 1);
    }

    /**
     * Starts a block of instructions that may need to be jumped over.
     */
    public final void beginBlock() {
        // Any block already open is replaced, and its instructions are dropped.
        pendingBlock = new ArrayList();
    }

    /**
     * Ends a block of instructions that may need to be jumped over.
     *
     * @param r the register tested; the block is skipped if it is non-zero
     */
    public final void endBlock(final int r) {
        // The branch offset counts from the if-nez itself, so its own 2 units are added to the
        // block size. Example: a block measuring 5 gives an offset of 7, which lands just past the
        // block.
        final int size = BaseTransformer.getCodeSize(pendingBlock) + 2;
        // This is added directly to instructions, because addInstruction would still route it into
        // the open block.
        instructions.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21t(Opcode.IF_NEZ, r, size));
        // The guarded block follows its if-nez, so it runs only when register r is zero.
        instructions.addAll(pendingBlock);
        // Clearing the block restores normal routing. endBlock needs a preceding beginBlock.
        pendingBlock = null;
    }

    /**
     * Adds a given number of nop instructions.
     *
     * @param count the number of instructions to add
     * @return the number of instructions added
     */
    public final int addNops(final int count) {
        for (int i = 0; i < count; i++) {
            // Nops bypass any open block.
            instructions.add(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.NOP));
        }
        return count;
    }

    /**
     * Aligns to 4-byte boundary by adding some nops.
     *
     * @return the number of nops added
     */
    public final int alignNops() {
        final int length = BaseTransformer.getCodeSize(instructions);
        // Example: a size of 10 leaves 2, so 2 nops are added; a size of 8 needs none.
        final int adj = length % 4;
        final int need = adj == 0 ? 0 : (4 - adj);
        return addNops(need);
    }

    /**
     * Copies the instructions up to and including the constructor call, with their registers offset.
     *
     * @param search the class name to identify super/this call of constructor
     * @param superClassName the name of the super class
     * @param code the code to search in
     * @param register the register offset applied to the copied instructions
     */
    public final void insertAfterConstructor(final String search, final String superClassName,
                                             final MethodImplementation code, final int register) {
        // find the position of super instruction
        final int i = (Integer) searchConstructor(search, superClassName, code, true);

        // An index of -1 means no matching constructor call was found, and nothing is copied.
        if (i >= 0) {
            final Iterator it = code.getInstructions().iterator();
            // Copies the first i + 1 instructions, which includes the constructor call itself.
            for (int j = 0; j <= i; j++) {
                final Instruction insn = (Instruction) it.next();

                // Payload and pseudo instructions are not copied, but they still count toward the
                // index i.
                if (insn instanceof PayloadInstruction) {
                    continue;
                }

                // Registers are shifted by the given offset. The copy goes through addInstruction,
                // so it honours an open block.
                addInstruction(BaseTransformer.offsetInstruction(insn, register));
            }
        }
    }

    /**
     * Finds the constructor invocation instruction.
     *
     * @param search the class name to identify super/this call of constructor
     * @param superClassName the name of the super class
     * @param code the instructions list to search in
     * @return the instruction found, the last instruction if none
     */
    public static Instruction findConstructor(final String search, final String superClassName,
                                              final MethodImplementation code) {
        // Returns the last instruction when no call matches, and null when the code has no
        // instructions.
        return (Instruction) searchConstructor(search, superClassName, code, false);
    }

    /**
     * Internal helper method to search for constructor invocation instruction.
     *
     * @param search the class name to identify super/this call of constructor
     * @param superClassName the name of the super class
     * @param code the instructions list to search in
     * @param returnIndex whether to return only index of instruction or the instruction itself
     * @return the index found (-1 if none), or the instruction found (the last instruction if none)
     */
    private static Object searchConstructor(final String search, final String superClassName,
                                            final MethodImplementation code, final boolean returnIndex) {
        // Find the super call
        final String superName = DexUtils.toDescriptor(superClassName);
        final Iterator it = code.getInstructions().iterator();
        boolean found = false;
        Instruction result = null;
        int i = 0;
        while (it.hasNext()) {
            result = (Instruction) it.next();

            // check if this is the base constructor call
            final MethodReference ref = DexUtils.getMethodReference(result);
            // superClassName is converted to a descriptor, but search is compared as given, so
            // search must already be a descriptor. The first matching <init> call is taken,
            // whatever its receiver.
            if (ref != null
                    && (ref.getDefiningClass().equals(superName)
                         || ref.getDefiningClass().equals(search))
                    && ref.getName().equals("<init>")) {
                found = true;
                break;
            }

            // Counts the instructions before the match, so on success i is the index of the call.
            i++;
        }

        if (returnIndex) {
            return found ? i : -1;
        } else {
            // When nothing matched, this is the last instruction visited, or null for empty code.
            return result;
        }
    }

    /**
     * Returns the list of instructions already set.
     *
     * @return the instructions
     */
    public final List getInstructions() {
        // This is the live list, not a copy, and it excludes any open block.
        return instructions;
    }

    /**
     * Returns the number of bytes in code built, for purpose of calculating offsets.
     *
     * @return the number of bytes
     */
    public final int size() {
        // Size of the main list only; an open block is not counted until endBlock.
        return BaseTransformer.getCodeSize(instructions);
    }

    /**
     * Logs a debug message with tag and message.
     *
     * @param tag the log TAG
     * @param message the message
     */
    public final void logDebug(final String tag, final String message) {
        // const-string v0, "..."
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0,
                       new ImmutableStringReference(tag + "|SafeDK: " + message)));

        // invoke-static {v0},
        // Lcom/safedk/android/utils/Logger;->d(Ljava/lang/String;)I
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 1, 2, 3, 4,
                       new ImmutableMethodReference("Lcom/safedk/android/utils/Logger;", "d",
                                        Collections.singletonList("Ljava/lang/String;"), "I")));
    }

    /**
     * Emits logger call with given message and the mapped class name as tag.
     *
     * @param clsName the class name to log
     * @param message the message logged
     */
    public final void logDebugWithSuffix(final String clsName, final String message) {
        // An empty suffix leaves the tag as the mapped class name alone.
        emitLoggerCall(clsName, "", message);
    }

    /**
     * Emits logger call with given message and suffix appended to class name mapped.
     *
     * @param clsName the class name to log
     * @param methodName the method name (with parens) to log
     * @param message the message logged
     */
    public final void emitLoggerCall(final String clsName, final String methodName, final String message) {
        final ClassNameMapper mapper = ClassNameMapper.getInstance();
        // The tag is the mapped class name followed by the method name as given.
        final String mappedTag = mapper.findSdk(clsName, false) + methodName;
        logDebug(mappedTag, message);
    }

    /**
     * Emits instruction to load a string constant to v0, then sets v0 to 1.
     *
     * @param value the value
     * @param register the register (unused)
     */
    public final void emitStringConstant(final String value, final int register) {
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(value)));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 1));
    }

    /**
     * Emits a return for the given type, skipped if register 1 is non-zero.
     *
     * @param value the return type signature
     * @param register the register (unused)
     */
    public final void emitNamedConstant(final String value, final int register) {
        // The guard register is always v1, and no generic type is used.
        emitGuardedBody(value, 1, null);
    }

    /**
     * Emits a sequence of instructions with a final return. This may also jump if a given boolean-typed register
     * is non-zero.
     *
     * @param result the terminal return to use
     * @param registerZero the register to test for zero skip jump
     * @param genericType the generic type to use if needed
     */
    public final void emitGuardedBody(final String result, final int registerZero,
                                       final String genericType) {
        // The return stub is skipped when registerZero is non-zero, so execution falls through
        // past it.
        beginBlock();
        emitReturnStub(result, genericType);
        endBlock(registerZero);
    }

    /**
     * Emits a return for the given type, and possibly jump out if a register is boolean
     * true (non zero).
     *
     * @param registerZero the register to test for zero skip jump
     * @param result the return type signature
     */
    public final void emitGuardedString(final int registerZero, final String result) {
        // Same as emitGuardedBody with no generic type.
        beginBlock();
        emitReturnStub(result, null);
        endBlock(registerZero);
    }

    /**
     * Emits a return (at end of a block), providing some return value based on type.
     *
     * @param type the type signature
     */
    public final void emitDefaultReturn(final String type) {
        // Unguarded: the return is always emitted.
        emitReturnStub(type, null);
    }

    /**
     * Emits a return, providing some return value based on type.
     *
     * @param type the type signature
     * @param genericType the generic type to use if needed
     */
    public final void emitReturnStub(final String type, final String genericType) {

        // Check the type of the value we're trying to return
        if (type == null) {
            // A null type is returned as a null object. Every branch writes v0; the Context path
            // also uses v1, and wide values use the v0/v1 pair.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));

        } else if (type.startsWith("L")
                    || type.startsWith("[")) {

            // try to return a new instance created with the application context
            final ClassRegistry cp = ClassRegistry.getInstance();
            // An object is built only when the registry reports a Context constructor and the boot
            // class path does not mark the type abstract.
            if (cp.hasContextConstructor(type)
               && !BootClassPath.getInstance().isAbstract(DexUtils.toClassName(type))) {

                // new-instance v0, t
                String t = type; // default to generate objects with same type
                if (genericType != null) {

                    // use the generic type if it is a concrete class with a Context constructor
                    boolean createInstance = true;
                    // With class info, the generic type must be concrete and declare
                    // <init>(Landroid/content/Context;)V. Without class info, only abstractness is
                    // checked.
                    final ClassInfo cls = ClassRegistry.getInstance().findClass(genericType);
                    if (cls == null) {
                        // no class info: rely on the boot class path
                        createInstance = !BootClassPath.getInstance().isAbstract(DexUtils.toClassName(genericType));
                    } else {
                        // if we have code, only use generic if it's not abstract and we have constructor available
                        createInstance = !(cls.isAbstract()
                                || (cls.findMethodByRef(
                                    genericType + "-><init>(Landroid/content/Context;)V") == null));
                    }

                    if (createInstance) {
                      t = genericType;
                    }
                }
                // The constructor invoked below is on the same t, whether that is the declared
                // type or the accepted generic type.
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.NEW_INSTANCE,
                               0, new ImmutableTypeReference(t)));

                // invoke-static, Lcom/safedk/android/SafeDK;->getInstance()Lcom/safedk/android/SafeDK;
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                               0, 0, 1, 2, 3, 4,
                               new ImmutableMethodReference("Lcom/safedk/android/SafeDK;", "getInstance",
                               null, "Lcom/safedk/android/SafeDK;")));

                // move-result-object v1
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));

                // invoke-virtual v1, Lcom/safedk/android/SafeDK;->getApplicationContext()Landroid/content/Context;
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL,
                               1, 1, 1, 2, 3, 4,
                               new ImmutableMethodReference("Lcom/safedk/android/SafeDK;", "getApplicationContext",
                               null, "Landroid/content/Context;")));

                // move-result-object v1
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));

                // invoke-direct {v0, v1}, t-><init>(Landroid/content/Context;)V
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_DIRECT,
                               2, 0, 1, 2, 3, 4,
                               new ImmutableMethodReference(t, "<init>",
                               Arrays.asList("Landroid/content/Context;"), "V")));

                // The early return keeps the fallback sequence from being emitted as well.
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
                return;
            } else {
                final ClassInfo curCls = ClassRegistry.getInstance().findClass(DexUtils.getBaseType(type));
                // A root class known to the registry gets null rather than a generated object.
                if ((curCls != null) && curCls.isRootClass()) {
                    // known root class: return null
                    addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
                    addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
                    return;
                }
            }

            // use the generic type where it is compatible with the declared type
            String t = type;
            // Reached when the Context path does not apply. The generic type replaces the declared
            // one only when isCompatibleType accepts the pair.
            if ((genericType != null)
                    && BaseTransformer.isCompatibleType(DexUtils.toClassName(type), DexUtils.toClassName(genericType))) {
                t = genericType;
            }

            // In case the class is not available, we'll use the DexBridge
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING,
                           0, new ImmutableStringReference(t)));

            // invoke-static {v0}, Lcom/safedk/android/internal/DexBridge;->generateEmptyObject(Ljava/lang/String;)Ljava/lang/Object;
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                           1, 0, 1, 2, 3, 4,
                           new ImmutableMethodReference("Lcom/safedk/android/internal/DexBridge;", "generateEmptyObject",
                               Collections.singletonList("Ljava/lang/String;"), "Ljava/lang/Object;")));

            // move-result-object v0
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 0));

            // check-cast v0, t
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CHECK_CAST, 0, new ImmutableTypeReference(t)));
            // The check-cast above types v0 as t for return-object.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));

        } else if (type.equals("V")) {
            // Void methods need no value and touch no registers.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));

        } else if (DebugHelper.isWideType(type)) {
            // Wide types occupy the v0/v1 pair, and const-wide/16 zeroes both.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21s(Opcode.CONST_WIDE_16, 0, 0));
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_WIDE, 0));

        } else {
            // Any other descriptor, such as I, Z or F, returns a 32-bit zero.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN, 0));
        }
    }

    /**
     * Emits a guarded call to setMeasuredDimension(0, 0) followed by a return, skipped if v0 is non-zero.
     *
     * @param registerZero the register (unused)
     */
    public final void emitMeasureStub(final int registerZero) {
        // The if-nez from endBlock tests v0 as it was before this block, because it precedes the
        // const/4 that zeroes v0. v1 must hold the receiver.
        beginBlock();
        //const/4 v0,0x0
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));

        //invoke-virtual {v1,v0,v0}, <context type>->setMeasuredDimension(II)V
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 3, 1, 0, 0, 0, 0,
                       new ImmutableMethodReference(context.getType(), "setMeasuredDimension", Arrays.asList("I", "I"), "V")));

        //return-void
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        endBlock(0);
    }

    /**
     * Emits instruction to set const string.
     *
     * @param result register to use
     * @param str value to set
     */
    public final void emitConstString(final int result, final String str) {
        // Writes only the given register.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, result, new ImmutableStringReference(str)));
    }

    /**
     * Creates a TreeMap with a key comparator for reversed order.
     *
     * @param voidRegister a register to use (that is trashed)
     * @param refRegister an additional working register
     * @param target the field to assign Map to
     */
    public final void emitTreeMapField(final int voidRegister, final int refRegister, final FieldReference target) {
        // new-instance v0, Ljava/util/TreeMap;
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.NEW_INSTANCE,
                       0, new ImmutableTypeReference("Ljava/util/TreeMap;")));

        //invoke-static reverseOrder, Ljava/util/Collections;->reverseOrder()Ljava/util/Comparator;
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                       0, 0, 1, 2, 3, 4,
                       new ImmutableMethodReference("Ljava/util/Collections;", "reverseOrder",
                       new ArrayList(), "Ljava/util/Comparator;")));

        //move-result-object v1
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));

        //invoke-direct {v0,v1}, Ljava/util/TreeMap;-><init>(Ljava/util/Comparator;)V
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_DIRECT,
                       2, 0, 1, 2, 3, 4,
                       new ImmutableMethodReference("Ljava/util/TreeMap;", "<init>",
                       Arrays.asList("Ljava/util/Comparator;"), "V")));

        //sput-object v0, fieldName
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.SPUT_OBJECT, 0, target));
    }

    /**
     * Emits instructions to put a new entry into a map with string keys-values.
     *
     * @param source the field to assign Map to
     * @param key the entry key
     * @param value the entry value
     */
    public final void emitMapPut(final FieldReference source, final String key, final String value) {

        //sget-object r0, fieldName
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.SGET_OBJECT, 0, source));

        //const-string r1, key
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference(key)));

        //const-string r2, value
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 2, new ImmutableStringReference(value)));

        //invoke-virtual {r0,r1,r2}, <field type>->put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL,
                       3, 0, 1, 2, 3, 4,
                       new ImmutableMethodReference(source.getType(), "put",
                       Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"), "Ljava/lang/Object;")));
    }

    /**
     * Adds all other instructions with an offset.
     *
     * @param insns instructions to add
     * @param off additional registers to add to each
     */
    public final void addAllWithOffset(final Iterable insns, final int off) {
        final List copy = new ArrayList();
        int i = 0;
        for (final Instruction insn : (Iterable<Instruction>) insns) {
            if (i >= 0) {
                copy.add(insn);
            }
            i++;
        }
        // Registers in every instruction are shifted by off. The result is appended to the main
        // list, bypassing any open block.
        final List offInsns = BaseTransformer.offsetInstructions(copy, off);
        instructions.addAll(offInsns);
    }
}
