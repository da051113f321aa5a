package belnodor.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.XxteaCipher;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.DexStatistics;
import belnodor.codec.Codec;

/**
 * Debugging and tool helpers: dex class lists, SDK list encryption, debug output
 */
public final class DebugHelper {

    /**
     * Key of the SDK list encryption (the first 16 bytes are used)
     */
    private static final byte[] LIST_KEY = "belnodor-sdklist".getBytes(StandardCharsets.US_ASCII);

    private DebugHelper() {
    }

    /**
     * Write the classes of a dex file as a main dex list, one "pkg/Cls" per line
     * @param pDexPath Dex file
     * @param pOutPath List file
     * @throws IOException On read or write error
     */
    public static void listDex(String pDexPath, String pOutPath) throws IOException {
        DexFile dexFile = DexFileFactory.loadDexFile(pDexPath, null);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(pOutPath), StandardCharsets.UTF_8)) {
            for (ClassDef classDef : dexFile.getClasses()) {
                String type = classDef.getType();
                out.write(type.substring(1, type.length() - 1) + "\n");
            }
        }
    }

    /**
     * Encrypt a text (XXTEA, then Base64)
     * @param pText Plain text
     * @return Encrypted text
     */
    public static String encrypt(String pText) {
        return Codec.encode(new XxteaCipher(LIST_KEY).encrypt(pText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypt a text written by encrypt
     * @param pText Encrypted text
     * @return Plain text
     */
    public static String decrypt(String pText) {
        return new String(new XxteaCipher(LIST_KEY).decrypt(Codec.decode(pText.trim())), StandardCharsets.UTF_8);
    }

    /**
     * Log the class registry size and the dex statistics
     */
    public static void printDebugInfo() {
        AppInstrumenter.getLogger().debug("Registered classes: " + ClassRegistry.getInstance().getClasses().size());
        AppInstrumenter.getLogger().debug(DexStatistics.getInstance().toString());
    }

    /**
     * Is the type a 64 bit (two register) type?
     * @param pType Type descriptor
     * @return true for long and double
     */
    public static boolean isWideType(String pType) {
        return pType.equals("J") || pType.equals("D");
    }

    /**
     * Log a redirected SDK call
     * @param pReplacement Replacement name
     * @param pCaller Calling class descriptor
     * @param pSdk SDK package
     * @param pCalled Called class
     */
    public static void log(String pReplacement, String pCaller, String pSdk, String pCalled) {
        AppInstrumenter.getLogger().debug("[" + pReplacement + "] " + pCaller + " -> " + pCalled + " (" + pSdk + ")");
    }
}
