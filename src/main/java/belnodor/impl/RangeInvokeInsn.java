package belnodor.impl;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.iface.reference.Reference;

/** invoke/range (format 3rc) instruction for an editable instruction list (dexlib2's BuilderInstruction3rc). */
public class RangeInvokeInsn extends BuilderInstruction3rc {

    public RangeInvokeInsn(Opcode opcode, int startRegister, int registerCount, Reference reference) {
        super(opcode, startRegister, registerCount, reference);
    }
}
