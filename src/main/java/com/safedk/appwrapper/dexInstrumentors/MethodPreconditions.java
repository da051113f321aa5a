package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

import belnodor.dispatch.DexUtils;

/**
 * Checks that a method can take the code SdkClassTransformer puts in its place: a body that loads
 * a constant into v0 and returns it, declaring a single register.
 */
public final class MethodPreconditions {

    /** Number of registers the replacement bodies declare. */
    private static final int BODY_REGISTERS = 1;

    private MethodPreconditions() {
    }

    /**
     * Checks the method whose code is about to be replaced.
     *
     * @param method the method
     * @throws IllegalArgumentException if the method is abstract or native, returns no object, or
     *         has more arguments than the replacement body has registers
     */
    public static void check(final Method method) {
        final String name = DexUtils.getMethodKey(method);
        final int flags = method.getAccessFlags();

        // Abstract and native methods may not have code at all.
        if (AccessFlags.ABSTRACT.isSet(flags) || (flags & org.jf.dexlib2.AccessFlags.NATIVE.getValue()) != 0) {
            throw new IllegalArgumentException("Cannot replace the code of abstract or native method " + name);
        }

        // The body ends with return-object.
        final String type = method.getReturnType();
        if (!type.startsWith("L") && !type.startsWith("[")) {
            throw new IllegalArgumentException("Cannot return a constant object from " + name);
        }

        // Dex places the arguments ("this" first, then the parameters) in the last registers, so
        // they must fit in the registers the new body declares.
        final int ins = DexUtils.getParamRegisterCount(method) + (DexUtils.isStatic(method) ? 0 : 1);
        if (ins > BODY_REGISTERS) {
            throw new IllegalArgumentException("Arguments of " + name + " take " + ins
                    + " registers, the replacement code declares " + BODY_REGISTERS);
        }
    }
}
