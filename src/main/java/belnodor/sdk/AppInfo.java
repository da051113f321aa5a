/*
 * AppInfo is a lazily created singleton that load() fills by parsing each manifest path with a
 * namespace-aware DOM parser and merging the result into insertion-ordered sets, so a component
 * declared in two manifests is kept once. For package, application class, label and launcher
 * activity, the first value found wins, while minSdk keeps the last uses-sdk read. Once SDK lookup
 * is possible, the analyze methods match each stored component, and each dotted tag in the layout
 * files, to an SDK through ClassNameMapper, log it and mark the matching SdkInfo. resetInstance
 * drops all of this, so the next getInstance starts empty.
 */
package belnodor.sdk;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.safedk.appwrapper.AppInstrumenter;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.IndexedName;
import belnodor.analysis.SdkInfo;
import belnodor.analysis.ViewRegistry;
import com.safedk.appwrapper.logging.UsageLogger;

/**
 * The app as its AndroidManifest.xml files and resources describe it
 * Singleton
 */
public final class AppInfo {

    /**
     * attr reads attributes in this namespace through getAttributeNS, which only resolves them
     * because load makes the factory namespace aware.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static AppInfo instance = null;

    private String appPath;
    private boolean supportMultidex = false;
    private String appName;
    private String packageName;
    private String applicationName;
    private String mainActivity;
    /**
     * Stays 0 unless a uses-sdk element gives minSdkVersion.
     */
    private int minSdk = 0;
    private Set<IndexedName> versions = new LinkedHashSet<IndexedName>();
    private Set<String> permissions = new LinkedHashSet<String>();
    private Set<String> features = new LinkedHashSet<String>();
    private Set<String> activities = new LinkedHashSet<String>();
    private Set<String> services = new LinkedHashSet<String>();
    private Set<String> receivers = new LinkedHashSet<String>();
    private Set<String> providers = new LinkedHashSet<String>();

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Read the manifests
     * @param pManifestPaths AndroidManifest.xml paths; all are merged
     * @param pAppPath Resources folder of the app
     * @param pManifestOnly Neither SDK extraction nor instrumentation runs
     * @param pVersionName Version name given in the wrapper properties, or null
     * @param pVersionCode Version code given in the wrapper properties, or null
     */
    public final void load(List pManifestPaths, String pAppPath, boolean pManifestOnly, String pVersionName, String pVersionCode) {
        appPath = pAppPath;
        // Integer.parseInt throws NumberFormatException on a non-numeric code, and that escapes
        // load before any manifest is read.
        if (pVersionCode != null && !pVersionCode.isEmpty()) {
            versions.add(new IndexedName(Integer.parseInt(pVersionCode), pVersionName));
        }
        // With no manifest list, only the app path and the property version are recorded.
        if (pManifestPaths == null) {
            return;
        }
        for (Object path : pManifestPaths) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Without namespace awareness getAttributeNS would find none of the android:
                // attributes, so every name would read as null.
                factory.setNamespaceAware(true);
                Document doc = factory.newDocumentBuilder().parse(new File((String)path));
                readManifest(doc.getDocumentElement());
            } catch (Exception e) {
                AppInstrumenter.logException(e);
            }
        }
        // The summary counts are after merging, so they cover all manifests read, not just the
        // last.
        if (pManifestOnly) {
            AppInstrumenter.getLogger().debug("Manifest of " + packageName + ": " + activities.size() + " activities, "
                    + services.size() + " services, " + receivers.size() + " receivers, " + providers.size() + " providers");
        }
    }

    private static String attr(Element pElement, String pName) {
        String value = pElement.getAttributeNS(ANDROID_NS, pName);
        // The DOM gives an empty string for a missing attribute; turning that into null lets
        // callers test presence with a null check.
        return value.isEmpty() ? null : value;
    }

    /**
     * Full class name of a manifest class name (".Foo" and "Foo" are relative to the package)
     */
    private String className(String pName) {
        // With package com.a, ".Foo" and "Foo" both give com.a.Foo, while com.b.Foo is kept as
        // written; a bare name with no package known stays bare.
        if (pName.startsWith(".")) {
            return packageName + pName;
        }
        if (!pName.contains(".") && packageName != null) {
            return packageName + "." + pName;
        }
        return pName;
    }

    private void readManifest(Element pManifest) {
        // Read before the elements so className can resolve relative names in this same manifest;
        // the package attribute has no namespace, hence getAttribute.
        if (packageName == null && !pManifest.getAttribute("package").isEmpty()) {
            packageName = pManifest.getAttribute("package");
        }
        String versionCode = attr(pManifest, "versionCode");
        if (versionCode != null) {
            versions.add(new IndexedName(Integer.parseInt(versionCode), attr(pManifest, "versionName")));
        }
        // The "*" wildcard returns every descendant in document order, so nested tags such as
        // intent-filter and category also pass through the switch and fall to default.
        NodeList nodes = pManifest.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element)nodes.item(i);
            String name = attr(element, "name");
            switch (element.getTagName()) {
                case "uses-sdk":
                    if (attr(element, "minSdkVersion") != null) {
                        minSdk = Integer.parseInt(attr(element, "minSdkVersion"));
                    }
                    break;
                case "uses-permission":
                    if (name != null) permissions.add(name);
                    break;
                case "uses-feature":
                    if (name != null) features.add(name);
                    break;
                case "application":
                    if (name != null && applicationName == null) applicationName = className(name);
                    if (attr(element, "label") != null && appName == null) appName = attr(element, "label");
                    break;
                case "activity":
                case "activity-alias":
                    // An activity-alias records the activity it targets, not its own name, so
                    // aliases add no new class names.
                    String activityName = element.getTagName().equals("activity") ? name : attr(element, "targetActivity");
                    if (activityName == null) break;
                    String activity = className(activityName);
                    activities.add(activity);
                    // The first activity or alias in document order, across all manifests, whose
                    // subtree has a LAUNCHER category becomes the main activity.
                    if (mainActivity == null && isLauncher(element)) mainActivity = activity;
                    break;
                case "service":
                    if (name != null) services.add(className(name));
                    break;
                case "receiver":
                    if (name != null) receivers.add(className(name));
                    break;
                case "provider":
                    if (name != null) providers.add(className(name));
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean isLauncher(Element pActivity) {
        // Searches all descendants, so a LAUNCHER category in any intent-filter of the activity
        // counts.
        NodeList categories = pActivity.getElementsByTagName("category");
        for (int i = 0; i < categories.getLength(); i++) {
            if ("android.intent.category.LAUNCHER".equals(attr((Element)categories.item(i), "name"))) {
                return true;
            }
        }
        return false;
    }

    public final void setSupportMultidex(boolean pSupportMultidex) {
        supportMultidex = pSupportMultidex;
    }

    public final String getAppPath() {
        return appPath;
    }

    public final String getAppName() {
        return appName;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final int getMinSdk() {
        return minSdk;
    }

    public final Set<IndexedName> getVersions() {
        return versions;
    }

    public final Set<String> getPermissions() {
        return permissions;
    }

    public final Set<String> getFeatures() {
        return features;
    }

    public final Set<String> getProviders() {
        return providers;
    }

    /**
     * Get the component class names the manifest declares
     * @return Class names (dotted)
     */
    public final Set<String> getPackageNames() {
        // A new set on each call; a class listed under several kinds appears once, at its first
        // position, activities first.
        Set<String> names = new LinkedHashSet<String>(activities);
        names.addAll(services);
        names.addAll(receivers);
        names.addAll(providers);
        return names;
    }

    /**
     * Does the app use the default Application class?
     * @return true if the manifest names no application class
     */
    public final boolean isDefaultApplication() {
        return applicationName == null;
    }

    public final String getApplicationName() {
        return applicationName;
    }

    public final String getMainActivity() {
        return mainActivity;
    }

    /**
     * Record a manifest component on its SDK
     * @return SDK the component belongs to, or null
     */
    private static SdkInfo componentSdk(String pName) {
        // findSdk answers with an empty string when the name belongs to no SDK, which is mapped to
        // null here so callers can skip the component.
        String sdk = ClassNameMapper.getInstance().findSdk(pName, false);
        if (sdk.isEmpty()) {
            return null;
        }
        UsageLogger.getInstance().logComponent(sdk, pName);
        return ClassNameMapper.getInstance().getSdk(sdk);
    }

    /**
     * Each analyze method passes the dotted names from the manifest straight to componentSdk and
     * marks the SDK only when one matches.
     */
    public final void analyzeActivities() {
        for (String name : activities) {
            SdkInfo sdk = componentSdk(name);
            if (sdk != null) {
                sdk.setUsesActivities(true);
                sdk.addActivity(name);
            }
        }
    }

    public final void analyzeServices() {
        for (String name : services) {
            SdkInfo sdk = componentSdk(name);
            if (sdk != null) {
                sdk.setUsesServices(true);
                sdk.addService(name);
            }
        }
    }

    public final void analyzeReceivers() {
        for (String name : receivers) {
            SdkInfo sdk = componentSdk(name);
            if (sdk != null) {
                sdk.setUsesReceivers(true);
                sdk.addReceiver(name);
            }
        }
    }

    public final void analyzeProviders() {
        for (String name : providers) {
            SdkInfo sdk = componentSdk(name);
            if (sdk != null) {
                sdk.setUsesProviders(true);
                sdk.addProvider(name);
            }
        }
    }

    /**
     * Collect the custom views (tags with a dotted class name) of the layouts under the app's
     * resources folder
     */
    public final void analyzeViews() {
        // Without a resources folder there are no layouts to scan.
        if (appPath == null) {
            return;
        }
        // listFiles gives null when the path is not a directory or cannot be read.
        File[] dirs = new File(appPath).listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            // Only folders named layout or a variant such as layout-land are scanned; a plain file
            // with such a name also lists as null and is skipped.
            File[] layouts = dir.getName().startsWith("layout") ? dir.listFiles() : null;
            if (layouts == null) {
                continue;
            }
            for (File layout : layouts) {
                if (!layout.getName().endsWith(".xml")) {
                    continue;
                }
                try {
                    // This parser is not namespace aware, so getNodeName returns the tag exactly
                    // as written in the layout.
                    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout).getElementsByTagName("*");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        String tag = node.getNodeName();
                        // A tag like com.x.MyView counts as a custom view, while framework tags
                        // such as TextView have no dot and are ignored; every dotted tag goes to
                        // ViewRegistry even when no SDK matches it.
                        if (tag.contains(".")) {
                            ViewRegistry.getInstance().addView(tag);
                            SdkInfo sdk = componentSdk(tag);
                            if (sdk != null) {
                                sdk.addView(tag);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A layout that fails to parse is logged and skipped; other layouts are still
                    // read.
                    AppInstrumenter.logException(e);
                }
            }
        }
    }
}
