package belnodor.reference;

import belnodor.immutable.TypeIdImpl;

/** The type reference under the name DexInstrumenter uses. */
public class TypeReference extends TypeIdImpl {

    public TypeReference(String type) {
        super(type);
    }
}
