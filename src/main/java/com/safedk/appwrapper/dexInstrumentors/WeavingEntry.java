package com.safedk.appwrapper.dexInstrumentors;

/**
 * Represents an iweaving.csv entry to be written to log.
 */
final class WeavingEntry extends CsvRecord {

    /** Class Name. */
    String containingClass;

    /** Method Name. */
    String containingMethod;

    /** SDK Name. */
    String sdkName;

    /** Weaving Type. */
    WeavingType weavingType;

    /** Called Class. */
    String calledClass;

    /** Called Member Name. */
    String calledMember;

    /** Additional Details. */
    String details;

    /**
     * Constructor.
     *
     * @param r base report
     */
    WeavingEntry(final WeavingReport r) {
        super(r);
    }

    @Override
    public final String toString() {
        // Only sdkName and the called and details fields are null-converted; null class or method
        // names print "null". weavingType prints its label plus any detail.
        return containingClass + "," + containingMethod + "," + nullToEmpty(sdkName) + "," + weavingType + ","
               + nullToEmpty(calledClass) + "," + nullToEmpty(calledMember) + "," + nullToEmpty(details)
               + System.getProperty("line.separator");
    }

    @Override
    public final String csvHeader() {
        // These seven columns must stay in the same order as toString.
        return "Containing Class,Containing Method,SDK,Weaving Type"
                + ",Called Class,Called Method or Field,Details"
                + System.getProperty("line.separator");
    }
}
