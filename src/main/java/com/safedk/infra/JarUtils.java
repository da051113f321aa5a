package com.safedk.infra;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads files bundled inside the plugin's jar.
 */
public class JarUtils {

    /**
     * Copies the entry of the given name into the folder, under the same name. When the classes
     * are run unpacked, the location is a folder and the entry is a file in it.
     *
     * @throws IOException if the jar cannot be read or holds no such entry
     */
    public static void extractEntry(File jar, String entryName, File destDir) throws IOException {
        File target = new File(destDir, entryName);
        if (jar.isDirectory()) {
            Files.copy(new File(jar, entryName).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IOException(entryName + " was not found in " + jar);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
