/*
 * Builds the property set for a native plugin run: the shared constructor stores the seven common
 * settings, and this one adds only the report interval, under its own key.
 */
package com.safedk.nativeplugin;

import com.safedk.infra.BaseWrapperProperties;

/**
 * The wrapper settings of a native plugin run; adds the report interval to the common ones.
 */
class NativeWrapperProperties extends BaseWrapperProperties {

    static final String REPORT_INTERVAL = "report_interval";

    private static final long serialVersionUID = 1L;

    NativeWrapperProperties(String apiKey,
                            String compileUrl,
                            String serverUrl,
                            String loggerDebugMode,
                            String reportInterval,
                            String isIlog,
                            String minimalMainDex,
                            String outDir) {
        super(apiKey, compileUrl, serverUrl, loggerDebugMode, isIlog, minimalMainDex, outDir);

        // A null interval is skipped, so code that reads REPORT_INTERVAL finds the key absent
        // rather than set to null.
        if (reportInterval != null)
            this.setProperty(REPORT_INTERVAL, reportInterval);
    }
}
