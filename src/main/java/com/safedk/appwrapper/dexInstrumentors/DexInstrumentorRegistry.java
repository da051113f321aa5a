package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;

import belnodor.dispatch.DexUtils;

/**
 * Collects the generated methods that cannot be added to the class they serve (an interface, or a
 * return type that class cannot access) and builds the one class that holds them. Singleton.
 */
public class DexInstrumentorRegistry {

    /**
     * The holder class. DexInstrumenter adds only this class to the output, so every registered
     * method lives in it.
     */
    private static final String DEFAULT_CLASS = "Lcom/safedk/android/internal/GeneratedMethods;";

    private static DexInstrumentorRegistry instance = null;

    /**
     * Registered methods by name and prototype. The same stub built for several call sites is
     * kept once.
     */
    private Map<String, Method> methods = new LinkedHashMap<String, Method>();

    private DexInstrumentorRegistry() {
    }

    public static DexInstrumentorRegistry getInstance() {
        if (instance == null) {
            instance = new DexInstrumentorRegistry();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Class a generated method for the class and SDK goes to. All go to the holder class; the
     * methods' names already tell the calling class and SDK apart.
     * @param className Class the method serves (descriptor)
     * @param mappedName SDK of the called class, empty if none
     * @return Holder class (descriptor)
     */
    public static String buildClassName(String className, String mappedName) {
        return DEFAULT_CLASS;
    }

    /**
     * Register a generated method of the holder class. A method of another class, or a second
     * method with the same name and prototype, is not added.
     * @param className Class the method was created in (descriptor)
     * @param method Method
     */
    public final void registerMethod(String className, Method method) {
        if (!className.equals(DEFAULT_CLASS)) {
            return;
        }
        String key = method.getName() + DexUtils.getSignature(method);
        if (!methods.containsKey(key)) {
            methods.put(key, method);
        }
    }

    /**
     * Build the holder class: public, extending Object, with the registered methods (possibly none)
     * @return Holder class
     */
    public final ClassDef getDefaultClass() {
        return new ImmutableClassDef(DEFAULT_CLASS, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;",
                Collections.<String>emptyList(), null, Collections.<Annotation>emptySet(),
                Collections.<Field>emptyList(), new ArrayList<Method>(methods.values()));
    }
}
