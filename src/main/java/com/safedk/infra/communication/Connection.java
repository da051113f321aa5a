/*
 * Sends one string body to a URL over HttpURLConnection and returns the HTTP status code.
 * getConnection parses the URL, then the setters adjust method, timeouts, gzip and an auth token
 * before upload. Defaults are POST, a 20-second connect timeout, a 50-second read timeout and no
 * compression. Failures while connecting or writing propagate to the caller, while a non-2xx
 * status is returned rather than thrown.
 */
package com.safedk.infra.communication;

import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class Connection {

    private static final String DEFAULT_HTTP_METHOD = "POST";
    private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
    private static final int DEFAULT_READ_TIMEOUT = 50000;
    private static final boolean DEFAULT_GZIP = false;
    private URL url;

    private String httpMethod;
    private int connectTimeout;
    private int readTimeout;
    private boolean isGzip;
    private String authToken = null;


    private Connection(URL url) {
        this.url = url;
        this.httpMethod = DEFAULT_HTTP_METHOD;
        this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.isGzip = DEFAULT_GZIP;
    }

    /**
     * Callers must check for null, since a malformed string yields no object rather than an
     * exception.
     */
    public static Connection getConnection(String urlStr) {
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            return null;
        }

        return new Connection(url);
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setConnectTimeout(int connectTimeout){
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout){
        this.readTimeout = readTimeout;
    }

    public void setGzip(){
        this.isGzip = true;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int upload(String data, String objectName) throws Exception {

        byte[] encodedData;

        if (this.isGzip){
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Closing the GZIPOutputStream writes the gzip trailer before toByteArray reads the
            // buffer; reading inside the block would give a truncated stream.
            try (GZIPOutputStream zipStream = new GZIPOutputStream(out)){
                zipStream.write(data.getBytes("UTF-8"));
            }
            encodedData = out.toByteArray();
        }
        else{
            encodedData = data.getBytes("UTF-8");
        }

        HttpURLConnection conn = null;

        try{
            conn = (HttpURLConnection)this.url.openConnection();
            conn.setRequestMethod(this.httpMethod);
            conn.addRequestProperty("Content-Type", "application/json");
            if (this.isGzip){
                conn.addRequestProperty("Content-Encoding", "gzip");
            }
            conn.addRequestProperty("charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "Quality-Gradle-Plugin");
            // Content-Length is the size of the bytes actually sent, so with gzip on it is the
            // compressed size, not the string's length.
            conn.setRequestProperty("Content-Length", "" + encodedData.length);

            if (this.authToken != null) {
                // Sent as Token token=<value>; with no token the header is omitted.
                conn.setRequestProperty("Authorization", String.format("Token token=%s", this.authToken));
            }

            conn.setConnectTimeout(this.connectTimeout);
            conn.setReadTimeout(this.readTimeout);

            InfraLogger.getInstance().logDebug("About to upload " + objectName + " to: " + this.url.toString());
            // Needed before getOutputStream, which otherwise throws ProtocolException.
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(encodedData);
            outputStream.flush();
            outputStream.close();

            int responseCode = conn.getResponseCode();
            // Any code from 200 to 299 counts as success, e.g. 204 returns without reading a body;
            // 404 reads the server's error body first and is still returned.
            if (responseCode < 200 || responseCode >= 300){
                StringBuilder resp = new StringBuilder();
                resp.append(String.format("Failed to upload %s to server, response code: %d\n", objectName, responseCode));

                try(InputStreamReader streamReader =
                            new InputStreamReader(conn.getErrorStream()); BufferedReader in = new BufferedReader(streamReader)){
                    String line;
                    while ((line = in.readLine()) != null) {
                        resp.append(line + System.lineSeparator());
                    }
                } catch (Throwable t) {
                }
            }

            return responseCode;



        } finally {
            if(conn != null) {
                try {
                    // Runs whether upload returns or throws, releasing the connection; its own
                    // failures are ignored.
                    conn.disconnect();
                }
                catch (Exception ignored){}
            }
        }
    }
}
