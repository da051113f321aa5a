package belnodor.analysis;

/**
 * Hook configuration: the class whose onCreate(Bundle), onStart() and onDestroy() are hooked
 */
public final class HookConfig {

    private String className;

    /**
     * Constructor
     * @param pClassName Hooked class (dotted or internal name)
     */
    public HookConfig(String pClassName) {
        className = pClassName.replace('.', '/');
    }

    /**
     * Get hooked class
     * @return Class name (internal name)
     */
    public final String getClassName() {
        return className;
    }
}
