package belnodor.builder;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.Reference;

import belnodor.impl.InvokeInsn;

/** The builder invoke instruction under the name InstructionRewriter uses. */
public class BuilderInvokeInsn extends InvokeInsn {

    public BuilderInvokeInsn(Opcode opcode, int registerCount, int registerC, int registerD, int registerE,
                             int registerF, int registerG, Reference reference) {
        super(opcode, registerCount, registerC, registerD, registerE, registerF, registerG, reference);
    }
}
