package com.safedk.appwrapper.logging;

/**
 * Logging entity handed to the wrapper run
 */
public interface IWrapperLoggable {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void exception(Exception ex);
}
