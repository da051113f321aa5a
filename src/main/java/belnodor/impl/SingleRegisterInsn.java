package belnodor.impl;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;

/** One-register (format 11x) instruction for an editable instruction list (dexlib2's BuilderInstruction11x). */
public class SingleRegisterInsn extends BuilderInstruction11x {

    public SingleRegisterInsn(Opcode opcode, int registerA) {
        super(opcode, registerA);
    }
}
