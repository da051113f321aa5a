package com.safedk.infra.communication.uploads;

import com.safedk.infra.communication.BaseRunnable;
import com.safedk.infra.communication.Connection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Uploads the wrapper's JSON report to the server, gzipped, with the API key as token.
 * This is a runnable task which will be executed by a new Thread; any failure is thrown so that
 * the thread's uncaught exception handler receives it.
 */
class UploadJSON extends BaseRunnable {

    private static final String URL_SUFFIX = "/api/json";

    private String jsonFilePath;

    /**
     * The server's response code, read by UploadManager after the thread has ended (401 means
     * the API key was refused); 0 when no answer was received.
     */
    int uploadErrorCode;

    UploadJSON(String server, String apiKey, int connectTimeout, int readTimeout, String jsonFilePath) {
        super(server, apiKey, connectTimeout, readTimeout);
        this.jsonFilePath = jsonFilePath;
    }

    @Override
    public void run() {
        Connection connection = Connection.getConnection(server + URL_SUFFIX);
        if (connection == null) {
            throw new RuntimeException("Malformed upload URL: " + server + URL_SUFFIX);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setGzip();
        connection.setAuthToken(token);

        try {
            String json = new String(Files.readAllBytes(Paths.get(jsonFilePath)), StandardCharsets.UTF_8);
            uploadErrorCode = connection.upload(json, "JSON file");
        } catch (Exception e) {
            throw new RuntimeException("Failed to upload JSON file: " + e.getMessage(), e);
        }

        if (uploadErrorCode < 200 || uploadErrorCode >= 300) {
            throw new RuntimeException("Failed to upload JSON file, response code: " + uploadErrorCode);
        }
    }
}
