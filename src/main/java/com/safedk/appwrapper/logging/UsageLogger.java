/*
 * Writes SDK usage rows to an iusage.csv file in the wrapper's output directory through one shared
 * logger. Callers call setEnabled(true) and then writeHeader, which opens the file and writes the
 * column line. Each later log method builds a UsageRecord and appends it to that same open stream.
 * While disabled, writeHeader and every write are skipped. Write errors are swallowed, so logging
 * never stops the caller; resetInstance closes the stream and drops the logger.
 */
package com.safedk.appwrapper.logging;

import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassRegistry;
import belnodor.dispatch.DexUtils;

public final class UsageLogger {

    private static UsageLogger instance = null;
    private boolean enabled = false;

    private FileOutputStream outputStream = null;
    private File outputDir;

    private UsageLogger() {
        // The output directory is read only here, so a later change to AppWrapper's output
        // directory only takes effect after resetInstance.
        outputDir = new File(AppWrapper.getOutputDirectory());
    }

    public static UsageLogger getInstance() {
        if (instance == null) {
            instance = new UsageLogger();
        }
        return instance;
    }

    /**
     * Closes the cached logger's stream, if open, and drops the logger so the next getInstance()
     * builds a new one. The new one starts disabled and has no open stream.
     */
    public static void resetInstance() {
        if (instance != null && instance.outputStream != null) {
            try {
                instance.outputStream.close();
            } catch (IOException ignored) {
            }
        }
        instance = null;
    }

    public final void setEnabled(boolean enabledIn) {
        enabled = enabledIn;
    }

    public final void writeHeader() throws FileNotFoundException {
        if (enabled) {
            // Opening the FileOutputStream without append mode truncates any iusage.csv left from
            // an earlier run, so the header becomes the first line.
            outputStream = new FileOutputStream(outputDir.getAbsolutePath() + File.separator + "iusage.csv");
            CsvRecord csvRecord = new UsageRecord(this);
            FileOutputStream fileOutputStream = this.outputStream;
            try {
                String byteString = csvRecord.getHeader();
                fileOutputStream.write(byteString.getBytes("UTF-8"));
            } catch (IOException ignored) {
            }
        }
    }

    private void writeRecord(final String sdk, final String className, final String methodName,
                               final String params, final String returnType) {
        if (enabled) {
            UsageRecord usageRecord = new UsageRecord(this);
            usageRecord.sdk = sdk;
            usageRecord.className = className;
            usageRecord.methodName = methodName;
            usageRecord.params = params;
            usageRecord.returnType = returnType;
            FileOutputStream fileOutputStream = this.outputStream;
            try {
                // toString already ends the row with the platform line separator, so rows are
                // written back to back with no added newline.
                fileOutputStream.write(usageRecord.toString().getBytes("UTF-8"));
            } catch (IOException ignored) {
            }
        }
    }

    public final void logInvocation(final String sdk, final String classDescriptor, final String methodName,
                                   final String methodDescriptor) {

        final String className = DexUtils.toClassName(classDescriptor);
        // The method descriptor is split into parameter types and a return type; Arrays.toString
        // renders the parameters as a bracketed list, e.g. types A and B become [A, B].
        final String[] parameters = DexUtils.getParameterTypes(methodDescriptor);
        final String returnType = DexUtils.getReturnType(methodDescriptor);

        writeRecord(sdk, className, methodName, Arrays.toString(parameters), returnType);
    }

    public final void logClassUsage(final String sdk, final String className) {

        if (className.contains("InAppPurchaseActivity")){
            System.out.println(className);
        }

        ClassInfo classInfo = ClassRegistry.getInstance().findClass(className);
        // A row is written only when the registry has no entry for the class or the entry reports
        // isMain(); other registered classes are not logged.
        if (classInfo == null || classInfo.isMain()) {
            writeRecord(sdk, className, "", "", "");
        }
    }

    /**
     * Writes a row for a manifest component or view that belongs to an SDK.
     */
    public final void logComponent(final String sdk, final String componentName) {
        writeRecord(sdk, componentName, "", "", "");
    }

    public final void logSimpleUsage(final String sdk, final String className,
                               final String methodName) {
        writeRecord(sdk, className, methodName, "", "");
    }
}
