/*
 * Runs one pass of the app-wrapping pipeline. The constructor resets the singletons it relies on,
 * and the package-private setters switch stages on or off. run then loads the mapping, config and
 * boot class path, collects manifest components either from a JSON file or through AppInfo, and
 * extracts SDK interfaces from the input archives. It goes on to analyze app components,
 * instruments the dex files and writes app_output.json. Order matters because each stage reads
 * singleton state, such as ClassNameMapper's SDK entries, that earlier stages fill in. The static
 * logger is set by run and read by the static helpers.
 */
package com.safedk.appwrapper;

import com.safedk.appwrapper.dexInstrumentors.BootClassPath;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentorRegistry;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;
import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.appwrapper.logging.UsageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

import belnodor.analysis.ActivityMethodFilter;
import belnodor.analysis.ArchiveSet;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.DexStatistics;
import belnodor.analysis.IndexedName;
import belnodor.analysis.LifecycleHooks;
import belnodor.analysis.PackageTrie;
import belnodor.analysis.ReplacementUtils;
import belnodor.analysis.SdkClassRef;
import belnodor.analysis.SdkInfo;
import belnodor.analysis.SdkMethodRef;
import belnodor.analysis.ViewRegistry;
import belnodor.dispatch.DexUtils;
import belnodor.dispatch.SdkAnalyzerImpl;
import belnodor.dispatch.SdkUsageAnalyzerImpl;
import belnodor.config.ClassMapTable;
import belnodor.config.ConfigLoader;
import belnodor.config.SettingsMap;
import belnodor.debug.DebugHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Gson;
import belnodor.sdk.AnalysisSetup;
import belnodor.sdk.AppInfo;
import belnodor.manifest.ManifestProcessor;
import belnodor.sdk.ProgenyDetector;
import belnodor.sdk.SdkAnalyzer;
import belnodor.sdk.SdkInterfaceExtractor;
import belnodor.sdk.SdkUsageAnalyzer;

public class AppInstrumenter {
    /**
     * Assigned at the start of run and read by logException, getLogger and writeReport. The
     * constructor clears it, so these helpers must only be used once run has set it.
     */
    static IWrapperLoggable logger;
    /**
     * Stage switches read by run. Analysis, instrumentation and SDK extraction start on; manifest
     * JSON input, file logging and wrap skipping start off. Each setter only flips its flag one
     * way.
     */
    private boolean analysisEnabled = true;
    private boolean instrumentationEnabled = true;
    private boolean sdkExtractionEnabled = true;
    private boolean manifestEnabled = false;
    private boolean fileLoggingEnabled = false;
    private boolean skipWrapping = false;
    /**
     * Passed to AppInfo.load only in the non-manifest branch of run.
     */
    private String classesDir;
    private String resourcesDir;
    /**
     * Regex shared with RegexFilenameFilter. clearDirectory stores it here just before listing, so
     * the filter sees the current pattern.
     */
    static String  fileNamePattern;

    /**
     * Resets singleton state and the static logger, so that data from an earlier run in the same
     * process does not carry into this one.
     */
    AppInstrumenter() {
        ClassNameMapper.resetInstance();
        ClassRegistry.resetInstance();
        ActivityMethodFilter.resetInstance();
        LifecycleHooks.resetInstance();
        ReplacementUtils.resetInstance();
        AppInfo.resetInstance();
        DexInstrumentorRegistry.resetInstance();
        BootClassPath.reset();
        logger = null;
        WeavingReport.resetInstance();
        WrapperProperties.reset();
        DexStatistics.resetInstance();
        ViewRegistry.resetInstance();
        ProguardMapper.reset();
        PackageTrie.resetInstance();
        UsageLogger.resetInstance();
    }

    final void disableAnalysis() { analysisEnabled = false;  }

    final void disableInstrumentation() { instrumentationEnabled = false; }

    final void disableSdkExtraction() { sdkExtractionEnabled = false; }

    final void enableSkipWrapping() { skipWrapping = true; }

    final void setDirs(String classesDir, String resourcesDir) {
        this.classesDir = classesDir;
        this.resourcesDir = resourcesDir;
    }

    final void enableManifest() { manifestEnabled = true; }

    final void enableFileLogging() { fileLoggingEnabled = true;  }

