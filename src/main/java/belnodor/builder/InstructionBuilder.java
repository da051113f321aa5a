package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction11n;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction11x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21s;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21t;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rc;

/**
 * Creates immutable dex instructions (dexlib2's ImmutableInstructionXX), under the names the
 * project calls. Arguments are in dex format order.
 */
public class InstructionBuilder {
    public static final InstructionBuilder INSTANCE = new InstructionBuilder();
    public static final InstructionBuilder DEFAULT = INSTANCE;
    public static final InstructionBuilder factory = INSTANCE;

    public static ImmutableInstruction10x newInstruction10x(Opcode op) {
        return new ImmutableInstruction10x(op);
    }

    public static ImmutableInstruction11n newInstruction11n(Opcode op, int register, int literal) {
        return new ImmutableInstruction11n(op, register, literal);
    }

    public static ImmutableInstruction11x newInstruction11x(Opcode op, int register) {
        return new ImmutableInstruction11x(op, register);
    }

    public static ImmutableInstruction21c newInstruction21c(Opcode op, int register, Reference ref) {
        return new ImmutableInstruction21c(op, register, ref);
    }

    public static ImmutableInstruction21s newInstruction21s(Opcode op, int register, int literal) {
        return new ImmutableInstruction21s(op, register, literal);
    }

    public static ImmutableInstruction21t newInstruction21t(Opcode op, int register, int offset) {
        return new ImmutableInstruction21t(op, register, offset);
    }

    public static ImmutableInstruction35c newInstruction35c(Opcode op, int count, int c, int d, int e, int f, int g, Reference ref) {
        return new ImmutableInstruction35c(op, count, c, d, e, f, g, ref);
    }

    public static ImmutableInstruction3rc newInstruction3rc(Opcode op, int start, int count, Reference ref) {
        return new ImmutableInstruction3rc(op, start, count, ref);
    }

    public static ImmutableInstruction21c newReferenceInstruction(Opcode op, int register, Reference ref) {
        return newInstruction21c(op, register, ref);
    }

    public static ImmutableInstruction35c newInvokeInstruction(Opcode op, int count, int c, int d, int e, int f, int g, Reference ref) {
        return newInstruction35c(op, count, c, d, e, f, g, ref);
    }

    public static ImmutableInstruction3rc newRangeInvokeInstruction(Opcode op, int start, int count, Reference ref) {
        return newInstruction3rc(op, start, count, ref);
    }

    public static ImmutableInstruction11x newRegisterInstruction(Opcode op, int register) {
        return newInstruction11x(op, register);
    }

    public static ImmutableInstruction21c build(Opcode op, int register, Reference ref) {
        return newInstruction21c(op, register, ref);
    }

    public static ImmutableInstruction35c build(Opcode op, int count, int c, int d, int e, int f, int g, Reference ref) {
        return newInstruction35c(op, count, c, d, e, f, g, ref);
    }

    public static ImmutableInstruction3rc buildRange(Opcode op, int start, int count, Reference ref) {
        return newInstruction3rc(op, start, count, ref);
    }

    public ImmutableInstruction11x create(Opcode op, int register) {
        return newInstruction11x(op, register);
    }

    public ImmutableInstruction21c create(Opcode op, int register, Reference ref) {
        return newInstruction21c(op, register, ref);
    }
}
