package belnodor.types;

/** Dex type descriptor helpers. */
public final class TypeUtils {

    private TypeUtils() {
    }

    /** Whether the type takes two registers (long or double). */
    public static boolean isWide(String type) {
        return org.jf.dexlib2.util.TypeUtils.isWideType(type);
    }
}
