/*
 * Decides whether the SDK list file list.enc in the working directory needs refreshing and, if so,
 * fetches it on background threads. The setFlags overrides set downloadSdksList, and possibly
 * mustBlock. download() then builds the runnables and starts one thread each with the caller's
 * exception handler. It waits for those threads only when mustBlock is set, which happens whenever
 * the file is missing.
 */
package com.safedk.infra.communication.downloads;

import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.BaseManager;
import com.safedk.infra.logger.InfraLogger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DownloadManager extends BaseManager {

    private static final String S3_URL = "https://download.vendor.example/android/";
    private static final String DEFAULT_ENV = "prod";
    //Whether to download the SDKs list from the server
    private boolean downloadSdksList;
    private boolean mustBlock;

    public DownloadManager(String filesPath, int connectTimeout, int readTimeout, BaseWrapperProperties properties, boolean dbReportingEnabled) {
        super(filesPath, connectTimeout, readTimeout, properties, dbReportingEnabled);
    }

    @Override
    protected void handleMoreArgs(Object... args) {
        // args[0] must be a Boolean; a null unboxes to a NullPointerException and any other type
        // fails the cast.
        this.mustBlock = (Boolean) args[0];
    }

    public void download(String env, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        List<DownloadFileRunnable> threads = createDownloadThreads(env, connectTimeout, readTimeout);

        Map<Thread, DownloadFileRunnable> threadsMap = new HashMap<>();
        for (DownloadFileRunnable thread : threads) {
            Thread t = new Thread(thread);
            t.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            threadsMap.put(t, thread);
            t.start();
        }

        // Without blocking, download() returns while the threads are still running.
        if (mustBlock && threadsMap.size() > 0) {
            InfraLogger.getInstance().logDebug("Blocking on download from server...");
            try {
                for (Thread t : threadsMap.keySet()) {
                    t.join();
                }
            } catch (InterruptedException e) {
                // An interrupt only ends the wait; threads already started keep running.
                throw new RuntimeException("Could not download files");
            }
        }
    }

    private boolean needsToDownloadFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // Side effect: a missing file also forces download() to wait for its threads.
            mustBlock = true;
            return true;
        }

        // abs() treats a timestamp in the future like one in the past. toHours truncates, so a
        // file 23h59m old gives 23 and is kept, while one 24h old is fetched again.
        long fileAgeMilliSeconds = Math.abs(System.currentTimeMillis() - file.lastModified());

        return (TimeUnit.MILLISECONDS.toHours(fileAgeMilliSeconds) >= 24);
    }

    private List<DownloadFileRunnable> createDownloadThreads(String env, int connectTimeout, int readTimeout) {
        List<DownloadFileRunnable> threads = new LinkedList<>();

        if (downloadSdksList) {
            // With env null the URL is S3_URL + "prod/" + "list.enc". crashIfFails is true, so
            // failures reach the handler given to download(). The system property download_url
            // replaces S3_URL, e.g. to point at a local server.
            DownloadFileRunnable thread = new DownloadFileRunnable((System.getProperty("download_url", S3_URL) + (env == null ? DEFAULT_ENV : env) + "/"), "list.enc", "", connectTimeout, readTimeout, directory + "list.enc", true);
            threads.add(thread);
        }

        return threads;
    }

    @Override
    protected void setFlagsWhenDirectoryExists() {
        //Test SDK list file - determine if needs to download the list.enc file
        downloadSdksList = needsToDownloadFile(directory + "list.enc");
    }

    @Override
    protected void setFlagsWhenDirectoryDoesntExist() {
        // No directory means no cached list, so the download is needed and callers wait for it.
        downloadSdksList = true;
        mustBlock = true;
    }

    public boolean shouldDownload() {
        return downloadSdksList;
    }
}
