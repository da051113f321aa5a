package belnodor.insn;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.iface.reference.Reference;

/** Register plus reference (format 21c) instruction for an editable instruction list (dexlib2's BuilderInstruction21c). */
public class RegisterReferenceInstruction extends BuilderInstruction21c {

    public RegisterReferenceInstruction(Opcode opcode, int registerA, Reference reference) {
        super(opcode, registerA, reference);
    }
}
