package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;

/**
 * Hands out registers of a method one after the other, starting at a given register (for example
 * the first one past its locals, which holds "this" or the first parameter).
 */
public class RegisterAllocator {
    private final BaseTransformer transformer;
    private final Method method;
    private int nextRegister;

    public RegisterAllocator(BaseTransformer transformer, Method method, int firstRegister) {
        this.transformer = transformer;
        this.method = method;
        this.nextRegister = firstRegister;
    }

    /** The next register; each call moves on by one. */
    public int getRegister() {
        return nextRegister++;
    }
}
