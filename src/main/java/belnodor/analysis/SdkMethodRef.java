package belnodor.analysis;

/**
 * An SDK method the app calls, keyed by class, name and descriptor
 */
public final class SdkMethodRef {

    private String className;
    private String methodName;
    private String descriptor;

    /**
     * Constructor
     * @param pClassName Class name (internal name)
     * @param pMethodName Method name
     * @param pDescriptor Method descriptor
     */
    public SdkMethodRef(String pClassName, String pMethodName, String pDescriptor) {
        className = pClassName;
        methodName = pMethodName;
        descriptor = pDescriptor;
    }

    /**
     * Get method name
     * @return Method name
     */
    public final String getMethodName() {
        return methodName;
    }

    public final boolean equals(Object pOther) {
        if (!(pOther instanceof SdkMethodRef)) {
            return false;
        }
        SdkMethodRef other = (SdkMethodRef)pOther;
        return className.equals(other.className) && methodName.equals(other.methodName) && descriptor.equals(other.descriptor);
    }

    public final int hashCode() {
        return (className + "->" + methodName + descriptor).hashCode();
    }
}
