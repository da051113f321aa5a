/*
 * Collects wrapper settings as string properties under the key constants and can write them to a
 * properties file. The constructor stores each optional value only when non-null and picks the
 * file location from the output directory; saveAndGetPropertiesPath then writes the table and
 * returns the file's path, and deletePropertiesFile removes it. The API key stays in a field
 * outside the table, so store() never writes it. Typed setProperty overloads turn booleans and
 * files into strings.
 */
package com.safedk.infra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class BaseWrapperProperties extends Properties {
    /**
     * Returned by getCompileUrl when no compile URL was set.
     */
    public static final String DEFAULT_API_URL = "https://api2.quality-service.example";
    public static final String API_KEY = "api_key";

    public static final String SERVER_URL = "server_url";
    public static final String COMPILE_URL = "compile_url";
    public static final String LOGGER_DEBUG_MODE = "logger_debug_mode";
    public static final String IS_ILOG = "is_ilog";
    public static final String IS_DEBUG_BUILD = "is_debug_build";
    public static final String MINIMAL_MAIN_DEX = "minimal_main_dex";

    public static final String INPUT_PATH = "input_classpath";
    public static final String BOOT_CLASSPATH = "boot_classpath";
    public static final String RESOURCES_DIR = "resources_dir";
    public static final String BUILD_INFO_PATH = "build_info_path";
    public static final String MANIFEST_PATH = "manifest_path";
    public static final String OUTPUT_DIR = "output_dir";
    public static final String DEX_OUTPUT_DIR = "dex_output_dir";
    public static final String PROGUARD_MAPPING_PATH = "proguard_mapping_path";
    public static final String MAX_SDK_KEY = "max_sdk_key";
    public static final String SDKS_LIST_PATH = "sdks_list_path";
    public static final String SDKS_VERSIONS_PATH = "sdks_versions_path";
    public static final String SUPPORT_MULTIDEX = "support_multidex";
    public static final String MULTIDEX_KEEP_PATH = "multidex_keep_path";

    private static final String PROPS_FILE_NAME = "applovin-quality-service.properties";

    File propsFile;

    String apiKey = null;

    private static final long serialVersionUID = 4112578634029874941L;

    // We are keeping the key as a separate field to avoid it to be written to the disk (which may occur by Properties).
    // Use getApiKey to access the key.
    public BaseWrapperProperties(String apiKey,
                                 String compileUrl,
                                 String serverUrl,
                                 String loggerDebugMode,
                                 String isIlog,
                                 String minimalMainDex,
                                 String outDir) {
        this.apiKey = apiKey;

        // Null values are skipped because Properties, being a Hashtable, throws
        // NullPointerException on a null value; an absent key lets getProperty fall back to its
        // default.
        if (serverUrl != null)
            this.setProperty(SERVER_URL, serverUrl);

        if (compileUrl != null)
            this.setProperty(COMPILE_URL, compileUrl);

        if (loggerDebugMode != null)
            this.setProperty(LOGGER_DEBUG_MODE, loggerDebugMode);

        if (isIlog != null)
            this.setProperty(IS_ILOG, isIlog);

        if (minimalMainDex != null)
            this.setProperty(MINIMAL_MAIN_DEX, minimalMainDex);

        // outDir must not be null; an empty string means no file, and a later save then fails with
        // IOException. mkdirs creates missing folders and simply returns false when they already
        // exist.
        if (!outDir.isEmpty()) {
            File dir = new File(outDir);
            dir.mkdirs();
            this.propsFile = new File(outDir + File.separator + PROPS_FILE_NAME);
        } else {
            this.propsFile = null;
        }
    }

    public String saveAndGetPropertiesPath() throws IOException {

        if (this.propsFile == null) {
            throw new IOException("Trying to save WrapperProperties in a null destination");
        }

        // Just in case dir does not exist yet
        this.propsFile.getParentFile().mkdirs();

        try (FileOutputStream fos = new FileOutputStream(this.propsFile)) {
            // store writes each entry as escaped key=value lines after an empty comment line and a
            // date line; try-with-resources closes the stream even if writing fails.
            this.store(fos, "");
            fos.flush();
        }

        return this.propsFile.getAbsolutePath();
    }

    public void deletePropertiesFile() {
        // Returns quietly when no file location was set or nothing has been saved yet.
        if (this.propsFile == null || !this.propsFile.exists()) {
            return;
        }

        this.propsFile.delete();
    }

    public Object setProperty(String key, boolean value) {
        return setProperty(key, Boolean.toString(value));
    }

    public Object setProperty(String key, File value) {
        // Stores the absolute path with forward slashes, e.g. C:\work\out becomes C:/work/out, so
        // store() has no backslashes to escape.
        return setProperty(key, value.getAbsolutePath().replace('\\', '/'));
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getCompileUrl() {
        return this.getProperty(COMPILE_URL, DEFAULT_API_URL);
    }
}
