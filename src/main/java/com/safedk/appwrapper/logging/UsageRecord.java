/*
 * Holds one usage row's five fields and renders them as a comma-joined CSV line, with nulls
 * printed empty.
 */
package com.safedk.appwrapper.logging;

/*package*/ final class UsageRecord extends CsvRecord {

    String sdk;
    String className;
    String methodName;
    String params;
    String returnType;

    UsageRecord(UsageLogger usageLogger) {
        super(usageLogger);
    }

    @Override
    public final String toString() {
        // Each row ends with the platform line separator, e.g. sdk "x" with all else null gives
        // x,,,, then a newline.
        return nullToEmpty(sdk) + "," + nullToEmpty(className) + "," + nullToEmpty(methodName) + "," +
                nullToEmpty(params) + "," + nullToEmpty(returnType) + System.getProperty("line.separator");
    }

    @Override
    public final String getHeader(){
        return "SDK,Class Name,Method Name,Params,Return Type," + System.getProperty("line.separator");
    }
}
