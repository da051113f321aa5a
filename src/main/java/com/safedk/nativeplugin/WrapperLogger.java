/*
 * Maps the five wrapper log levels onto the plugin's console Log: debug and info both print
 * plainly on standard output, warn and error both go to standard error with an "Error: " prefix,
 * and exceptions print their stack trace.
 */
package com.safedk.nativeplugin;

import com.safedk.appwrapper.logging.IWrapperLoggable;

/**
 * Hands the wrapper's and the upload's log lines to the plugin's Log.
 */
class WrapperLogger implements IWrapperLoggable {

    @Override
    public void debug(String message) {
        Log.getInstance().logDebug(message);
    }

    @Override
    public void info(String message) {
        Log.getInstance().logDebug(message);
    }

    @Override
    public void warn(String message) {
        Log.getInstance().logError(message);
    }

    @Override
    public void error(String message) {
        Log.getInstance().logError(message);
    }

    @Override
    public void exception(Exception exception) {
        Log.getInstance().logException(exception);
    }
}
