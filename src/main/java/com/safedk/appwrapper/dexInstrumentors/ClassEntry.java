/*
 * Holds one class's metadata and turns it into a single CSV row, along with a header line for the
 * same five columns. The many type flags collapse into one ClassType label, chosen by a fixed
 * priority order. isAppClass is written as its own true/false column. Each row and the header end
 * with the platform line separator.
 */
package com.safedk.appwrapper.dexInstrumentors;

/**
 * Represents an iclasses.csv entry to be written to log.
 */
final class ClassEntry extends CsvRecord {

    /** Class Name. */
    String className;

    /** Super Class Name. */
    String superName;

    /** SDK type *. */
    String sdkName;

    /** IsActivity? */
    boolean isActivity;

    /** IsLauncherActivity? */
    boolean isLauncherActivity;

    /** IsService? */
    boolean isService;

    /** IsReceiver? */
    boolean isReceiver;

    /** IsView? */
    boolean isView;

    /** IsWebView? */
    boolean isWebView;

    /** IsWebViewClient? */
    boolean isWebViewClient;

    /** IsAppClass? */
    boolean isAppClass;

    /** IsProvider? */
    boolean isProvider;

    /** isFragment? */
    boolean isFragment;

    /** isActivityLifecycleCallbacks? */
    boolean isActivityLifecycleCallbacks;

    /** is OnClickListener? */
    public boolean isOnClickListener = false;

    /** is OnTouchListener? */
    public boolean isOnTouchListener = false;

    /**
     * Constructor.
     *
     * @param r base report
     */
    ClassEntry(final WeavingReport r) {
        // Only hands the report to CsvRecord, whose constructor ignores it.
        super(r);
    }

    @Override
    public final String toString() {
        String clsTypeStr = null;

        // The first true flag in this chain wins, so if isActivity and isFragment are both set,
        // the label is "Activity". If no flag is set, the column is left empty.
        if (isActivity) {
            clsTypeStr = "Activity";
        } else if (isLauncherActivity) {
            clsTypeStr = "LauncherActivity";
        } else if (isService) {
            clsTypeStr = "Service";
        } else if (isReceiver) {
            clsTypeStr = "Receiver";
        } else if (isView) {
            clsTypeStr = "View";
        } else if (isWebView) {
            clsTypeStr = "WebView";
        } else if (isWebViewClient) {
            clsTypeStr = "WebViewClient";
        } else if (isProvider) {
            clsTypeStr = "Provider";
        } else if (isFragment) {
            clsTypeStr = "Fragment";
        } else if (isActivityLifecycleCallbacks) {
            clsTypeStr = "ActivityLifecycleClassbacks";
        } else if (isOnClickListener) {
            clsTypeStr = "isOnClickListener";
        } else if (isOnTouchListener) {
            clsTypeStr = "isOnTouchListener";
        } else {
            clsTypeStr = "";
        }

        // className is appended as is, so a null prints "null". A null superName or sdkName
        // becomes an empty column instead.
        return className + "," + nullToEmpty(superName) + "," + nullToEmpty(sdkName)
                + "," + clsTypeStr
                + "," + isAppClass
                + System.getProperty("line.separator");
    }

    @Override
    public final String csvHeader() {
        // The column order here must match the fields written by toString.
        return "Name,Supername,SDK,ClassType,IsAppClass" + System.getProperty("line.separator");
    }
}
