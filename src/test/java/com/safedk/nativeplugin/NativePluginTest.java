/*
 * Tests NativePlugin.main and UploadManager.uploadIfNeeded against a local com.sun HttpServer on a
 * free port, reached through the download_url system property, the compile_url property or a
 * BaseWrapperProperties. Before each test, System.err goes into a buffer and NativePlugin's static
 * inputProps and exception are cleared, so each main call starts fresh and its errors can be read
 * back as text. After each test, System.err is restored, the server is stopped and download_url is
 * cleared. Input files are written under a TemporaryFolder, and the tests assert on request
 * counts, console text and files under the .safedk folder.
 */
package com.safedk.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.uploads.UploadManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativePluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Counts requests across every handler a test installs; JUnit builds a new instance for each
     * test method, so it starts at zero in each test.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;

    /** Starts a server on a free port of this machine that answers every request with the code. */
    private String serve(int code) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Reads the whole request body before answering, so an uploaded body is consumed
            // before the status is sent.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        // The URL ends in "/"; uploadTo strips that slash again before passing it as the API base.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Before
    public void captureErr() {
        oldErr = System.err;
        System.setErr(new PrintStream(err, true));
        // These fields are static on NativePlugin, so values from an earlier main call in the same
        // JVM would otherwise carry into this test.
        NativePlugin.inputProps.clear();
        NativePlugin.exception = null;
    }

    @After
    public void restore() {
        System.setErr(oldErr);
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("download_url");
    }

    private File props(String... lines) throws Exception {
        // TemporaryFolder.newFile fails when the file already exists, so props can be called at
        // most once per test.
        File f = tmp.newFile("app.properties");
        Files.write(f.toPath(), String.join("\n", lines).getBytes());
        return f;
    }

    @Test
    public void missingPropertiesFileOrApiKeyEndsWithTheCodesError() throws Exception {
        // Points at a file that is never created.
        NativePlugin.main(new String[]{new File(tmp.getRoot(), "none.properties").getPath()});
        assertTrue(err.toString(), err.toString().contains("property file was not read"));

        // A file that exists but has no apiKey line.
        NativePlugin.main(new String[]{props("androidSDK=x", "apkFile=/a/b.apk").getPath()});
        assertTrue(err.toString(), err.toString().contains("apiKey property was not found"));
    }

    @Test
    public void failedDownloadOfTheListStopsTheRunBeforeUnzip() throws Exception {
        System.setProperty("download_url", serve(404));
        File apk = tmp.newFile("app.apk");
        File sdk = tmp.newFile("android.jar");
        NativePlugin.main(new String[]{props("apiKey=k", "androidSDK=" + sdk, "apkFile=" + apk,
                "versionName=1", "versionCode=1", "manifestFile=m.xml", "resPath=res").getPath()});

        // Exactly one request reaches the server, the list download, so a 404 gets no retry and
        // nothing is uploaded.
        assertEquals(1, requests.get());
        assertTrue(err.toString(), err.toString().contains("Failed to download file"));
        // The apk sits directly in the temporary root, so its private .safedk folder is created
        // there.
        File privateDir = new File(tmp.getRoot(), ".safedk");
        assertFalse(new File(privateDir, "list.enc").exists());
        assertFalse(new File(privateDir, "inflated_apk").exists());
    }

    @Test
    public void runOnTheExampleApkDownloadsWrapsUploadsAndStopsAtTheRefusedKey() throws Exception {
        File list = new File(tmp.getRoot(), "list.enc");
        // Encrypts the example SDK list into list.enc, and the handler below serves those bytes.
        com.safedk.appwrapper.AppWrapper.main(new String[]{"--encrypt-list", "example/sdks_list.json", list.getPath()});
        byte[] listBytes = Files.readAllBytes(list.toPath());
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only GET /prod/list.enc succeeds, where "prod" comes from sdks_list_env=prod below;
            // every other request, including the upload, gets 401.
            boolean get = exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/prod/list.enc");
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(get ? 200 : 401, get ? listBytes.length : -1);
            if (get) {
                exchange.getResponseBody().write(listBytes);
            }
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("download_url", url + "/");
        // The apk goes into its own "app" folder, so .safedk and the output apk land beside it.
        File apk = new File(tmp.newFolder("app"), "app.apk");
        Files.copy(new File("target/native-example/app.apk").toPath(), apk.toPath());
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures stdout, where the invalid API key message is printed.
        System.setOut(new PrintStream(out, true));
        try {
            NativePlugin.main(new String[]{props("apiKey=k", "androidSDK=" + new File("target/android.jar").getAbsolutePath(),
                    "apkFile=" + apk, "versionName=1", "versionCode=1", "sdks_list_env=prod", "compile_url=" + url, "isMinimalMainDex=true",
                    "manifestFile=" + new File("examples/native/AndroidManifest.xml").getAbsolutePath(),
                    "resPath=" + new File("examples/native/res").getAbsolutePath()).getPath()});
        } finally {
            System.setOut(oldOut);
        }

        File privateDir = new File(apk.getParentFile(), ".safedk");
        assertTrue(new File(privateDir, "list.enc").exists());
        // With isMinimalMainDex=true, the keep list holds only the AirBoot class.
        assertEquals(Arrays.asList("com/adobe/air/AirBoot.class"), Files.readAllLines(new File(privateDir, "multidex.keep").toPath()));
        assertTrue(types(new File(privateDir, "Output/classes.dex")).contains("Lcom/adobe/air/AirBoot;"));
        // MainActivity is pushed out of the main dex into classes2.dex, as the next assertion
        // checks.
        assertFalse(types(new File(privateDir, "Output/classes.dex")).contains("Lcom/example/nativeapp/MainActivity;"));
        assertTrue(types(new File(privateDir, "Output/classes2.dex")).contains("Lcom/example/nativeapp/MainActivity;"));
        // Two requests: the list download and one upload, which is refused with 401.
        assertEquals(2, requests.get());
        assertTrue(out.toString(), out.toString().contains("API key is invalid"));
        // No unsigned apk exists, so the run ended at the refused key.
        assertFalse(new File(apk.getParentFile(), "app.safedk.unsigned.apk").exists());
    }

    private static Set<String> types(File dex) throws Exception {
        Set<String> types = new HashSet<>();
        for (ClassDef c : DexFileFactory.loadDexFile(dex, null).getClasses()) {
            // Types are dex descriptors such as "Lcom/adobe/air/AirBoot;".
            types.add(c.getType());
        }
        return types;
    }

    private BaseWrapperProperties uploadTo(int code) throws Exception {
        BaseWrapperProperties properties = new BaseWrapperProperties("k", serve(code).replaceAll("/$", ""), null, null, null, null, tmp.getRoot().getPath());
        // Writes a minimal report in the folder passed as the upload directory.
        Files.write(new File(tmp.getRoot(), "app_output.json").toPath(), "{\"sdks\":[]}".getBytes());
        return properties;
    }

    private void upload(BaseWrapperProperties properties) throws Throwable {
        String dir = tmp.getRoot().getPath();
        UploadManager.uploadIfNeeded(dir, dir + "/app_output.json", 2000, 2000, properties, new WrapperLogger());
    }

    @Test
    public void refusedKeyIsFlaggedAndOtherFailuresThrowWithoutStoringTheHash() throws Throwable {
        BaseWrapperProperties properties = uploadTo(401);
        upload(properties);
        // A 401 does not throw; it sets the static apiKeyError flag.
        assertTrue(UploadManager.apiKeyError);
        // The old server is stopped before serve replaces the field with a new one.
        server.stop(0);

        properties = uploadTo(500);
        try {
            upload(properties);
            fail("a 500 answer must throw");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("500"));
        }
        // The assertion requires the 500 call to clear the flag that the earlier 401 set.
        assertFalse(UploadManager.apiKeyError);
        // A failed upload must leave no stored hash, so the same report is sent again on the next
        // call.
        assertFalse(new File(tmp.getRoot(), "hashes.safedk").exists());
    }

    @Test
    public void acceptedReportIsNotUploadedAgainUntilItChanges() throws Throwable {
        BaseWrapperProperties properties = uploadTo(200);
        upload(properties);
        upload(properties);
        // The second call with an unchanged report sends no request.
        assertEquals(1, requests.get());

        // Changing the report's content makes the next call upload it again.
        Files.write(new File(tmp.getRoot(), "app_output.json").toPath(), "{\"sdks\":[1]}".getBytes());
        upload(properties);
        assertEquals(2, requests.get());
    }
}
