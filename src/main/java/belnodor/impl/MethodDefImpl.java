package belnodor.impl;

import java.util.Set;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.immutable.ImmutableMethod;

/** Method built by the project (dexlib2's ImmutableMethod, with no hidden-API restrictions). */
public class MethodDefImpl extends ImmutableMethod {

    public MethodDefImpl(String definingClass, String name, Iterable<? extends MethodParameter> parameters,
                         String returnType, int accessFlags, Set<? extends Annotation> annotations,
                         MethodImplementation implementation) {
        super(definingClass, name, parameters, returnType, accessFlags, annotations, null, implementation);
    }
}
