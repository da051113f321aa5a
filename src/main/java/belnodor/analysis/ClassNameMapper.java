package belnodor.analysis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.appwrapper.AppInstrumenter;
import belnodor.debug.DebugHelper;

/**
 * Maps class names to the SDKs of the SDK list
 * Singleton
 *
 * The SDK list is a JSON array with one object per SDK ("package", "name", "uuid", "adapter_uuid",
 * "packages", "enabled", "visible", "fabric_kit"), either plain or encrypted by
 * DebugHelper.encrypt. The versions file is a JSON object from SDK package to version.
 */
public final class ClassNameMapper {

    private static ClassNameMapper instance = null;

    private String listPath = null;
    private String versionsPath = null;
    /**
     * SDKs keyed by SDK package, in list order
     */
    private Map<String, SdkInfo> sdks = new LinkedHashMap<String, SdkInfo>();
    /**
     * Package prefix (dotted, no trailing dot) to SDK package
     */
    private Map<String, String> prefixes = new LinkedHashMap<String, String>();
    /**
     * Obfuscated package prefix (dotted, with trailing dot) to SDK package, from the proguard mapping
     */
    private Map<String, String> packageMappings = new LinkedHashMap<String, String>();

    private ClassNameMapper() {
    }

    public static ClassNameMapper getInstance() {
        if (instance == null) {
            instance = new ClassNameMapper();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Load the SDK list and the SDK versions
     * @param pListPath SDK list path
     * @param pVersionsPath SDK versions path, may be null
     */
    public final void loadMapping(String pListPath, String pVersionsPath) {
        listPath = pListPath;
        versionsPath = pVersionsPath;
        try {
            String text = new String(Files.readAllBytes(Paths.get(pListPath)), StandardCharsets.UTF_8).trim();
            if (!text.startsWith("[")) {
                text = DebugHelper.decrypt(text);
            }
            JsonArray list = JsonParser.parseString(text).getAsJsonArray();
            for (JsonElement element : list) {
                JsonObject entry = element.getAsJsonObject();
                SdkInfo sdk = addSdk(entry.get("package").getAsString());
                if (entry.has("name")) sdk.setName(entry.get("name").getAsString());
                if (entry.has("uuid")) sdk.setUuid(entry.get("uuid").getAsString());
                if (entry.has("adapter_uuid")) sdk.setAdapterUuid(entry.get("adapter_uuid").getAsString());
                if (entry.has("enabled")) sdk.setEnabled(entry.get("enabled").getAsBoolean());
                if (entry.has("visible")) sdk.setVisible(entry.get("visible").getAsBoolean());
                if (entry.has("fabric_kit")) sdk.setFabricKit(entry.get("fabric_kit").getAsBoolean());
                if (entry.has("packages")) {
                    for (JsonElement pkg : entry.getAsJsonArray("packages")) {
                        sdk.getPackages().add(pkg.getAsString());
                        prefixes.put(pkg.getAsString(), sdk.getSdkPackage());
                    }
                }
            }
            if (pVersionsPath != null) {
                JsonObject versions = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(pVersionsPath)),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : versions.entrySet()) {
                    SdkInfo sdk = sdks.get(entry.getKey());
                    if (sdk != null) {
                        sdk.setVersion(entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            AppInstrumenter.logException(e);
        }
    }

    /**
     * Load the SDK list again from the paths given to loadMapping, if it is not loaded
     */
    public final void load() {
        if (sdks.isEmpty() && listPath != null) {
            loadMapping(listPath, versionsPath);
        }
    }

    private SdkInfo addSdk(String pSdkPackage) {
        SdkInfo sdk = sdks.get(pSdkPackage);
        if (sdk == null) {
            sdk = new SdkInfo(pSdkPackage);
            sdks.put(pSdkPackage, sdk);
            prefixes.put(pSdkPackage, pSdkPackage);
        }
        return sdk;
    }

    /**
     * Dotted form of a class name given as descriptor, internal or dotted name
     */
    private static String toDotted(String pName) {
        String name = pName;
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        return name.replace('/', '.');
    }

    /**
     * Find the SDK a class or package belongs to (the longest matching SDK package)
     * @param pName Class name (descriptor, internal or dotted name)
     * @param pMarkUsed Also mark the SDK found as used
     * @return SDK package, or empty string if none
     */
    public final String findSdk(String pName, boolean pMarkUsed) {
        String name = toDotted(pName);
        String found = "";
        int foundLength = -1;
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            String prefix = entry.getKey();
            if ((name.equals(prefix) || name.startsWith(prefix + ".")) && prefix.length() > foundLength) {
                found = entry.getValue();
                foundLength = prefix.length();
            }
        }
        if (found.isEmpty()) {
            for (Map.Entry<String, String> entry : packageMappings.entrySet()) {
                if (name.startsWith(entry.getKey()) && entry.getKey().length() > foundLength) {
                    found = entry.getValue();
                    foundLength = entry.getKey().length();
                }
            }
        }
        if (pMarkUsed && !found.isEmpty()) {
            setUsed(found, true);
        }
        return found;
    }

    /**
     * SDK package of a class, or empty string
     */
    public final String normalizeName(String pName) {
        return findSdk(pName, false);
    }

    /**
     * Is the name in an SDK, or a package that holds an SDK?
     * @param pName Class or package name
     * @return true if so
     */
    public final boolean isSdkPackage(String pName) {
        if (pName.isEmpty()) {
            return false;
        }
        String name = toDotted(pName);
        if (!findSdk(name, false).isEmpty()) {
            return true;
        }
        for (String prefix : prefixes.keySet()) {
            if (prefix.startsWith(name + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record that an SDK package is obfuscated to another package prefix
     * @param pSdkName Class name whose SDK is mapped (dotted)
     * @param pReplacement Obfuscated package prefix, ending with a dot
     */
    public final void addPackageMapping(String pSdkName, String pReplacement) {
        String sdk = findSdk(pSdkName, false);
        if (!sdk.isEmpty()) {
            packageMappings.put(pReplacement, sdk);
        }
    }

    /**
     * Does a call from the out class into the SDK cross the SDK's border?
     * @param pMappedName SDK package of the owner class
     * @param pOwnerName Owner class name
     * @param pOutClass Calling class name
     * @return true if the calling class is not in the same SDK
     */
    public final boolean matches(String pMappedName, String pOwnerName, String pOutClass) {
        return pMappedName.equals(findSdk(pOwnerName, false)) && !pMappedName.equals(findSdk(pOutClass, false));
    }

    public final SdkInfo getSdk(String pSdkPackage) {
        return sdks.get(pSdkPackage);
    }

    public final SdkInfo getSdkInfo(String pSdkPackage) {
        return sdks.get(pSdkPackage);
    }

    /**
     * Get SDK packages in list order
     * @return SDK packages
     */
    public final ArrayList<String> getSdkNames() {
        return new ArrayList<String>(sdks.keySet());
    }

    /**
     * Mark an SDK used (or unused)
     * @param pSdkPackage SDK package
     * @param pUsed Used
     */
    public final void setUsed(String pSdkPackage, boolean pUsed) {
        SdkInfo sdk = sdks.get(pSdkPackage);
        if (sdk != null) {
            sdk.setUsed(pUsed);
        }
    }

    /**
     * Add an SDK entry for a hook label, if missing, and mark it
     * @param pSdkPackage SDK package
     * @param pUsed Used
     */
    public final void addEntry(String pSdkPackage, boolean pUsed) {
        addSdk(pSdkPackage).setUsed(pUsed);
    }

    /**
     * Count the declared methods and public classes of each SDK from the class registry
     * @param pLog Log the counts
     */
    public final void updateStatistics(boolean pLog) {
        for (SdkInfo sdk : sdks.values()) {
            sdk.setMethodsCount(0);
        }
        Iterator iter = ClassRegistry.getInstance().getClasses().values().iterator();
        while (iter.hasNext()) {
            ClassInfo info = (ClassInfo)iter.next();
            SdkInfo sdk = sdks.get(findSdk(info.getName(), false));
            if (sdk == null) {
                continue;
            }
            if (info.isPublic()) {
                sdk.addPublicClass(info.getName());
            }
            int count = 0;
            for (Object method : info.getMethods()) {
                if (((SdkClassRef)method).isDeclared()) {
                    count++;
                }
            }
            sdk.setMethodsCount(sdk.getMethodsCount() + count);
        }
        if (pLog) {
            AppInstrumenter.getLogger().debug(toString());
        }
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("SDKs:");
        for (SdkInfo sdk : sdks.values()) {
            builder.append(System.getProperty("line.separator")).append(sdk.toString());
        }
        return builder.toString();
    }
}
