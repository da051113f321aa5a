package belnodor.dex;

/**
 * Dex access flags, with the values of dexlib2's {@link org.jf.dexlib2.AccessFlags} and the
 * method names the project uses for them.
 */
public enum AccessFlags {
    PUBLIC(org.jf.dexlib2.AccessFlags.PUBLIC),
    PRIVATE(org.jf.dexlib2.AccessFlags.PRIVATE),
    PROTECTED(org.jf.dexlib2.AccessFlags.PROTECTED),
    STATIC(org.jf.dexlib2.AccessFlags.STATIC),
    INTERFACE(org.jf.dexlib2.AccessFlags.INTERFACE),
    ABSTRACT(org.jf.dexlib2.AccessFlags.ABSTRACT),
    ENUM(org.jf.dexlib2.AccessFlags.ENUM);

    private final int value;

    AccessFlags(org.jf.dexlib2.AccessFlags flag) {
        this.value = flag.getValue();
    }

    public int getValue() {
        return value;
    }

    public int getMask() {
        return value;
    }

    /** Whether this flag is set in the given access flags. */
    public boolean isSet(int accessFlags) {
        return (accessFlags & value) != 0;
    }

    public boolean isSetIn(int accessFlags) {
        return isSet(accessFlags);
    }

    public boolean matches(int accessFlags) {
        return isSet(accessFlags);
    }

    public boolean withModifiers(int accessFlags) {
        return isSet(accessFlags);
    }
}
