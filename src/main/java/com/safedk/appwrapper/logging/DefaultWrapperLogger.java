package com.safedk.appwrapper.logging;

/**
 * Logger used by the command line: debug and info go to standard output, warnings, errors and
 * exceptions to standard error.
 */
public final class DefaultWrapperLogger implements IWrapperLoggable {

    @Override
    public void debug(String message) {
        System.out.println(message);
    }

    @Override
    public void info(String message) {
        System.out.println(message);
    }

    @Override
    public void warn(String message) {
        System.err.println("WARNING: " + message);
    }

    @Override
    public void error(String message) {
        System.err.println("ERROR: " + message);
    }

    @Override
    public void exception(Exception ex) {
        ex.printStackTrace();
    }
}
