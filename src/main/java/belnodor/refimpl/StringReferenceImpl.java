package belnodor.refimpl;

import belnodor.reference.ConstString;

/** The string constant reference under the name the dexInstrumentors code uses. */
public class StringReferenceImpl extends ConstString {

    public StringReferenceImpl(String value) {
        super(value);
    }
}
