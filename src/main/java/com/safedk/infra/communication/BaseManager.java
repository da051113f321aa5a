package com.safedk.infra.communication;

import com.safedk.infra.BaseWrapperProperties;

import java.io.File;

/**
 * Common part of the download and upload managers. The extra constructor arguments are handed to
 * handleMoreArgs first; then, depending on whether the files folder exists, one of the two
 * setFlags methods decides what has to be transferred.
 */
public abstract class BaseManager {

    /**
     * The files folder with a trailing separator, so file names are appended directly.
     */
    protected String directory;
    protected int connectTimeout;
    protected int readTimeout;
    protected BaseWrapperProperties wrapperProperties;

    protected BaseManager(String filesPath, int connectTimeout, int readTimeout, BaseWrapperProperties properties, Object... moreArgs) {
        this.directory = filesPath + File.separator;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.wrapperProperties = properties;

        handleMoreArgs(moreArgs);

        if (new File(filesPath).exists()) {
            setFlagsWhenDirectoryExists();
        } else {
            setFlagsWhenDirectoryDoesntExist();
        }
    }

    protected abstract void handleMoreArgs(Object... args);

    protected abstract void setFlagsWhenDirectoryExists();

    protected abstract void setFlagsWhenDirectoryDoesntExist();
}
