/*
 * Uploads the app's JSON analysis file to the server only when its content has changed since the
 * last successful upload. Change is detected by hashing the file with MD5, folding the digest into
 * an int, and comparing it with the value stored under key "json" in hashes.safedk in the working
 * directory. The setFlags overrides set uploadJson, hashJson and needsToCreateFile, and they need
 * jsonFilePath from handleMoreArgs to be set first. upload() runs UploadJSON on a thread, joins
 * it, and on success writes the new hash back.
 */
package com.safedk.infra.communication.uploads;

import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.BaseManager;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

public class UploadManager extends BaseManager {

    private static final String FILE_HASHING = "hashes.safedk";
    private static final String JSON_HASH = "json";
    /**
     * Static, so it holds the result of the most recent upload() of any instance; true only when
     * the runnable's uploadErrorCode is 401.
     */
    public static boolean apiKeyError = false;
    private String jsonFilePath;
    private Thread jsonThread;
    private Throwable jsonException = null;
    private boolean uploadJson;
    /**
     * Stays 0 when the hash was not computed during flag setup, and upload() then computes it.
     */
    private int hashJson;
    private boolean needsToCreateFile;

    public UploadManager(String filesPath, String srcLocation, int connectTimeout, int readTimeout, BaseWrapperProperties properties) {
        super(filesPath, connectTimeout, readTimeout, properties, srcLocation);
    }

    public static void uploadIfNeeded(String filesPath, String srcLocation, int connectTimeout, int readTimeout, BaseWrapperProperties properties, IWrapperLoggable logger) throws Throwable {
        //Upload the JSON to server if needed
        UploadManager uploadManager = new UploadManager(filesPath, srcLocation, connectTimeout,readTimeout,  properties);
        if (uploadManager.shouldUpload()) {
            logger.debug("Analysis data changed - uploading to server");
            uploadManager.upload();

            Throwable jsonException = uploadManager.getJsonException();
            // upload() returns normally with a recorded exception only after a 401, because any
            // other recorded failure is rethrown; so this branch reports the key-error case.
            if (jsonException != null) {
                logger.error(String.format("Failed to upload JSON file to Vendor server. %s.\nPlease check your internet connection", jsonException));
            } else {
                logger.info("Application SDK information successfully uploaded to Vendor server");
            }
        } else {
            logger.debug("Analysis data not changed - no need to upload to server");
        }
    }

    @Override
    protected void handleMoreArgs(Object... args) {
        this.jsonFilePath = (String) args[0];
    }

    public Throwable getJsonException() {
        return jsonException;
    }

    public void upload() throws Throwable {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // jsonThread here is the field, not the local declared below, which is not yet in
                // scope; the field is assigned before start(), so the comparison sees the right
                // thread.
                if (t.equals(jsonThread)) {
                    jsonException = e;
                }
            }
        };
        UploadJSON jsonThread = new UploadJSON(wrapperProperties.getProperty("compile_url", "https://api2.vendor.example"),
                                                                    wrapperProperties.getApiKey(),
                                                                    connectTimeout,
                                                                    readTimeout,
                                                                    jsonFilePath);
        this.jsonThread = new Thread(jsonThread);
        this.jsonThread.setName("JsonUploadThread");
        this.jsonThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        this.jsonThread.start();
        try {
            // Joining makes upload() synchronous, so jsonException and the runnable's error code
            // are settled once it continues.
            this.jsonThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException("Could not upload files");
        }
        apiKeyError = jsonThread.uploadErrorCode == HttpURLConnection.HTTP_UNAUTHORIZED;

        // A rejected key leaves the hash file untouched, so the next run still sees a changed hash
        // and tries again.
        if (apiKeyError) {
            return;
        }
        if (jsonException != null) {
            throw new RuntimeException(jsonException.getMessage());
        }

        File hashes = new File(directory + FILE_HASHING);
        Properties props = new Properties();
        if (needsToCreateFile) {
            // createNewFile does nothing when the file already exists.
            hashes.createNewFile();
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(hashes);
        } catch (IOException e) {
            throw new IOException("Failed to open hash file after upload", e);
        }
        try {
            //Read the old properties
            props.load(in);

            //Change the new properties
            if (jsonException == null) {
                // A hashJson of 0 means no hash was computed during setup, so it is computed now
                // from the uploaded file.
                props.setProperty(JSON_HASH, (hashJson == 0 ? getFileHash(jsonFilePath) : hashJson) + "");
            }
        } catch (IOException ioex) {
            throw new IOException("Failed to open hash file after upload", ioex);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        FileOutputStream out = null;
        try {
            // Opening for output truncates the file, so the properties loaded above, including any
            // other keys, are written back in full.
            out = new FileOutputStream(hashes);
        } catch (IOException e) {
            throw new IOException("Failed to write back to hash file after upload", e);
        }
        try {
            //Store the new properties
            props.store(out, null);
        } catch (IOException ioex) {
            throw new IOException("Failed to write back to hash file after upload", ioex);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @Override
    protected void setFlagsWhenDirectoryExists() {
        //Test hash file - determine if needs to upload the JSON to server
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(new File(directory + FILE_HASHING));
            // A missing key yields "", which never equals an int's text, so the upload goes ahead;
            // a stored "-1234" against a computed hash of -1234 skips it.
            props.load(in);

            //File exists!
            this.needsToCreateFile = false;

            //Check if json changed since last time
            this.hashJson = getFileHash(jsonFilePath);
            //If the file exists - we must check if JSON file hash code changed. If so - upload it.
            this.uploadJson = !(props.getProperty(JSON_HASH, "").equals(this.hashJson + ""));
        } catch (FileNotFoundException e) {
            // No hash file yet: upload, and let upload() create the file afterwards.
            this.needsToCreateFile = true;
            this.uploadJson = true;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Could not read hashing file", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    //Ignore
                }
            }
        }
    }

    @Override
    protected void setFlagsWhenDirectoryDoesntExist() {
        // Without a directory there is no stored hash, so the upload always runs; hashJson stays 0
        // and upload() computes it.
        this.uploadJson = true;
    }

    //Returns the file's hash code to determine whether it was changed or not
    private int getFileHash(String filePath) {
        if (filePath == null) {
            // A null path gives 0, the same value that marks a hash as not computed.
            return 0;
        }
        BufferedReader br = null;
        int hashCode = 0;
        MessageDigest md = null;
        InputStream inputStream = null;
        InputStreamReader reader = null;
        try {
            md = MessageDigest.getInstance("MD5");
            inputStream = Files.newInputStream(Paths.get(filePath));
            reader = new InputStreamReader(inputStream);
            br = new BufferedReader(reader);
            String data;
            // readLine drops line terminators, so only line content is hashed: "a\nb" and "ab"
            // give the same hash, and CRLF versus LF changes nothing. Bytes use the platform
            // default charset.
            while ((data = br.readLine()) != null) {
                md.update(data.getBytes());
            }
            // Arrays.hashCode folds the 16-byte digest into an int, so the stored value is this
            // int, not the MD5 hex.
            hashCode = Arrays.hashCode(md.digest());
            return hashCode;
        } catch (NoSuchAlgorithmException e1) {
            //Will never happen
            return 0;
        } catch (IOException e) {
            throw new RuntimeException("Cannot compute file hash");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Cannot compute file hash, failed to close files");
            }
        }
    }

    public boolean shouldUpload() {
        String flag = uploadJson ? "Upload Manager: JSON file updated - should upload" :  "Upload Manager: JSON file not updated - no need to upload";
        InfraLogger.getInstance().logDebug(flag);
        return uploadJson;
    }
}
