package belnodor.sdk;

/**
 * Marks the start of an analysis-only run (manifest mode)
 */
public final class AnalysisSetup {
}
