package belnodor.impl;

import java.util.List;

import org.jf.dexlib2.iface.ExceptionHandler;
import org.jf.dexlib2.iface.TryBlock;
import org.jf.dexlib2.iface.debug.DebugItem;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;

/** Method code built by the project (dexlib2's ImmutableMethodImplementation); null tries/debug items mean none. */
public class CodeAttributeImpl extends ImmutableMethodImplementation {

    public CodeAttributeImpl(int registerCount, Iterable<? extends Instruction> instructions,
                             List<? extends TryBlock<? extends ExceptionHandler>> tryBlocks,
                             Iterable<? extends DebugItem> debugItems) {
        super(registerCount, instructions, tryBlocks, debugItems);
    }
}
