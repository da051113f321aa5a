package belnodor.immutable;

import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;

/** Type reference built by the project (dexlib2's ImmutableTypeReference). */
public class TypeIdImpl extends ImmutableTypeReference {

    public TypeIdImpl(String type) {
        super(type);
    }
}
