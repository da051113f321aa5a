package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.ClassDef;

import com.safedk.appwrapper.AppInstrumenter;

/**
 * Rebuilds the runtime's entry class (com.safedk.android.SafeDK) for the app being wrapped. The
 * class is not woven like SDK code; its configured methods get new bodies through
 * SdkClassTransformer, and its other methods are copied.
 */
public final class ClassTransformer {

    /** The class as read from the runtime dex. */
    private final ClassDef original;

    /**
     * Constructor.
     *
     * @param original the class to transform
     */
    public ClassTransformer(final ClassDef original) {
        this.original = original;
    }

    /**
     * Builds the transformed class.
     *
     * @param changeConfig whether the server URL and config prefix from the wrapper properties
     *        replace the bodies of extractUrlPrefix and getDefaultConfig
     * @param stripEntityServer whether premium API methods are dropped and named API methods
     *        renamed, rather than named API methods dropped
     * @return the transformed class
     */
    public final ClassDef transform(final boolean changeConfig, final boolean stripEntityServer) {
        final ClassDef result = new SdkClassTransformer(original).transform(changeConfig, stripEntityServer);
        AppInstrumenter.getLogger().debug("Transformed " + original.getType() + " (changeConfig=" + changeConfig
                + ", stripEntityServer=" + stripEntityServer + ")");
        return result;
    }
}
