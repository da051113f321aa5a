/*
 * Command-line entry point for the wrapper tool. main picks a helper by its first argument:
 * calling DebugHelper.listDex, passing a text file through DebugHelper.encrypt, merging two jars,
 * or otherwise wrapping an app. Wrapping first lets setRunMode switch AppInstrumenter features
 * from an optional leading flag. It then loads the configuration file, reads optional build info,
 * and hands the parsed paths and boolean switches to AppInstrumenter.run. The output directories
 * and build info are kept in static fields that the getters expose, and they stay null until wrap
 * has set them.
 */
package com.safedk.appwrapper;

import com.safedk.appwrapper.logging.DefaultWrapperLogger;
import com.safedk.appwrapper.logging.IWrapperLoggable;
import belnodor.debug.DebugHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Binds the AppInstrumenter to the resources in and around the app
 */
public class AppWrapper {
    /**
     * Whole text of the build info file decoded as UTF-8; stays null when build_info_path is
     * absent or the file cannot be read.
     */
    private static String buildInfo;
    private static String outputDirectory;
    private static String dexOutputDirectory;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("no arguments were supplied");
        }
        // Only the first argument is matched here. Any other value, including a run mode flag such
        // as --full-dex or a bare configuration path, falls through to wrap, which inspects
        // args[0] again.
        switch (args[0]) {
            case "--list-main":
                listDexFile(args);
                break;
            case "--encrypt-list":
                encryptList(args);
                break;
            case "--combine-jars":
                combineJars(args);
                break;
            default:
                wrap(args,new DefaultWrapperLogger());
        }
    }

    /**
     * Expects exactly the flag plus two paths, passed in order to AppInstrumenter.mergeJars. An
     * IOException is printed rather than rethrown, so main still returns normally.
     */
    private static void combineJars(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }

        try {
            AppInstrumenter.mergeJars(args[1], args[2]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three-argument contract as combineJars: both paths go to DebugHelper.listDex, and read
     * errors are only printed.
     */
    private static void listDexFile(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }

        try {
            DebugHelper.listDex(args[1], args[2]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads args[1] whole as text with the platform default charset and writes the result of
     * DebugHelper.encrypt to args[2], replacing any existing content. Any exception goes to
     * AppInstrumenter.logException instead of propagating.
     */
    private static void encryptList(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }

        String toEncryptFilePath = args[1];
        String encryptedFilePath = args[2];
        FileOutputStream fileOutputStream = null;
        try {
            String text = new String(Files.readAllBytes(Paths.get(toEncryptFilePath)));
            String encrypt = DebugHelper.encrypt(text);
            File file = new File(encryptedFilePath);
            fileOutputStream = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream.write(encrypt.getBytes());
            fileOutputStream.flush();
        } catch (Exception e) {
            AppInstrumenter.logException(e);
        } finally {
            // The stream is still null when reading or encrypting failed before it was opened, so
            // close is skipped in that case.
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException ie) {
                    // close failures are ignored
                }
            }
        }
    }

    /**
     * Wraps the application according to the configuration file named in the
     * arguments.
     *
     * @param args          an optional run mode flag followed by the path of the
     *                      configuration file
     * @param wrapperLogger the logging entity handed to the instrumenter
     */
    public static void wrap(String[] args, IWrapperLoggable wrapperLogger) throws Exception {
        int argIndex;
        AppInstrumenter appInstrumenter = new AppInstrumenter();
        // argIndex is 1 after a run mode flag and 0 otherwise, so args[argIndex] is the
        // configuration path; for example, ["--full-dex", "w.properties"] loads w.properties.
        argIndex = setRunMode(appInstrumenter, args);

        WrapperProperties prop = WrapperProperties.getInstance().loadFrom(args[argIndex]);
        // Must follow loadFrom, because readBuildInfo looks up build_info_path through
        // WrapperProperties.getInstance() rather than through prop.
        readBuildInfo();

        outputDirectory = prop.getProperty("output_dir");
        dexOutputDirectory = prop.getProperty("dex_output_dir");

        // Both lists stay null when their key is absent. A present value is split on
        // File.pathSeparator, so "a.jar:b.jar" on Unix gives [a.jar, b.jar].
        List<String> inputClassPath = null, manifestPath = null;
        if (prop.getProperty("input_classpath") != null) {
            inputClassPath = Arrays.asList(prop.getProperty("input_classpath").split(File.pathSeparator));
        }

        if (prop.getProperty("manifest_path") != null) {
            manifestPath = Arrays.asList(prop.getProperty("manifest_path").split(File.pathSeparator));
        }

        appInstrumenter.setDirs(prop.getProperty("version_name"),
                prop.getProperty("version_code"));

        String jarPath = prop.getProperty("boot_classpath");
        String resFolder = prop.getProperty("resources_dir");
        String sdkListPath = prop.getProperty("sdks_list_path");
        String permissionsPath = prop.getProperty("permissions_path");
        String supportMultidexStr = prop.getProperty("support_multidex");
        // An absent support_multidex or is_debug_build means true, while minimal_main_dex, is_ilog
        // and offline_mode default to false. A present value counts as true only if it equals
        // "true" ignoring case, so "yes" gives false.
        boolean supportMultidex = supportMultidexStr == null || Boolean.parseBoolean(supportMultidexStr);
        String multidexKeepFile = prop.getProperty("multidex_keep_path");
        String isDebugBuildStr = prop.getProperty("is_debug_build");
        boolean isDebugBuild = isDebugBuildStr == null || Boolean.parseBoolean(isDebugBuildStr);
        String minimalMainDexStr = prop.getProperty("minimal_main_dex");
        boolean minimalMainDex = minimalMainDexStr != null && Boolean.parseBoolean(minimalMainDexStr);
        String isIlogStr = prop.getProperty("is_ilog");
        boolean isIlog = isIlogStr != null && Boolean.parseBoolean(isIlogStr);
        String outputFolder = prop.getProperty("output_dir");
        String proguardMappingPath = prop.getProperty("proguard_mapping_path");
        String sdkVersionsPath = prop.getProperty("sdks_versions_path");
        String offlineModeStr = prop.getProperty("offline_mode");
        boolean offlineMode = offlineModeStr != null && Boolean.parseBoolean(offlineModeStr);
        appInstrumenter.run(inputClassPath, jarPath, resFolder, manifestPath, sdkListPath,
                permissionsPath, supportMultidex, multidexKeepFile, isDebugBuild, minimalMainDex,
                isIlog, sdkVersionsPath, offlineMode, wrapperLogger);
}


    /**
     * Each flag mode requires exactly two arguments and the bare form exactly one, so a wrong
     * count throws IllegalArgumentException before any configuration is read. The switches are set
     * on the shared instrumenter, which wrap later runs.
     */
    private static int setRunMode(AppInstrumenter appInstrumenter, String[] args) {
        int argIndex;

        if (args.length == 0)
            throw new IllegalArgumentException("No arguments found");

        switch (args[0]) {
            case "--only-analyze":
                assertArgumentCount(args.length, 2);
                appInstrumenter.disableAnalysis();
                appInstrumenter.disableInstrumentation();
                appInstrumenter.enableManifest();
                appInstrumenter.enableFileLogging();
                argIndex = 1;
                break;
            case "--new-manifest":
                assertArgumentCount(args.length, 2);
                appInstrumenter.disableInstrumentation();
                appInstrumenter.disableSdkExtraction();
                argIndex = 1;
                break;
            case "--full-dex":
                assertArgumentCount(args.length, 2);
                argIndex = 1;
                break;
            case "--dex-no-app-class":
                appInstrumenter.disableAnalysis();
                appInstrumenter.enableSkipWrapping();
                assertArgumentCount(args.length, 2);
                argIndex = 1;
                break;
            case "--dex-no-manifest":
                assertArgumentCount(args.length, 2);
                appInstrumenter.disableAnalysis();
                argIndex = 1;
                break;
            case "--no-manifest":
                assertArgumentCount(args.length, 2);
                appInstrumenter.disableAnalysis();
                argIndex = 1;
                break;
            default:
                assertArgumentCount(args.length, 1);
                argIndex = 0;
                break;
        }
        return argIndex;
    }

    /**
     * Checks for an exact count, not a minimum, so trailing extra arguments are rejected too.
     */
    private static void assertArgumentCount(int argsCount, int argsCountExpected) {
        if (argsCount != argsCountExpected) {
            throw new IllegalArgumentException(
                    "Incorrect number of arguments: " +
                            "expected " + argsCountExpected + ", " +
                            "found " + argsCount);
        }
    }

    private static void readBuildInfo() {

        String buildInfoPath = WrapperProperties.getInstance().getProperty("build_info_path");
        if (buildInfoPath != null) {
            try {
                byte[] encoded = Files.readAllBytes(Paths.get(buildInfoPath));
                buildInfo = new String(encoded, "UTF-8");
            } catch (IOException e) {
                // build info stays unset when the file can't be read
            }
        }
    }

    /**
     * Returns null until wrap has successfully read a build info file.
     */
    public static String getBuildInfo() {
        return buildInfo;
    }

    public static String getOutputDirectory() {
        return outputDirectory;
    }

    public static String getDexOutputDirectory() {
        return dexOutputDirectory;
    }
}
