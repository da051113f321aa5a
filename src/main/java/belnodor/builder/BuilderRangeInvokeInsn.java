package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.Reference;

import belnodor.impl.RangeInvokeInsn;

/** The builder invoke/range instruction under the name InstructionRewriter uses. */
public class BuilderRangeInvokeInsn extends RangeInvokeInsn {

    public BuilderRangeInvokeInsn(Opcode opcode, int startRegister, int registerCount, Reference reference) {
        super(opcode, startRegister, registerCount, reference);
    }
}
