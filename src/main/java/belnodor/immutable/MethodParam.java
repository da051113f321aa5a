package belnodor.immutable;

import java.util.Set;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;

/** Method parameter built by the project (dexlib2's ImmutableMethodParameter). */
public class MethodParam extends ImmutableMethodParameter {

    public MethodParam(String type, Set<? extends Annotation> annotations, String name) {
        super(type, annotations, name);
    }
}
