package com.safedk.infra.logger;

/**
 * Logger of the shared download/upload code. Debug lines go to standard output.
 */
public class InfraLogger {

    private static InfraLogger instance;

    protected InfraLogger() {
    }

    public static synchronized InfraLogger getInstance() {
        if (instance == null) {
            instance = new InfraLogger();
        }
        return instance;
    }

    public void logDebug(String message) {
        System.out.println(message);
    }
}
