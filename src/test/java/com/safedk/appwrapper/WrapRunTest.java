/*
 * Runs full wraps of the example app through AppWrapper.main and reads the written dex files back
 * with dexlib2 to check which calls each method now makes. props copies example/wrap.properties
 * without its output_dir line, then adds an output_dir in the temporary folder and any extra
 * lines. The first test checks a plain wrap's hooks, weaving list and report; the second checks a
 * split into two dex files and the per-dex counts reported for each.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import belnodor.analysis.DexCounts;
import belnodor.analysis.DexStatistics;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Wrap runs through AppWrapper.main on the example app, reading the written dex back with dexlib2.
 */
public class WrapRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String props(String... lines) throws Exception {
        File f = tmp.newFile();
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(new File("example/wrap.properties").toPath())) {
            if (!line.startsWith("output_dir")) {
                sb.append(line).append('\n');
            }
        }
        sb.append("output_dir=").append(tmp.getRoot()).append('\n');
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** The references a method of the dex calls or reads, as strings. */
    private static List<String> references(File dex, String type, String name) throws Exception {
        // Every method of the matching class with that name is scanned, so overloads add their
        // references too; a class missing from the dex gives an empty list.
        DexFile file = DexFileFactory.loadDexFile(dex, Opcodes.getDefault());
        List<String> refs = new ArrayList<>();
        for (ClassDef c : file.getClasses()) {
            for (Method m : c.getMethods()) {
                if (c.getType().equals(type) && m.getName().equals(name)) {
                    for (Instruction i : m.getImplementation().getInstructions()) {
                        if (i instanceof ReferenceInstruction) {
                            // Only instructions that carry a reference count, such as invokes,
                            // field reads and const-string.
                            refs.add(((ReferenceInstruction) i).getReference().toString());
                        }
                    }
                }
            }
        }
        return refs;
    }

    private static boolean anyContains(List<String> refs, String part) {
        return refs.stream().anyMatch(r -> r.contains(part));
    }

    @Test
    public void wrapHooksLifecycleClickAndSdkCallsAndReportsThem() throws Exception {
        // Without a mode flag the properties file alone starts a wrap, which writes classes.dex,
        // iweaving.csv and app_output.json to output_dir.
        AppWrapper.main(new String[]{props()});

        File dex = new File(tmp.getRoot(), "classes.dex");
        assertTrue(anyContains(references(dex, "Lcom/adnet/sdk/AdActivity;", "onCreate"), "BrandSafetyUtils;->onActivityCreated"));
        assertTrue(anyContains(references(dex, "Lcom/adnet/sdk/AdWebViewClient;", "onPageFinished"), "onWebViewPageFinished"));
        // a web view that handles dispatchTouchEvent itself still gets the added onTouchEvent hook
        assertTrue(anyContains(references(dex, "Lcom/adnet/sdk/AdWebView;", "onTouchEvent"), "DetectTouchUtils;->webViewOnTouch"));
        assertTrue(anyContains(references(dex, "Lcom/adnet/sdk/AdClickListener;", "safedk_onClick"), "onViewClicked"));
        // the SDK's startActivity call goes through a generated method that reports the ad click
        assertTrue(anyContains(references(dex, "Lcom/adnet/sdk/Ads;", "show"), "safedk_Context_startActivity"));
        // the app's own class is left as it was
        assertTrue(anyContains(references(dex, "Lcom/example/app/MainActivity;", "onCreate"), "Ads;->show"));

        String weaving = new String(Files.readAllBytes(new File(tmp.getRoot(), "iweaving.csv").toPath()), StandardCharsets.UTF_8);
        // A weaving row names the class, the method signature, the SDK and the join point kind.
        assertTrue(weaving, weaving.contains("Lcom/adnet/sdk/AdActivity;,onCreate(Landroid/os/Bundle;)V,com.adnet,Execution"));
        JsonObject out = JsonParser.parseString(new String(Files.readAllBytes(new File(tmp.getRoot(), "app_output.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("com.example.app", out.get("package_name").getAsString());
        // min_sdk 21 is read from the example app's manifest.
        assertEquals(21, out.getAsJsonObject("app").get("min_sdk").getAsInt());
    }

    @Test
    public void dexNoAppClassWithMinimalMainDexSplitsAndReportsEachDexFile() throws Exception {
        File dexDir = tmp.newFolder("dex");
        File keep = tmp.newFile("multidex.keep");
        // Listing AdActivity in the keep file with minimal_main_dex set puts it in classes.dex and
        // moves the app's MainActivity to classes2.dex, with no third file.
        Files.write(keep.toPath(), "com/adnet/sdk/AdActivity.class\n".getBytes(StandardCharsets.UTF_8));
        AppWrapper.main(new String[]{"--dex-no-app-class", props("dex_output_dir=" + dexDir,
                "minimal_main_dex=true", "multidex_keep_path=" + keep)});

        File dex = new File(dexDir, "classes.dex");
        assertTrue(anyContains(references(dex, "Lcom/adnet/sdk/AdActivity;", "dispatchTouchEvent"), "DetectTouchUtils;->activityOnTouch"));
        assertTrue(references(dex, "Lcom/example/app/MainActivity;", "onCreate").isEmpty());
        assertTrue(anyContains(references(new File(dexDir, "classes2.dex"), "Lcom/example/app/MainActivity;", "onCreate"), "Ads;->show"));
        assertFalse(new File(dexDir, "classes3.dex").exists());

        JsonObject refs = JsonParser.parseString(new String(Files.readAllBytes(new File(tmp.getRoot(), "app_output.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("app").getAsJsonObject("dex_references");
        // The report has exactly one entry per dex file plus the total.
        assertEquals(new HashSet<>(Arrays.asList("total", "dex1", "dex2")), refs.keySet());
        DexCounts total = new DexCounts();
        // Counts are rebuilt from each written dex with DexStatistics, merged per file and into
        // the total, then compared with the report as text.
        for (int i = 1; i <= 2; i++) {
            DexCounts counts = new DexCounts();
            for (ClassDef c : DexFileFactory.loadDexFile(new File(dexDir, i == 1 ? "classes.dex" : "classes2.dex"), null).getClasses()) {
                counts.mergeFrom(DexStatistics.countClassMembers(c));
            }
            total.mergeFrom(counts);
            assertEquals(counts.toString(), reported(refs.getAsJsonObject("dex" + i)));
        }
        assertEquals(total.toString(), reported(refs.getAsJsonObject("total")));
    }

    /** A dex_references entry in DexCounts' own text form. */
    private static String reported(JsonObject counts) {
        // The report's numbers are printed as they are, so the text matches only if each count
        // equals DexCounts' own figure.
        return "Methods: " + counts.get("methods") + ", Fields: " + counts.get("fields")
                + ", Strings: " + counts.get("strings") + ", Types: " + counts.get("types");
    }
}