    /**
     * Runs the stages in a fixed order: mapping, config, boot class path, optional usage-log
     * header, manifest components, ManifestProcessor.process, SDK extraction, debug dump,
     * component analysis, dex instrumentation, and finally the report. The report is written only
     * if extraction or instrumentation ran.
     */
    final void run(List inputPaths,
            String androidJarPath, String appPath, List manifestPaths,
            String mappingFilePath, String configFilePath, boolean supportMultidex,
            String multidexKeepPath, boolean isDebugBuild, boolean minimalMainDex,
            boolean isIlog, String sdkVersionsPath, boolean offlineMode, IWrapperLoggable iWrapperLoggable) {
        logger = iWrapperLoggable;
        if (mappingFilePath != null) {
            ClassNameMapper.getInstance().loadMapping(mappingFilePath, sdkVersionsPath);
        }
        if (configFilePath != null) {
            ConfigLoader.load(configFilePath);
        }
        if (androidJarPath != null) {
            BootClassPath.getInstance().setClassPath(androidJarPath);
        }
        // If the header cannot be written because of a FileNotFoundException, usage logging is
        // switched back off and the run carries on.
        if (fileLoggingEnabled) {
            // This local shadows the static logger field, so inside this block "logger" means the
            // UsageLogger.
            UsageLogger logger = UsageLogger.getInstance();
            logger.setEnabled(true);
            try {
                logger.writeHeader();
            } catch (FileNotFoundException e) {
                logger.setEnabled(false);
                e.printStackTrace();
            }
        }
        AppInfo appInfo = AppInfo.getInstance();
        // In manifest mode only the first entry of manifestPaths is read. It must be a JSON object
        // holding the arrays activities, services, receivers, providers, views and fragments;
        // getAsJsonArray yields null for a missing key, and size() would then throw. Only
        // FileNotFoundException is caught here.
        if (manifestEnabled) {
            AnalysisSetup analysisSetup = new AnalysisSetup();
            String manifestPath = (String) manifestPaths.get(0);
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(new File(manifestPath));
                JsonParser jsonParser = new JsonParser();
                JsonObject manifestObj = (JsonObject) jsonParser.parse(fileReader);
                JsonArray activities = manifestObj.getAsJsonArray("activities");
                for (int i=0; i < activities.size(); i++) {
                    String activityName = activities.get(i).getAsString();
                    // findSdk maps a component name to the key of the SDK that owns it. An empty
                    // string means no known SDK owns it, and the component is then skipped.
                    String className = ClassNameMapper.getInstance().findSdk(activityName, false);
                    if (!className.isEmpty()) {
                        ClassNameMapper.getInstance().getSdk(className).setUsesActivities(true);
                        ClassNameMapper.getInstance().getSdk(className).addActivity(activityName);
                        UsageLogger.getInstance().logComponent(className, activityName);
                    }
                }
                JsonArray services = manifestObj.getAsJsonArray("services");
                for (int i=0; i < services.size(); i++) {
                    String serviceName = services.get(i).getAsString();
                    String className = ClassNameMapper.getInstance().findSdk(serviceName, false);
                    if (!className.isEmpty()) {
                        ClassNameMapper.getInstance().getSdk(className).setUsesServices(true);
                        ClassNameMapper.getInstance().getSdk(className).addService(serviceName);
                        UsageLogger.getInstance().logComponent(className, serviceName);
                    }
                }
                JsonArray receivers = manifestObj.getAsJsonArray("receivers");
                for (int i=0; i < receivers.size(); i++) {
                    String receiverName = receivers.get(i).getAsString();
                    String className = ClassNameMapper.getInstance().findSdk(receiverName, false);
                    if (!className.isEmpty()) {
                        ClassNameMapper.getInstance().getSdk(className).setUsesReceivers(true);
                        ClassNameMapper.getInstance().getSdk(className).addReceiver(receiverName);
                        UsageLogger.getInstance().logComponent(className, receiverName);
                    }
                }
                JsonArray providers = manifestObj.getAsJsonArray("providers");
                for (int i=0; i < providers.size(); i++) {
                    String providerName = providers.get(i).getAsString();
                    String className = ClassNameMapper.getInstance().findSdk(providerName, false);
                    // Every provider is registered with ManifestProcessor, whether or not an SDK
                    // owns it. This differs from activities, services and receivers.
                    ManifestProcessor.registerProvider(providerName);
                    if (!className.isEmpty()) {
                        ClassNameMapper.getInstance().getSdk(className).setUsesProviders(true);
                        ClassNameMapper.getInstance().getSdk(className).addProvider(providerName);
                        UsageLogger.getInstance().logComponent(className, providerName);
                    }
                }
                JsonArray views = manifestObj.getAsJsonArray("views");
                for (int i=0; i < views.size(); i++) {
                    String viewName = views.get(i).getAsString();
                    // Views and fragments go into ViewRegistry regardless of ownership, and a
                    // fragment is recorded on its SdkInfo with addView, the same as a view.
                    ViewRegistry.getInstance().addView(viewName);
                    String className = ClassNameMapper.getInstance().findSdk(viewName, false);
                    if (!className.isEmpty()) {
                        ClassNameMapper.getInstance().getSdk(className).addView(viewName);
                        UsageLogger.getInstance().logComponent(className, viewName);
                    }
                }
                JsonArray fragments = manifestObj.getAsJsonArray("fragments");
                for (int i=0; i < fragments.size(); i++) {
                    String fragmentName = fragments.get(i).getAsString();
                    ViewRegistry.getInstance().addView(fragmentName);
                    String className = ClassNameMapper.getInstance().findSdk(fragmentName, false);
                    if (!className.isEmpty()) {
                        ClassNameMapper.getInstance().getSdk(className).addView(fragmentName);
                        UsageLogger.getInstance().logComponent(className, fragmentName);
                    }
                }
            } catch (FileNotFoundException e) {
                logException(e);
            } finally {
                if (fileReader != null) try {
                    fileReader.close();
                } catch (IOException e) {
                    logException(e);
                }
            }
        }
        else {
            // AppInfo reads the manifests itself here. The third argument is true only when SDK
            // extraction and instrumentation are both off, that is, in an analysis-only run.
            appInfo.load(manifestPaths, appPath,  !sdkExtractionEnabled && !instrumentationEnabled, classesDir, resourcesDir);
            appInfo.setSupportMultidex(supportMultidex);
        }
        // Runs in both branches, after the components are known and before extraction, which calls
        // ManifestProcessor.postProcess later.
        ManifestProcessor.process();

