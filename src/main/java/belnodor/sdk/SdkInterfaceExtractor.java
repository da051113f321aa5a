package belnodor.sdk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;

import belnodor.analysis.ArchiveSet;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.DexStatistics;
import belnodor.analysis.SdkClassRef;

/**
 * Reads the classes of the input archives (dex files, and dex files inside jars) into the class
 * registry and the dex statistics
 */
public final class SdkInterfaceExtractor {

    private boolean instrumenting;

    /**
     * Constructor
     * @param pInstrumenting The run instruments the dex afterwards; the dex statistics are then
     *                       left to the instrumentation
     */
    public SdkInterfaceExtractor(boolean pInstrumenting) {
        instrumenting = pInstrumenting;
    }

    /**
     * Open the archives
     * @param pPaths Paths of dex files and jars
     * @return Archive set
     * @throws IOException If a jar cannot be opened
     */
    public final ArchiveSet loadArchives(List pPaths) throws IOException {
        ArchiveSet archives = new ArchiveSet();
        for (Object path : pPaths) {
            String name = (String)path;
            if (name.isEmpty()) {
                continue;
            }
            if (name.endsWith(".dex")) {
                archives.add(new File(name));
            } else {
                archives.add(new JarFile(name));
            }
        }
        return archives;
    }

    /**
     * Read the dex files of the archives
     * @param pArchives Archives
     * @return Dex files
     * @throws IOException On read error
     */
    public static List<DexFile> readDexFiles(ArchiveSet pArchives) throws IOException {
        List<DexFile> dexFiles = new ArrayList<DexFile>();
        for (Object archive : pArchives) {
            if (archive instanceof File) {
                dexFiles.add(DexFileFactory.loadDexFile((File)archive, null));
            } else if (archive instanceof JarFile) {
                JarFile jar = (JarFile)archive;
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".dex")) {
                        try (InputStream in = new BufferedInputStream(jar.getInputStream(entry))) {
                            dexFiles.add(DexBackedDexFile.fromInputStream(Opcodes.getDefault(), in));
                        }
                    }
                }
            }
        }
        return dexFiles;
    }

    /**
     * Register every class with its methods; classes outside the SDKs are the app's (main).
     * Without instrumentation the dex statistics are counted here, one entry per dex file.
     * @param pArchives Archives
     * @throws IOException On read error
     */
    public final void extractSdksInterface(ArchiveSet pArchives) throws IOException {
        int index = 1;
        for (DexFile dexFile : readDexFiles(pArchives)) {
            for (ClassDef classDef : dexFile.getClasses()) {
                String name = internalName(classDef.getType());
                Set<String> interfaces = new HashSet<String>();
                for (String iface : classDef.getInterfaces()) {
                    interfaces.add(internalName(iface));
                }
                String superName = classDef.getSuperclass() == null ? null : internalName(classDef.getSuperclass());
                boolean main = ClassNameMapper.getInstance().findSdk(name, false).isEmpty();
                ClassInfo info = new ClassInfo(name, superName, interfaces, main, classDef.getAccessFlags());
                for (Method method : classDef.getMethods()) {
                    info.addMethod(new SdkClassRef(name, method));
                }
                ClassRegistry.getInstance().register(info);
                if (!instrumenting) {
                    DexStatistics.getInstance().addCounts(index, DexStatistics.countClassMembers(classDef));
                }
            }
            index++;
        }
    }

    /**
     * Internal name of a type descriptor ("Lcom/a/B;" gives "com/a/B")
     */
    static String internalName(String pType) {
        if (pType.startsWith("L") && pType.endsWith(";")) {
            return pType.substring(1, pType.length() - 1);
        }
        return pType;
    }
}
