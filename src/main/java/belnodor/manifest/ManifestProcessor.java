package belnodor.manifest;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.safedk.appwrapper.ProguardMapper;
import belnodor.analysis.ClassNameMapper;
import belnodor.sdk.AppInfo;

/**
 * Manifest post-processing: registered providers, proguard renaming of manifest classes
 */
public final class ManifestProcessor {

    private static Set<String> providers = new LinkedHashSet<String>();
    /**
     * Original class name to obfuscated class name (dotted), from the proguard mapping
     */
    private static Map<String, String> mappings = new HashMap<String, String>();

    private ManifestProcessor() {
    }

    /**
     * Register a provider declared in the manifest
     * @param pName Provider class name (dotted)
     */
    public static void registerProvider(String pName) {
        providers.add(pName);
    }

    /**
     * Record a class renamed by proguard
     * @param pName Original name (dotted)
     * @param pObfuscatedName Obfuscated name (dotted)
     */
    public static void recordMapping(String pName, String pObfuscatedName) {
        mappings.put(pName, pObfuscatedName);
    }

    /**
     * Runs once the manifest components are registered: starts from clean tables, reads the proguard
     * mapping file if one is set, and registers the providers of the app manifest.
     */
    public static void process() {
        mappings.clear();
        ProguardMapper.getInstance().parseMappingFile();
        for (String provider : AppInfo.getInstance().getProviders()) {
            registerProvider(provider);
        }
    }

    /**
     * Runs after the SDK extraction: providers that belong to an SDK mark it as using providers
     */
    public static void postProcess() {
        for (String provider : providers) {
            String sdk = ClassNameMapper.getInstance().findSdk(dexName(provider), false);
            if (!sdk.isEmpty()) {
                ClassNameMapper.getInstance().getSdk(sdk).setUsesProviders(true);
                ClassNameMapper.getInstance().getSdk(sdk).addProvider(provider);
            }
        }
        providers.clear();
    }

    /**
     * Name of a manifest class in the dex (after proguard renaming), dotted
     */
    private static String dexName(String pName) {
        String mapped = mappings.get(pName);
        return mapped != null ? mapped : pName;
    }

    /**
     * Get the application class
     * @return Application class (internal name), android/app/Application by default
     */
    public static String getApplicationClass() {
        if (AppInfo.getInstance().isDefaultApplication()) {
            return "android/app/Application";
        }
        return dexName(AppInfo.getInstance().getApplicationName()).replace('.', '/');
    }

    /**
     * Get the main (launcher) activity
     * @return Main activity (internal name), empty if none
     */
    public static String getMainActivityName() {
        String mainActivity = AppInfo.getInstance().getMainActivity();
        return mainActivity == null ? "" : dexName(mainActivity).replace('.', '/');
    }
}
