package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;

/**
 * The method a hook wrapper is built for and where its arguments start: dex puts "this" and the
 * parameters right after the wrapper's scratch registers.
 */
public class MethodContext {
    private final BaseTransformer transformer;
    private final Method method;
    private final int firstRegister;

    public MethodContext(BaseTransformer transformer, Method method, int firstRegister) {
        this.transformer = transformer;
        this.method = method;
        this.firstRegister = firstRegister;
    }

    /** The register of "this", or of the first parameter of a static method. */
    public int getFirstRegister() {
        return firstRegister;
    }
}
