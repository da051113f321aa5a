/*
 * Base for CSV rows: subclasses give a header line and a row line, and nullToEmpty turns null
 * fields into blanks.
 */
package com.safedk.appwrapper.logging;

/*package*/ abstract class CsvRecord {

    CsvRecord(UsageLogger usageLogger) {
    }

    protected static String nullToEmpty(final String originalString) {
        if (originalString == null) {
            return "";
        }
        return originalString;
    }

    public abstract String getHeader();

    @Override
    public abstract String toString();
}
