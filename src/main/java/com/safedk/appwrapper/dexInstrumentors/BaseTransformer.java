package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.*;
import org.jf.dexlib2.iface.instruction.formats.*;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.instruction.*;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.util.TypeUtils;

import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.InstrumentationTarget;
import belnodor.analysis.ReplacementUtils;
import belnodor.dispatch.DexUtils;

/**
 * Shared helpers of the code rewriters: method naming, register arithmetic and the emission of
 * result moves and returns.
 */
public abstract class BaseTransformer {

    /**
     * Builds "prefix_Class_name" style method names; prefix is "safedk" when hint is null.
     */
    protected String formatMethodRef(String hint, String definingClass, String name, String signature) {
        return generateName(hint, definingClass, name, signature);
    }

    /** Registers a method declares: its own register count, or its argument slots when it has no code. */
    protected int countRegisters(Method method) {
        if(method.getImplementation() != null) {
            return method.getImplementation().getRegisterCount();
        }
        return DexUtils.getParamRegisterCount(method) + (DexUtils.isStatic(method) ? 0 : 1);
    }

    /** Number of registers by which code copied from method must be shifted. */
    protected int registerOffset(Method method) {
        return 0;
    }

    /**
     * Moves the result of the invoke just emitted into register, then returns it when andReturn is
     * set. A void method leaves nothing to move.
     */
    protected void emitInvoke(CodeBuilder code, MethodReference method, ImmutableInstructionFactory builder, int register, boolean andReturn) {
        String type = method.getReturnType();
        if(!type.equals("V")) {
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(byKind(type, Opcode.MOVE_RESULT_OBJECT, Opcode.MOVE_RESULT_WIDE, Opcode.MOVE_RESULT), register));
        }
        if(andReturn) {
            emitReturn(code, builder, type, register);
        }
    }

    /** Returns register as a value of type, or returns void. */
    protected void emitReturn(CodeBuilder code, ImmutableInstructionFactory builder, String type, int register) {
        if(type.equals("V")) {
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
            return;
        }
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(byKind(type, Opcode.RETURN_OBJECT, Opcode.RETURN_WIDE, Opcode.RETURN), register));
    }

    /** The opcode of the form that fits a value of type: object, wide (long, double) or single. */
    static Opcode byKind(String type, Opcode object, Opcode wide, Opcode single) {
        return type.startsWith("L") || type.startsWith("[") ? object : (TypeUtils.isWideType(type) ? wide : single);
    }

    /** True when two simple class names name the same class, ignoring an outer-class prefix. */
    protected static boolean sameClassName(String first, String second) {
        return first.equals(second) || first.endsWith("$" + second) || second.endsWith("$" + first);
    }

    /**
     * Builds "hint_Class_name_hash" method names, the static form of formatMethodRef; the hint is
     * "safedk" when null or empty. Angle brackets (as in "<init>") are dropped from the name.
     */
    public static String generateName(String hint, String definingClass, String name, String signature) {
        return (hint == null || hint.isEmpty() ? "safedk" : hint) + "_" + DexUtils.toSimpleName(definingClass) + "_" + name.replace("<", "").replace(">", "") + "_" + Integer.toHexString(signature.hashCode());
    }

    /** Name of a generated stub for a call to name of definingClass with the given signature. */
    protected String generateStub(String hint, String definingClass, String name, String signature) {
        return generateName(hint, definingClass, name, signature);
    }

    /** Name of a generated factory or helper method. */
    protected String createMethodName(String hint, String definingClass, String name, String signature) {
        return generateName(hint, definingClass, name, signature);
    }

    /**
     * After the call of a stub: moves its result into register, and returns it when andReturn is
     * set.
     */
    protected void emitArguments(CodeBuilder code, MethodReference method, ImmutableInstructionFactory builder, int register, boolean andReturn) {
        emitInvoke(code, method, builder, register, andReturn);
    }

    /** After the call of a stub: returns its result from v0 (v0/v1 when wide), or returns void. */
    protected void emitArguments(CodeBuilder code, MethodReference method, ImmutableInstructionFactory builder) {
        emitArguments(code, method, builder, 0, true);
    }

    /** Returns register as type; an object of a class type is first check-cast to it. */
    protected void emitCast(CodeBuilder code, ImmutableInstructionFactory builder, String type, int register) {
        if(type.startsWith("L") && !type.equals("Ljava/lang/Object;")) {
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CHECK_CAST, register, new ImmutableTypeReference(type)));
        }
        emitReturn(code, builder, type, register);
    }

    /**
     * The replacement target registered for a call to callee made in caller, a method of the SDK
     * sdkName ("" outside every SDK): a target named for that SDK wins over an unnamed one. A
     * replacement never stands in for the calls its own class makes. Null when there is none.
     */
    protected static InstrumentationTarget getPropertyActions(Method caller, MethodReference callee, String sdkName) {
        List<InstrumentationTarget> targets = ReplacementUtils.getInstance().getTargets(callee);
        InstrumentationTarget unnamed = null;
        if(targets == null) {
            return null;
        }
        for(InstrumentationTarget target : targets) {
            if(caller != null && target.getDexClass().getDefiningClass().equals(caller.getDefiningClass())) {
                continue;
            }
            if(!target.isNamed()) {
                unnamed = unnamed == null ? target : unnamed;
            } else if(target.getTargetName().equals(sdkName)) {
                return target;
            }
        }
        return unnamed;
    }

    /** The replacement target for a call to callee made in caller, for the SDK sdkName; see getPropertyActions. */
    protected InstrumentationTarget findTarget(Method caller, MethodReference callee, String sdkName) {
        return getPropertyActions(caller, callee, sdkName);
    }

    /**
     * True when the class name is the class base, extends it or implements it directly (any name
     * form). Registered classes are walked up their supers; the first one not registered is asked
     * of the boot class path.
     */
    protected static boolean isSubclassOf(String name, String base) {
        String baseName = DexUtils.toInternalName(base);
        String current = DexUtils.toInternalName(name);
        ClassInfo info = ClassRegistry.getInstance().findClass(current);
        while(!current.equals(baseName) && info != null && info.getSuperName() != null) {
            if(info.getInterfaces() != null && info.getInterfaces().contains(baseName)) {
                return true;
            }
            current = info.getSuperName();
            info = ClassRegistry.getInstance().findClass(current);
        }
        return current.equals(baseName) || BootClassPath.getInstance().isSubclassOf(DexUtils.toClassName(baseName), DexUtils.toClassName(current));
    }

    /** True when a value of genericType can stand where type is declared. */
    public static boolean isCompatibleType(String type, String genericType) {
        return isSubclassOf(genericType, type);
    }

    /** The instruction at index. */
    public static Instruction instructionAt(List<? extends Instruction> instructions, int index) {
        return instructions.get(index);
    }

    /** Size of the instructions in 16-bit code units. */
    public static int getCodeSize(List instructions) {
        int size = 0;
        for(Object insn : instructions) {
            size += ((Instruction) insn).getCodeUnits();
        }
        return size;
    }

    /** The instructions with every register shifted by offset (see offsetInstruction). */
    public static List<Instruction> offsetInstructions(List instructions, int offset) {
        List<Instruction> result = new ArrayList<Instruction>();
        for(Object insn : instructions) {
            result.add(offsetInstruction((Instruction) insn, offset));
        }
        return result;
    }

    /**
     * The instruction rebuilt with every register it uses shifted by offset; literals, branch
     * offsets and references are kept. Instructions without registers are returned as they are. A
     * shifted register must still fit its format (4 bits for 11n, 12x, 22b.. and the 35c lists).
     */
    public static Instruction offsetInstruction(Instruction insn, int offset) {
        Opcode op = insn.getOpcode();
        int a = insn instanceof OneRegisterInstruction ? ((OneRegisterInstruction) insn).getRegisterA() + offset : 0;
        int b = insn instanceof TwoRegisterInstruction ? ((TwoRegisterInstruction) insn).getRegisterB() + offset : 0;
        int c = insn instanceof ThreeRegisterInstruction ? ((ThreeRegisterInstruction) insn).getRegisterC() + offset : 0;
        int literal = insn instanceof NarrowLiteralInstruction ? ((NarrowLiteralInstruction) insn).getNarrowLiteral() : 0;
        int target = insn instanceof OffsetInstruction ? ((OffsetInstruction) insn).getCodeOffset() : 0;
        Reference ref = insn instanceof ReferenceInstruction ? ((ReferenceInstruction) insn).getReference() : null;
        switch(op.format) {
            case Format11n: return new ImmutableInstruction11n(op, a, literal);
            case Format11x: return new ImmutableInstruction11x(op, a);
            case Format12x: return new ImmutableInstruction12x(op, a, b);
            case Format21c: return new ImmutableInstruction21c(op, a, ref);
            case Format21ih: return new ImmutableInstruction21ih(op, a, literal);
            case Format21lh: return new ImmutableInstruction21lh(op, a, ((WideLiteralInstruction) insn).getWideLiteral());
            case Format21s: return new ImmutableInstruction21s(op, a, literal);
            case Format21t: return new ImmutableInstruction21t(op, a, target);
            case Format22b: return new ImmutableInstruction22b(op, a, b, literal);
            case Format22c: return new ImmutableInstruction22c(op, a, b, ref);
            case Format22cs: return new ImmutableInstruction22cs(op, a, b, ((FieldOffsetInstruction) insn).getFieldOffset());
            case Format22s: return new ImmutableInstruction22s(op, a, b, literal);
            case Format22t: return new ImmutableInstruction22t(op, a, b, target);
            case Format22x: return new ImmutableInstruction22x(op, a, b);
            case Format23x: return new ImmutableInstruction23x(op, a, b, c);
            case Format31c: return new ImmutableInstruction31c(op, a, ref);
            case Format31i: return new ImmutableInstruction31i(op, a, literal);
            case Format31t: return new ImmutableInstruction31t(op, a, target);
            case Format32x: return new ImmutableInstruction32x(op, a, b);
            case Format51l: return new ImmutableInstruction51l(op, a, ((WideLiteralInstruction) insn).getWideLiteral());
            case Format35c:
            case Format35mi:
            case Format35ms:
            case Format45cc: {
                // Only the registers the count uses are shifted; the unused ones become 0.
                FiveRegisterInstruction f = (FiveRegisterInstruction) insn;
                int n = f.getRegisterCount();
                int[] r = {f.getRegisterC(), f.getRegisterD(), f.getRegisterE(), f.getRegisterF(), f.getRegisterG()};
                for(int i = 0; i < r.length; i++) {
                    r[i] = i < n ? r[i] + offset : 0;
                }
                switch(op.format) {
                    case Format35c: return new ImmutableInstruction35c(op, n, r[0], r[1], r[2], r[3], r[4], ref);
                    case Format35mi: return new ImmutableInstruction35mi(op, n, r[0], r[1], r[2], r[3], r[4], ((InlineIndexInstruction) insn).getInlineIndex());
                    case Format35ms: return new ImmutableInstruction35ms(op, n, r[0], r[1], r[2], r[3], r[4], ((VtableIndexInstruction) insn).getVtableIndex());
                    default: return new ImmutableInstruction45cc(op, n, r[0], r[1], r[2], r[3], r[4], ref, ((DualReferenceInstruction) insn).getReference2());
                }
            }
            case Format3rc:
            case Format3rmi:
            case Format3rms:
            case Format4rcc: {
                RegisterRangeInstruction range = (RegisterRangeInstruction) insn;
                int start = range.getStartRegister() + offset;
                switch(op.format) {
                    case Format3rc: return new ImmutableInstruction3rc(op, start, range.getRegisterCount(), ref);
                    case Format3rmi: return new ImmutableInstruction3rmi(op, start, range.getRegisterCount(), ((InlineIndexInstruction) insn).getInlineIndex());
                    case Format3rms: return new ImmutableInstruction3rms(op, start, range.getRegisterCount(), ((VtableIndexInstruction) insn).getVtableIndex());
                    default: return new ImmutableInstruction4rcc(op, start, range.getRegisterCount(), ref, ((DualReferenceInstruction) insn).getReference2());
                }
            }
            default:
                // 10x, 10t, 20t, 30t, 20bc and the payloads use no registers.
                return insn;
        }
    }
}
