package belnodor.sdk;

import belnodor.analysis.ArchiveSet;

/**
 * Finds which SDKs the app's code and the other SDKs use
 */
public interface SdkUsageAnalyzer {

    void analyzeSdksUsage(ArchiveSet pArchives);
}
