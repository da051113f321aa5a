package belnodor.reference;

import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/** String constant reference built by the project (dexlib2's ImmutableStringReference). */
public class ConstString extends ImmutableStringReference {

    public ConstString(String value) {
        super(value);
    }
}
