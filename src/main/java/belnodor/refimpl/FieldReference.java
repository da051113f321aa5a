package belnodor.refimpl;

import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;

/** Field reference built by the project (dexlib2's ImmutableFieldReference). */
public class FieldReference extends ImmutableFieldReference {

    public FieldReference(String definingClass, String name, String type) {
        super(definingClass, name, type);
    }
}
