package belnodor.dex;

import java.io.IOException;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.DexFile;

/**
 * Reads and writes dex files through dexlib2.
 */
public final class DexFileIo {

    private DexFileIo() {
    }

    /** Loads a dex file (or the classes.dex of an apk); with null opcodes the API level follows the dex version. */
    public static DexBackedDexFile readDexFile(String path, Opcodes opcodes) throws IOException {
        return DexFileFactory.loadDexFile(path, opcodes);
    }

    public static void writeDexFile(String path, DexFile dexFile) throws IOException {
        DexFileFactory.writeDexFile(path, dexFile);
    }
}
