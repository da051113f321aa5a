package com.safedk.appwrapper.dexInstrumentors;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * denotes a log entry.
 */
abstract class CsvRecord {

    /**
     * Constructor.
     * @param r the report (ignored)
     */
    CsvRecord(final WeavingReport r) {

    }

    /**
     * Writes the log entry as a CSV entry to stream.
     *
     * @param output the stream to write to
     */
    public final void writeRecord(final FileOutputStream output) {
        try {
            // Written as UTF-8. An IOException is ignored and the line is lost; a null stream
            // throws NullPointerException, which is not caught.
            output.write(toString().getBytes("UTF-8"));
        } catch (IOException e) {
            // PASS
        }
    }

    /**
     * Writes the CSV header entry to stream.
     *
     * @param output the stream to write to
     */
    public final void writeHeader(final FileOutputStream output) {
        try {
            // Same failure handling as writeRecord: the header is lost silently on IOException.
            output.write(csvHeader().getBytes("UTF-8"));
        } catch (IOException e) {
            // PASS
        }
    }

    /**
     * Returns the log entry as a CSV entry.
     *
     * @return the entry as String
     */
    @Override
    public abstract String toString();

    /**
     * Returns the CSV header for entries.
     *
     * @return the header
     */
    public abstract String csvHeader();

    /**
     * Converts a null-string to empty string.
     *
     * @param str the value to replace
     * @return the new value
     */
    protected static String nullToEmpty(final String str) {
        return (str == null) ? "" : str;
    }
}
