package belnodor.impl;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction32x;

/** Two-register (format 32x) instruction for an editable instruction list (dexlib2's BuilderInstruction32x). */
public class RegisterPairInsn extends BuilderInstruction32x {

    public RegisterPairInsn(Opcode opcode, int registerA, int registerB) {
        super(opcode, registerA, registerB);
    }
}
