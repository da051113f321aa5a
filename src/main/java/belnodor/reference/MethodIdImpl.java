package belnodor.reference;

import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

/** Method reference built by the project (dexlib2's ImmutableMethodReference); null parameters mean none. */
public class MethodIdImpl extends ImmutableMethodReference {

    public MethodIdImpl(String definingClass, String name, Iterable<? extends CharSequence> parameters,
                        String returnType) {
        super(definingClass, name, parameters, returnType);
    }
}
