package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.formatter.DexFormatter;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.TryBlock;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OffsetInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.instruction.ThreeRegisterInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.WrapperProperties;
import com.safedk.infra.BaseWrapperProperties;

import belnodor.dispatch.DexUtils;

/**
 * Debug printing of the methods DexInstrumenter weaves, through the wrapper's logger. Nothing is
 * printed unless the configuration sets "logger_debug_mode" to true.
 */
public final class MethodTrace {

    private MethodTrace() {
    }

    /**
     * Prints the method about to be woven: its key and access flags.
     *
     * @param method the method
     */
    public static void traceMethod(final Method method) {
        if (!isEnabled()) {
            return;
        }
        AppInstrumenter.getLogger().debug("Method: " + org.jf.dexlib2.AccessFlags.formatAccessFlagsForMethod(method.getAccessFlags())
                + " " + DexUtils.getMethodKey(method));
    }

    /**
     * Prints a method's code: registers, one line per instruction with its code address, and the
     * try blocks.
     *
     * @param title the heading printed first
     * @param method the method the code belongs to
     * @param code the code, or null for a method without code
     */
    public static void trace(final String title, final Method method, final MethodImplementation code) {
        if (!isEnabled()) {
            return;
        }
        final StringBuilder out = new StringBuilder(title).append(' ');
        out.append(method != null ? DexUtils.getMethodKey(method) : "?");
        if (code == null) {
            AppInstrumenter.getLogger().debug(out.append(" (no code)").toString());
            return;
        }
        out.append("\n    .registers ").append(code.getRegisterCount());

        // Addresses are counted in 16-bit code units, as branch offsets and try blocks are.
        int address = 0;
        for (final Instruction insn : code.getInstructions()) {
            out.append(String.format("\n    %04x: ", address)).append(format(insn));
            address += insn.getCodeUnits();
        }
        for (final TryBlock<?> tryBlock : code.getTryBlocks()) {
            out.append(String.format("\n    .try %04x-%04x", tryBlock.getStartCodeAddress(),
                    tryBlock.getStartCodeAddress() + tryBlock.getCodeUnitCount()));
        }
        AppInstrumenter.getLogger().debug(out.toString());
    }

    /**
     * Tracing follows the configuration at each call, so a newly loaded configuration applies.
     */
    private static boolean isEnabled() {
        return AppInstrumenter.getLogger() != null
                && Boolean.parseBoolean(WrapperProperties.getInstance().getProperty(BaseWrapperProperties.LOGGER_DEBUG_MODE));
    }

    /**
     * Formats one instruction in a smali-like way: opcode, registers, literal, offset, reference.
     */
    private static String format(final Instruction insn) {
        final StringBuilder line = new StringBuilder(insn.getOpcode().name);
        String sep = " ";
        if (insn instanceof FiveRegisterInstruction) {
            final FiveRegisterInstruction five = (FiveRegisterInstruction) insn;
            final int[] regs = {five.getRegisterC(), five.getRegisterD(), five.getRegisterE(),
                    five.getRegisterF(), five.getRegisterG()};
            line.append(" {");
            for (int i = 0; i < five.getRegisterCount(); i++) {
                line.append(i > 0 ? ", v" : "v").append(regs[i]);
            }
            line.append('}');
            sep = ", ";
        } else if (insn instanceof RegisterRangeInstruction) {
            final RegisterRangeInstruction range = (RegisterRangeInstruction) insn;
            line.append(" {v").append(range.getStartRegister()).append(" .. v")
                    .append(range.getStartRegister() + range.getRegisterCount() - 1).append('}');
            sep = ", ";
        } else {
            if (insn instanceof OneRegisterInstruction) {
                line.append(sep).append('v').append(((OneRegisterInstruction) insn).getRegisterA());
                sep = ", ";
            }
            if (insn instanceof TwoRegisterInstruction) {
                line.append(sep).append('v').append(((TwoRegisterInstruction) insn).getRegisterB());
            }
            if (insn instanceof ThreeRegisterInstruction) {
                line.append(sep).append('v').append(((ThreeRegisterInstruction) insn).getRegisterC());
            }
        }
        if (insn instanceof WideLiteralInstruction) {
            line.append(sep).append('#').append(((WideLiteralInstruction) insn).getWideLiteral());
            sep = ", ";
        }
        if (insn instanceof OffsetInstruction) {
            line.append(sep).append(String.format("%+d", ((OffsetInstruction) insn).getCodeOffset()));
            sep = ", ";
        }
        if (insn instanceof ReferenceInstruction) {
            line.append(sep).append(DexFormatter.INSTANCE.getReference(((ReferenceInstruction) insn).getReference()));
        }
        return line.toString();
    }
}
