package belnodor.impl;

import java.util.Collection;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;

/** Class built by the project (dexlib2's ImmutableClassDef). */
public class ClassDefImpl extends ImmutableClassDef {

    public ClassDefImpl(String type, int accessFlags, String superclass, Collection<String> interfaces,
                        String sourceFile, Collection<? extends Annotation> annotations,
                        Iterable<? extends Field> fields, Iterable<? extends Method> methods) {
        super(type, accessFlags, superclass, interfaces, sourceFile, annotations, fields, methods);
    }

    public ClassDefImpl(String type, int accessFlags, String superclass, Collection<String> interfaces,
                        String sourceFile, Collection<? extends Annotation> annotations,
                        Iterable<? extends Field> staticFields, Iterable<? extends Field> instanceFields,
                        Iterable<? extends Method> directMethods, Iterable<? extends Method> virtualMethods) {
        super(type, accessFlags, superclass, interfaces, sourceFile, annotations, staticFields, instanceFields,
                directMethods, virtualMethods);
    }
}
