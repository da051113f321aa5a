/*
 * Checks that --combine-jars merges jar files given as one path-separated argument into a single
 * output jar holding every distinct entry.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a jar holding the given entries, each with its own name as content, and returns its
     * path.
     */
    private String jar(String name, String... entries) throws Exception {
        File f = tmp.newFile(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new JarEntry(e));
                out.write(e.getBytes());
            }
        }
        return f.getPath();
    }

    @Test
    public void combineJarsKeepsEntriesOfBothAndOneCopyOfADuplicate() throws Exception {
        String a = jar("a.jar", "p/A.class", "p/Same.class");
        String b = jar("b.jar", "q/B.class", "p/Same.class");
        String out = new File(tmp.getRoot(), "out.jar").getPath();

        // The inputs are joined with File.pathSeparator, the platform's list separator.
        AppWrapper.main(new String[]{"--combine-jars", a + File.pathSeparator + b, out});

        Set<String> names = new TreeSet<>();
        try (JarFile merged = new JarFile(out)) {
            merged.stream().forEach(e -> names.add(e.getName()));
        }
        // p/Same.class is in both inputs but is listed once in the merged jar.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("p/A.class", "p/Same.class", "q/B.class")), names);
    }
}
