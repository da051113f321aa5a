package belnodor.valueimpl;

import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;

/** String encoded value built by the project (dexlib2's ImmutableStringEncodedValue). */
public class StringValueImpl extends ImmutableStringEncodedValue {

    public StringValueImpl(String value) {
        super(value);
    }
}
