/*
 * Fetches one file over HTTP GET and mirrors it to a local path, meant to run on its own thread.
 * Server, token and timeouts come from BaseRunnable; the constructor adds the URL suffix, target
 * path and failure mode. run() writes the body on 200, deletes the local file on 204, and turns
 * any other outcome into an exception. That exception escapes the thread only when crashIfFails is
 * set, so the thread's uncaught-exception handler is how callers learn of failures.
 */
package com.safedk.infra.communication.downloads;

import com.safedk.infra.communication.BaseRunnable;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download a file from the server.
 * This is a runnable task which will be executed by a new Thread.
 */
class DownloadFileRunnable extends BaseRunnable {

    private String urlSuffix;
    private String saveToFile;
    private boolean crashIfFails;


    DownloadFileRunnable(String server, String urlSuffix, String apiKey, int connectTimeout, int readTimeout, String saveToFile, boolean crashIfFails) {
        super(server, apiKey, connectTimeout, readTimeout);
        this.urlSuffix = urlSuffix;
        this.saveToFile = saveToFile;
        this.crashIfFails = crashIfFails;
    }

    /**
     * Downloads the file from the given server with an optional API key.
     * If crashIfFails is true, this method will throw a RunTime exception when download fails.
     */
    @Override
    public void run() {
        BufferedReader br = null;
        HttpURLConnection urlConnection = null;
        String errorRes = "";
        int responseCode = 0;

        try {
            URL url = new URL(server + urlSuffix);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Vendor-Gradle-Plugin");
            // A null or empty token sends no Authorization header at all.
            if (token != null && token.length() > 0) {
                urlConnection.setRequestProperty("Authorization", String.format("Token token=%s", token));
            }

            // setFollowRedirects is static, so it sets the JVM-wide default for HttpURLConnection
            // objects created after this call.
            HttpURLConnection.setFollowRedirects(false);

            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);

            InfraLogger.getInstance().logDebug("About to download from: " + url.toString());

            // getResponseCode() sends the request; connect or read timeouts throw here and land in
            // the catch below.
            responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                InfraLogger.getInstance().logDebug("No Content response - delete current file if exists");
                File targetFile = new File(saveToFile);
                // delete() just returns false when there was no local copy.
                targetFile.delete();
            } else {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    boolean first = true;
                    BufferedWriter fileWriter = null;
                    try {
                        File targetFile = new File(saveToFile);
                        // FileOutputStream truncates any existing file, and both writer and reader
                        // use the platform default charset.
                        fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile)));
                        InfraLogger.getInstance().logDebug(saveToFile);
                        br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

                        String responseLine = null;
                        // readLine strips terminators, and a separator is written only before each
                        // line after the first, so the file gets platform line endings and no
                        // trailing newline: a body "a\nb\n" is saved as "a", separator, "b".
                        while ((responseLine = br.readLine()) != null) {
                            if (!first) {
                                fileWriter.write(System.lineSeparator());
                            } else {
                                first = false;
                            }
                            fileWriter.write(responseLine);
                        }
                    } finally {
                        // Flushing in finally keeps whatever was read so far on disk if reading
                        // fails midway; the exception then continues to the outer catch.
                        if (fileWriter != null) {
                            fileWriter.flush();
                            fileWriter.close();
                        }
                        if (br != null) {
                            br.close();
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Like every throw in this try, this is caught below and rethrown, wrapped by
                    // errorMsg, only when crashIfFails is true.
                    throw new RuntimeException("Authentication failed");
                } else {
                    //Read error message
                    br = new BufferedReader(new InputStreamReader((urlConnection.getErrorStream())));
                    String error = null;
                    while ((error = br.readLine()) != null) {
                        errorRes += error + System.lineSeparator();
                    }

                    throw new RuntimeException(errorMsg(Integer.toString(responseCode)));
                }
            }
        } catch (Exception ex) {
            if (crashIfFails) {
                throw new RuntimeException(errorMsg(ex.getMessage()));
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds the message for every rethrown failure, naming the target path rather than the URL.
     */
    private String errorMsg(String reason) {
        return String.format("Failed to download file %s, Reason: %s", saveToFile, reason);
    }
}
