package com.safedk.infra.communication;

/**
 * A server call run on its own thread: the server address, the API key sent as token and the
 * connection timeouts in milliseconds.
 */
public abstract class BaseRunnable implements Runnable {

    protected String server;
    protected String token;
    protected int connectTimeout;
    protected int readTimeout;

    protected BaseRunnable(String server, String apiKey, int connectTimeout, int readTimeout) {
        this.server = server;
        this.token = apiKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
