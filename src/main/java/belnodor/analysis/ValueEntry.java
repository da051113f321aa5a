package belnodor.analysis;

import org.jf.dexlib2.iface.instruction.Instruction;

/**
 * Data holder for an index and a instruction
 */
public final class ValueEntry {

    /**
     * Fixed index and instruction pair. Without equals or hashCode, instances compare by identity.
     */
    private int index;
    private Instruction value;

    /**
     * Constructor
     * @param pIndex Index
     * @param pValue Value
     */
    public ValueEntry(int pIndex, Instruction pValue) {
        index = pIndex;
        value = pValue;
    }

    /**
     * Get index
     * @return Index
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Get value
     * @return Value
     */
    public final Instruction getValue() {
        return value;
    }
}
