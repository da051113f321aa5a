package belnodor.sdk;

import belnodor.analysis.ArchiveSet;

/**
 * Settles the SDK results once usage is known
 */
public interface SdkAnalyzer {

    void analyze(ArchiveSet pArchives);
}