        if (sdkExtractionEnabled) {
            extractAndAnalyzeSdks(inputPaths, appInfo.getAppPath(), supportMultidex);
        }
        // A run that extracts but does not instrument dumps debug info and the mapper contents
        // instead of going on to instrumentation.
        if (sdkExtractionEnabled && !instrumentationEnabled) {
            DebugHelper.printDebugInfo();
            iWrapperLoggable.debug(ClassNameMapper.getInstance().toString());
        }
        // Component analysis follows extraction, so the SDK data filled in by
        // extractAndAnalyzeSdks is already present.
        if (analysisEnabled) {
            appInfo.analyzeActivities();
            appInfo.analyzeServices();
            appInfo.analyzeReceivers();
            appInfo.analyzeProviders();
            appInfo.analyzeViews();
        }

        // DexUtils.prepare runs before the instrumenter is built. The elapsed time of
        // instrumentDexFiles is logged in milliseconds.
        if (instrumentationEnabled) {
            DexUtils.prepare();
            DexInstrumenter dexInstrumenter = new DexInstrumenter(
                    supportMultidex,
                    multidexKeepPath,
                    minimalMainDex,
                    isIlog,
                    skipWrapping,
                    offlineMode);
            long startTime = System.currentTimeMillis();
            dexInstrumenter.instrumentDexFiles(inputPaths);
            logger.info("\nInstrumentation took " +  (System.currentTimeMillis() - startTime) + " ms\n");
        }
        // transformationsDone is true only when instrumenting. The AdMob check runs only when not
        // instrumenting, so exactly one of the two flags is set.
        if (sdkExtractionEnabled || instrumentationEnabled) {
            // Generate report
            writeReport(instrumentationEnabled, !instrumentationEnabled);
        }

    }

    /**
     * Loads the library archives, extracts SDK interfaces, refreshes the statistics, detects
     * progenies and post-processes the manifest. Only when not instrumenting does it also mark
     * used views and run the usage and SDK analyzers. An IOException is logged rather than
     * rethrown, so run goes on with whatever was gathered.
     */
    private void extractAndAnalyzeSdks(List inputPaths, String appPath, boolean supportMultidex) {
        SdkInterfaceExtractor sdkInterfaceExtractor = new SdkInterfaceExtractor(instrumentationEnabled);
        SdkUsageAnalyzer sdkUsageAnalyzer = new SdkUsageAnalyzerImpl();
        SdkAnalyzer sdkAnalyzer = new SdkAnalyzerImpl();
        ProgenyDetector progenyDetector = new ProgenyDetector();

        ArchiveSet archives = null;
        try {
            List libraries = new ArrayList();
            // when instrumenting, the last input path is left out
            int startPos = instrumentationEnabled ? 1  : 0;
            // Example: inputs [a.jar, b.jar, app.jar] give libraries [a.jar, b.jar] when
            // instrumenting, and all three otherwise.
            for (int i = 0; i < inputPaths.size() - startPos; i++) {
                libraries.add(inputPaths.get(i));
            }
            archives = sdkInterfaceExtractor.loadArchives(libraries);

            long startTime = System.currentTimeMillis();
            sdkInterfaceExtractor.extractSdksInterface(archives);
            logger.debug("\nextractSdksInterface took: " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
            // Statistics are updated after interface extraction and before progeny detection,
            // which follows directly.
            ClassNameMapper.getInstance().updateStatistics(false);

            startTime = System.currentTimeMillis();
            progenyDetector.detectProgenies();

            logger.debug("detectProgenies took: " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");

            ManifestProcessor.postProcess();

            // Usage analysis runs only in non-instrumenting runs. markUsedViewsHierarchy comes
            // first, then analyzeSdksUsage, then sdkAnalyzer.analyze, each on the same open
            // archives.
            if (!instrumentationEnabled) {
                startTime = System.currentTimeMillis();
                ProgenyDetector.markUsedViewsHierarchy();
                logger.debug("MarkUsedViewsHierarchy took: " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                sdkUsageAnalyzer.analyzeSdksUsage(archives);
                logger.debug("analyzeSdksUsage took: " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                sdkAnalyzer.analyze(archives);
                logger.debug("sdk analyzer took: " + String.valueOf(System.currentTimeMillis() - startTime) + " ms\n");
            }
        } catch (IOException e) {
            logException(e);
        } finally {
            // The jars are closed whether or not the analysis went through.
            if (archives != null) {
                try {
                    archives.closeJars();
                } catch (IOException e) {
                    logException(e);
                }
            }
        }
    }

    /**
     * Splits inputJars on the platform path separator and drops repeated paths through a HashSet,
     * so the order in which jars are read is unspecified. For an entry name found in several jars,
     * the first copy written wins. Data is copied in 1024-byte chunks, and the output file is
     * created or overwritten.
     */
    static void mergeJars(String inputJars, String mergedJar) throws IOException {
        Set<String> jarSet = new HashSet<>(Arrays.asList(inputJars.split(File.pathSeparator)));
        JarOutputStream target = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(mergedJar);
            target = new JarOutputStream(fileOutputStream);
            for (String jarPath : jarSet) {
                FileInputStream fis = new FileInputStream(jarPath);
                JarInputStream jarInfo = null;
                try {
                    jarInfo = new JarInputStream(fis);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    JarEntry jarEntry = null;
                    while ((jarEntry = jarInfo.getNextJarEntry()) != null) {
                        try {
                            target.putNextEntry(jarEntry);
                        } catch (ZipException e) {
                            // A ZipException whose message mentions a duplicate entry skips that
                            // entry. Its data is never read, and getNextJarEntry moves past it.
                            // Any other ZipException propagates.
                            if (e.getMessage().contains("duplicate entry")) {
                                continue;
                            } else {
                                throw e;
                            }
                        }
                        while ((bytesRead = jarInfo.read(buffer, 0, 1024)) != -1) {
                            target.write(buffer, 0, bytesRead);
                        }
                    }
                } finally {
                    // Each input jar is closed even if copying fails, before the next one is
                    // opened.
                    if (jarInfo != null) jarInfo.close();
                    fis.close();
                }
            }
        } finally {
            if (target != null) target.close();
            if (fileOutputStream != null) fileOutputStream.close();
        }

    }

    /**
     * Deletes the files in dirPath whose whole name matches regexPattern. For example, ".*\\.dex"
     * removes classes.dex but not classes.dex.bak. If the path is missing or not a directory,
     * listFiles returns null and nothing happens. Failed deletions are ignored.
     */
    public static void clearDirectory(String dirPath, String regexPattern) {
        fileNamePattern = regexPattern;
        File dir = new File(dirPath);
        File[] files = dir.listFiles(new RegexFilenameFilter());
        if (files == null) return;
        for (File file : files) file.delete();
    }

    /**
     * First builds, for each SDK package, a table from method name to an empty set, and serializes
     * it into the sdks object. Then it replaces each package entry with a full SDK object. SDKs
     * that share a package pool their method names in one table, but the last SDK in getSdkNames
     * order determines the final object for that package.
     */
    private static void writeReport(boolean transformationsDone, boolean checkIfAdMobIsReallyUsed) {
        SettingsMap classMapTables = new SettingsMap();
        for (String name: ClassNameMapper.getInstance().getSdkNames()) {
            SdkInfo sdkInfo = ClassNameMapper.getInstance().getSdk(name);
            String sdkPackage = sdkInfo.getSdkPackage();
            for (SdkMethodRef method : sdkInfo.getMethodRefs()) {
                String methodName = method.getMethodName();
                if (!classMapTables.containsKey(sdkPackage)) {
                    classMapTables.put(sdkPackage, new ClassMapTable());

                }
                // The ClassMapTable stored at this key is used as a HashMap from method name to a
                // set. The sets added here stay empty.
                HashMap methodMapTable = (HashMap) classMapTables.get(sdkPackage);
                if (!methodMapTable.containsKey(methodName)) {
                    methodMapTable.put(methodName, new HashSet<String>());

                }
            }
        }
        Gson serializer = new Gson();
        JsonParser parser = new JsonParser();
        JsonObject sdks = (JsonObject) parser.parse(serializer.toJson(classMapTables));
        JsonObject appJson = new JsonObject();

        for (String name: ClassNameMapper.getInstance().getSdkNames()) {
            SdkInfo sdkInfo = ClassNameMapper.getInstance().getSdk(name);
            String sdkPackage = sdkInfo.getSdkPackage();
            JsonObject staticAnalysis = sdks.getAsJsonObject(sdkPackage);
            if (null == staticAnalysis)  staticAnalysis = new JsonObject();

            JsonObject sdk = new JsonObject();
            // An unused SDK still gets a static_analysis key, but it holds an empty object.
            if (sdkInfo.isUsed()) {
                sdk.add("static_analysis", staticAnalysis);
            }
            else {
                sdk.add("static_analysis", new JsonObject());
            }
            sdk.addProperty("methods_count", sdkInfo.getMethodsCount());
            sdk.addProperty("is_sdk_wrapped", true);
            sdk.addProperty("is_sdk_used", sdkInfo.isUsed());
            sdk.addProperty("version", sdkInfo.getVersion());

            JsonObject extraData = new JsonObject();
            if (sdkInfo.isFabricKit()) extraData.addProperty("is_fabric_kit", true);

            // AdMob is marked not really used only when all of these hold: the report is for a
            // non-instrumenting run, the SDK is "com.google.ads", it is used but not explicitly,
            // it has no usages, and every class reference is to AdvertisingIdClient.
            if (checkIfAdMobIsReallyUsed && name.equals("com.google.ads") && sdkInfo.isUsed() && !sdkInfo.isExplicitlyUsed()) {
                if (sdkInfo.getUsages().size() == 0) {
                    if (isOnlyAdvertisingIdUsage(sdkInfo)) {
                        logger.debug("\nmarking AdMob as not really used (only used for the AdvertisingId); method count = " + sdkInfo.getMethodsCount());
                        extraData.addProperty("is_really_used", false);
                    }
                }
            }

            sdk.add("extra_data", extraData);

            JsonParser dependentsParser = new JsonParser();
            // Dependents are serialized with Gson and parsed back, and the result is cast to a
            // JSON array. The key is added only when the array has entries.
            String json = serializer.toJson(sdkInfo.getDependents());
            JsonArray dependents = (JsonArray) dependentsParser.parse(json);
            if (dependents.size() > 0) {
                sdk.add("dependents", dependents);
            }
            sdks.get(sdkPackage);
            sdks.add(sdkPackage,sdk);
        }
        JsonObject outputJson = new JsonObject();
        AppInfo appInfo = AppInfo.getInstance();
        // app_name and package_name go at the top level of the output, while min_sdk, versions,
        // permissions and features go under "app". All of them are written only when
        // instrumentation ran, and min_sdk only when it is above 0.
        if (transformationsDone) {
            outputJson.addProperty("app_name", appInfo.getAppName());
            outputJson.addProperty("package_name", appInfo.getPackageName());

            if (AppInfo.getInstance().getMinSdk() > 0) {
                appJson.addProperty("min_sdk", appInfo.getMinSdk());
            }

            Set<IndexedName> versions = AppInfo.getInstance().getVersions();
            if (versions.size() > 0) {
                JsonArray versionsArray = new JsonArray();
                for (IndexedName version : versions) {
                    JsonObject versionObject = new JsonObject();
                    versionObject.addProperty("version_code", version.getIndex());
                    versionObject.addProperty("version_name", version.getName());
                    versionsArray.add(versionObject);
                }
                appJson.add("versions", versionsArray);

            }
            JsonParser permParser = new JsonParser();
            JsonArray permsArray = (JsonArray) permParser.parse(serializer.toJson(appInfo.getPermissions()));
            if (permsArray.size() > 0) {
                appJson.add("permissions", permsArray);
            }
            JsonParser featureParser = new JsonParser();
            JsonArray featuresArray = (JsonArray) featureParser.parse(serializer.toJson(appInfo.getFeatures()));
            if (featuresArray.size() > 0) {
                appJson.add("features", featuresArray);
            }
        }

        // build_info is added only for a non-empty build-info string. Its parsed JSON is extended
        // with the input properties.
        final String buildInfoStr = AppWrapper.getBuildInfo();
        if (null != buildInfoStr && !buildInfoStr.equals("")) {
            JsonObject buildInfo = parseWithInputProperties(buildInfoStr);
            appJson.add("build_info", buildInfo);
        }
        // other_sdks holds PackageTrie's leaf paths and is added only when there is at least one.
        Set<String> otherSdkPaths = PackageTrie.getInstance().getLeafPaths();
        appJson.add("sdks", sdks);
        if (otherSdkPaths.size() > 0) {
            appJson.add("other_sdks", (JsonArray) parser.parse(serializer.toJson(otherSdkPaths)));
        }
        appJson.add("dex_references", parser.parse(DexStatistics.getInstance().toJson()));
        outputJson.add("app", appJson);
        String dir = AppWrapper.getOutputDirectory();
        File output = new File(dir);
        // mkdir creates only the last directory level, so the parent of the output directory must
        // already exist.
        if (!output.exists()) {
            output.mkdir();
        }
        // The report is written as UTF-8 to <output dir>/app_output.json, replacing any earlier
        // file. Write errors are logged, not thrown.
        File file = new File(String.format("%s/%s", AppWrapper.getOutputDirectory(), "app_output.json"));
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8")){
            String outputJsonStr = outputJson.toString();
            outputStreamWriter.write(outputJsonStr, 0, outputJsonStr.length());
        } catch (IOException e) {
            logException(e);
        }
    }

    /**
     * buildInfoStr must parse to a JSON object whose rootProjectDir is a JSON primitive; otherwise
     * the lookup throws. Each WrapperProperties string property is then copied in, so properties
     * {a=1} give "input_properties": {"a": "1"}.
     */
    static JsonObject parseWithInputProperties(String buildInfoStr) {
        JsonParser buildInfoParser = new JsonParser();
        JsonObject buildInfo = (JsonObject) buildInfoParser.parse(buildInfoStr);
        buildInfo.get("rootProjectDir").getAsString();
        Set<String> propertyNames = WrapperProperties.getInstance().stringPropertyNames();
        if (null != propertyNames) {
            JsonObject inputProperties = new JsonObject();
            for (String propName : propertyNames) {
                String propValue = WrapperProperties.getInstance().getProperty(propName);
                inputProperties.addProperty(propName, propValue);
            }
            buildInfo.add("input_properties", inputProperties);
        }
        return buildInfo;
    }

    /**
     * Returns true when every class reference starts with the AdvertisingIdClient internal name,
     * so "com/google/android/gms/ads/identifier/AdvertisingIdClient$Info" passes and
     * ".../gms/ads/AdView" fails. An SDK with no class references also returns true.
     */
    static boolean isOnlyAdvertisingIdUsage(SdkInfo sdkInfo) {
        for (SdkClassRef classRef : sdkInfo.getClassRefs()) {
            if (!classRef.getClassName().startsWith("com/google/android/gms/ads/identifier/AdvertisingIdClient")) {
                return false;
            }
        }
        return true;
    }

    public static IWrapperLoggable getLogger() {
        return logger;
    }

    /**
     * Delegates to the static logger, so it must not be called before run has assigned it.
     */
    public static void logException(Exception ex) {
        logger.exception(ex);
    }
}
