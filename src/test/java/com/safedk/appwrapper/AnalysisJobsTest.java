/*
 * Drives the wrapper's non-instrumenting command-line modes through AppWrapper.main, plus
 * DexMethodReader and ClassNameMapper directly, on inputs under the example folder. Output goes to
 * a temporary folder: props writes a properties file whose output_dir points there, and sdks reads
 * the app.sdks object of the app_output.json report. ProguardMapper and ClassNameMapper are
 * singletons, so what one run loads stays visible to later reads in the same test.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.appwrapper.dexInstrumentors.DexMethodReader;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wrapper's commands that don't instrument, run through AppWrapper.main on the example inputs.
 */
public class AnalysisJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolved against the working directory, so these tests need to run where the example folder
     * sits.
     */
    private static String path(String name) {
        return new File("example", name).getAbsolutePath();
    }

    /** Writes a properties file over the example inputs, with output_dir in the temporary folder. */
    private String props(String... lines) throws Exception {
        File f = tmp.newFile();
        // output_dir comes first, and each extra line follows as one key=value entry.
        StringBuilder sb = new StringBuilder("output_dir=" + tmp.getRoot() + "\n");
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private JsonObject sdks() throws Exception {
        String json = new String(Files.readAllBytes(new File(tmp.getRoot(), "app_output.json").toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("app").getAsJsonObject("sdks");
    }

    /**
     * Classes are listed one per line by slash-separated name.
     */
    @Test
    public void listMainListsTheClassesOfADex() throws Exception {
        File out = new File(tmp.getRoot(), "main.txt");
        AppWrapper.main(new String[]{"--list-main", path("app.dex"), out.getPath()});
        List<String> list = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertTrue(list.toString(), list.contains("com/example/app/MainActivity"));
        assertTrue(list.toString(), list.contains("com/tracker/Tracker"));
    }

    @Test
    public void dexMethodReaderCountsTheHeaderAndTheDistinctMethods() throws Exception {
        File dex = new File(tmp.getRoot(), "app.dex");
        // The dex is copied into the temporary folder because DexMethodReader writes its list next
        // to the input, as dex path plus ".methods.txt".
        Files.copy(new File(path("app.dex")).toPath(), dex.toPath());
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to read the counts the reader prints; the finally
        // block restores it so later output is not lost even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            DexMethodReader.main(dex.getPath());
        } finally {
            System.setOut(oldOut);
        }
        // The header's method count is read independently with dexlib2, so the printed figure is
        // checked against the file itself.
        int header = new DexBackedDexFile(null, Files.readAllBytes(dex.toPath())).getMethodSection().size();
        List<String> methods = Files.readAllLines(new File(dex.getPath() + ".methods.txt").toPath());
        assertTrue(out.toString(), out.toString().contains("Method Refs in Dex Header of " + dex.getPath() + ": " + header + "\n"));
        // The second printed figure must equal the number of lines in the written methods list.
        assertTrue(out.toString(), out.toString().contains("Methods and Refs in " + dex.getPath() + ": " + methods.size() + "\n"));
        assertTrue(methods.toString(), methods.contains("Lcom/tracker/Tracker;-><init>()V"));

        // a missing file is reported and counted as empty
        out.reset();
        System.setOut(new PrintStream(out, true));
        try {
            DexMethodReader.main(new File(tmp.getRoot(), "missing.dex").getPath());
        } finally {
            System.setOut(oldOut);
        }
        assertTrue(out.toString(), out.toString().endsWith("missing.dex: 0\n"));
    }

    @Test
    public void onlyAnalyzeMapsComponentsToSdksAndReadsAnEncryptedList() throws Exception {
        File encrypted = new File(tmp.getRoot(), "list.enc");
        // The encrypted list must not contain the plain SDK name, and the --only-analyze run below
        // reads it through sdks_list_path in that encrypted form.
        AppWrapper.main(new String[]{"--encrypt-list", path("sdks_list.json"), encrypted.getPath()});
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), StandardCharsets.UTF_8).contains("com.adnet"));

        File mapping = tmp.newFile("mapping.txt");
        // A mapping in ProGuard's text form: a class line "old -> new:" and an indented method
        // line "1:3:void load(java.lang.String):10:12 -> a".
        Files.write(mapping.toPath(), "com.example.app.Helper -> a.a:\n    1:3:void load(java.lang.String):10:12 -> a\n".getBytes(StandardCharsets.UTF_8));
        AppWrapper.main(new String[]{"--only-analyze", props("input_classpath=" + path("app.dex"),
                "manifest_path=" + path("manifest.json"), "sdks_list_path=" + encrypted,
                "sdks_versions_path=" + path("sdks_versions.json"), "proguard_mapping_path=" + mapping)});
        // a method line's trailing line numbers are not part of its parameters
        assertEquals("a/a->a", ProguardMapper.getInstance().deobfuscate("com/example/app/Helper->load(java/lang/String)"));

        // Both SDKs are reported: com.adnet with version 3.1.0 from the versions file, a positive
        // method count and is_sdk_used true, and com.tracker as unused.
        JsonObject sdks = sdks();
        assertTrue(sdks.has("com.adnet"));
        assertTrue(sdks.has("com.tracker"));
        assertEquals("3.1.0", sdks.getAsJsonObject("com.adnet").get("version").getAsString());
        JsonObject adnet = sdks.getAsJsonObject("com.adnet");
        JsonObject tracker = sdks.getAsJsonObject("com.tracker");
        assertTrue(adnet.get("methods_count").getAsInt() > 0);
        assertTrue(adnet.get("is_sdk_used").getAsBoolean());
        assertFalse(tracker.get("is_sdk_used").getAsBoolean());
        // an unused SDK reports an empty static analysis, and no dependents when there are none
        assertEquals(0, tracker.getAsJsonObject("static_analysis").size());
        assertFalse(tracker.has("dependents"));
    }

    /**
     * --new-manifest only reads the manifest and prints a summary; no report file is written.
     */
    @Test
    public void newManifestReadsTheManifestWithoutExtractionOrReport() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            AppWrapper.main(new String[]{"--new-manifest", props("input_classpath=" + path("app.dex"),
                    "manifest_path=" + path("AndroidManifest.xml"), "sdks_list_path=" + path("sdks_list.json"))});
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().contains("Manifest of com.example.app: 2 activities"));
        assertFalse(new File(tmp.getRoot(), "app_output.json").exists());
    }

    @Test
    public void classesMatchTheSdkOfTheirPackageOnly() {
        // The singleton is reset so a mapping loaded by another test cannot affect these lookups.
        belnodor.analysis.ClassNameMapper.resetInstance();
        belnodor.analysis.ClassNameMapper mapper = belnodor.analysis.ClassNameMapper.getInstance();
        mapper.loadMapping(path("sdks_list.json"), path("sdks_versions.json"));
        // findSdk accepts a type descriptor, a dotted name or a slashed name, and returns an empty
        // string when no SDK matches.
        assertEquals("com.adnet", mapper.findSdk("Lcom/adnet/sdk/Ads;", false));
        assertEquals("com.tracker", mapper.findSdk("com.tracker.Tracker", false));
        // a package that only starts with the same letters, and the app's own classes, match none
        assertEquals("", mapper.findSdk("com.adnetwork.Foo", false));
        assertEquals("", mapper.findSdk("com/example/app/MainActivity", false));
    }

    @Test
    public void wrongArgumentsEndWithTheCodesErrors() throws Exception {
        // The cases are no arguments, a mode without its properties file, --list-main with one
        // path instead of two, and two unknown arguments.
        String[][] calls = {{}, {"--only-analyze"}, {"--list-main", "a"}, {"a", "b"}};
        for (String[] args : calls) {
            try {
                AppWrapper.main(args);
                fail("accepted " + String.join(" ", args));
            } catch (IllegalArgumentException expected) {
                // the code's own argument checks
            }
        }
    }
}
