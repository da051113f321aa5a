package belnodor.impl;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.iface.reference.Reference;

/** invoke (format 35c) instruction for an editable instruction list (dexlib2's BuilderInstruction35c). */
public class InvokeInsn extends BuilderInstruction35c {

    public InvokeInsn(Opcode opcode, int registerCount, int registerC, int registerD, int registerE,
                      int registerF, int registerG, Reference reference) {
        super(opcode, registerCount, registerC, registerD, registerE, registerF, registerG, reference);
    }
}
