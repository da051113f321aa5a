package belnodor.referenceimpl;

import belnodor.immutable.TypeIdImpl;

/** The type reference under the name ConstructorRewriter uses. */
public class TypeRefImpl extends TypeIdImpl {

    public TypeRefImpl(String type) {
        super(type);
    }
}
