package com.safedk.appwrapper.dexInstrumentors;

import java.util.Arrays;
import java.util.List;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;

import com.safedk.appwrapper.WrapperProperties;

/**
 * Runtime classes that DexInstrumenter does not weave but rebuilds for the app, or leaves out. Only
 * classes of the SDK runtime (com.safedk.android and the AppLovin quality service) are special
 * cases; an SDK's own classes are never matched, whatever they declare.
 */
public final class SpecialCaseHooks {

    /** Packages of the SDK runtime. */
    private static final List<String> RUNTIME_PACKAGES = Arrays.asList(
            "Lcom/safedk/android/",
            "Lcom/applovin/quality/");

    /** The runtime's entry class; ClassTransformer rebuilds it while the class is woven. */
    private static final String ENTRY_CLASS = "Lcom/safedk/android/SafeDK;";

    /** Rebuilt by ClassDefWrapper through DexInstrumenter's own branch. */
    private static final String BRAND_SAFETY_CLASS = "Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;";

    /** Marks the runtime's API methods that SdkClassTransformer keeps, renames or drops. */
    private static final String API_ANNOTATION = "Lcom/safedk/android/utils/annotations/Api;";

    /** Package of the runtime's annotation types, which only steer the wrapper. */
    private static final String ANNOTATIONS_PACKAGE = "Lcom/safedk/android/utils/annotations/";

    /** Methods whose bodies SdkClassTransformer replaces with configured values. */
    private static final List<String> CONFIG_METHODS = Arrays.asList("getSdkKey", "extractUrlPrefix", "getDefaultConfig");

    /** Encoded lists of ad activities that ClassDefWrapper filters down to the app's. */
    private static final List<String> ACTIVITY_LIST_FIELDS = Arrays.asList("INTERSTITIAL_ACTIVITIES", "INTERNAL_BROWSER_ACTIVITIES");

    private SpecialCaseHooks() {
    }

    /**
     * Whether the class is a runtime class with configured or API methods, other than the entry
     * class.
     *
     * @param classDef the class
     * @return true if sdkClassFor rebuilds it
     */
    public static boolean isSdkClass(final ClassDef classDef) {
        if (!isRuntimeClass(classDef) || classDef.getType().equals(ENTRY_CLASS)) {
            return false;
        }
        for (final Method method : classDef.getMethods()) {
            if (CONFIG_METHODS.contains(method.getName())) {
                return true;
            }
            for (final Annotation annotation : method.getAnnotations()) {
                if (annotation.getType().equals(API_ANNOTATION)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds a class isSdkClass matched: configured methods return the values of the wrapper
     * properties, and API methods are kept, renamed or dropped as for offline mode.
     *
     * @param classDef the class
     * @return the rebuilt class
     */
    public static ClassDef sdkClassFor(final ClassDef classDef) {
        final boolean offline = Boolean.parseBoolean(WrapperProperties.getInstance().getProperty("offline_mode"));
        // The configured values are applied whenever the properties set them; a missing property
        // leaves the method as it is.
        return new SdkClassTransformer(classDef).transform(true, offline);
    }

    /**
     * Whether the class is a runtime class, other than BrandSafetyUtils, that carries encoded ad
     * activity lists.
     *
     * @param classDef the class
     * @return true if adClassFor rebuilds it
     */
    public static boolean isAdClass(final ClassDef classDef) {
        if (!isRuntimeClass(classDef) || classDef.getType().equals(BRAND_SAFETY_CLASS)) {
            return false;
        }
        for (final Field field : classDef.getStaticFields()) {
            if (ACTIVITY_LIST_FIELDS.contains(field.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a class isAdClass matched, as BrandSafetyUtils is: its activity lists keep only the
     * app's activities.
     *
     * @param classDef the class
     * @return the rebuilt class
     */
    public static ClassDef adClassFor(final ClassDef classDef) {
        return new ClassDefWrapper(classDef).rewrite();
    }

    /**
     * Whether the class is one of the runtime's annotation types. They only tell the wrapper what
     * to do with the runtime's methods and are left out of the output.
     *
     * @param classDef the class
     * @return true if so
     */
    public static boolean isUtilClass(final ClassDef classDef) {
        return classDef.getType().startsWith(ANNOTATIONS_PACKAGE)
                && (classDef.getAccessFlags() & org.jf.dexlib2.AccessFlags.ANNOTATION.getValue()) != 0;
    }

    private static boolean isRuntimeClass(final ClassDef classDef) {
        for (final String prefix : RUNTIME_PACKAGES) {
            if (classDef.getType().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
