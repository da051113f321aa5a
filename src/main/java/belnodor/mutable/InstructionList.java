package belnodor.mutable;

import java.util.List;

import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.BuilderTryBlock;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.MethodImplementation;

/**
 * Editable copy of a method's code (dexlib2's MutableMethodImplementation), with the edit names the
 * project uses. Branch targets and try ranges follow the edits.
 */
public class InstructionList extends MutableMethodImplementation {

    public InstructionList(MethodImplementation code) {
        super(code);
    }

    public void insert(int index, BuilderInstruction insn) {
        addInstruction(index, insn);
    }

    public void insertAt(int index, BuilderInstruction insn) {
        addInstruction(index, insn);
    }

    public void removeAt(int index) {
        removeInstruction(index);
    }

    public void replace(int index, BuilderInstruction insn) {
        replaceInstruction(index, insn);
    }

    public void replaceAt(int index, BuilderInstruction insn) {
        replaceInstruction(index, insn);
    }

    public List<BuilderTryBlock> getRegisterEntries() {
        return getTryBlocks();
    }
}
