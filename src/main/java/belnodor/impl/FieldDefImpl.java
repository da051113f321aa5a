package belnodor.impl;

import java.util.Collection;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.immutable.ImmutableField;

/** Field built by the project (dexlib2's ImmutableField, with no hidden-API restrictions). */
public class FieldDefImpl extends ImmutableField {

    public FieldDefImpl(String definingClass, String name, String type, int accessFlags,
                        EncodedValue initialValue, Collection<? extends Annotation> annotations) {
        super(definingClass, name, type, accessFlags, initialValue, annotations, null);
    }
}
