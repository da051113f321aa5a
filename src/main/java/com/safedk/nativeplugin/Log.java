package com.safedk.nativeplugin;

import com.safedk.infra.logger.InfraLogger;

/**
 * Console log of the native plugin: debug lines on standard output (as InfraLogger), errors and
 * exceptions on standard error.
 */
class Log extends InfraLogger {

    private static Log instance;

    public static synchronized Log getInstance() {
        if (instance == null) {
            instance = new Log();
        }
        return instance;
    }

    void logError(String message) {
        System.err.println("Error: " + message);
    }

    void logException(Throwable exception) {
        exception.printStackTrace();
    }
}
