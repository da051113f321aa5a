package belnodor.analysis;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

/**
 * A method of a class: declared in it (with its dex method) or referenced on it
 */
public final class SdkClassRef {

    private String className;
    private String name;
    private String descriptor;
    private int accessFlags;
    private Method methodDef;

    /**
     * Constructor for a declared method
     * @param pClassName Class name (internal name)
     * @param pMethodDef Dex method
     */
    public SdkClassRef(String pClassName, Method pMethodDef) {
        this(pClassName, pMethodDef.getName(), descriptorOf(pMethodDef), pMethodDef.getAccessFlags());
        methodDef = pMethodDef;
    }

    /**
     * Constructor for a referenced method
     * @param pClassName Class name (internal name)
     * @param pName Method name
     * @param pDescriptor Method descriptor
     * @param pAccessFlags Access flags, 0 if unknown
     */
    public SdkClassRef(String pClassName, String pName, String pDescriptor, int pAccessFlags) {
        className = pClassName;
        name = pName;
        descriptor = pDescriptor;
        accessFlags = pAccessFlags;
    }

    /**
     * Build the descriptor of a method, e.g. "(ILjava/lang/String;)V"
     * @param pMethod Method
     * @return Descriptor
     */
    public static String descriptorOf(Method pMethod) {
        StringBuilder desc = new StringBuilder("(");
        for (CharSequence type : pMethod.getParameterTypes()) {
            desc.append(type);
        }
        return desc.append(')').append(pMethod.getReturnType()).toString();
    }

    public final String getClassName() {
        return className;
    }

    public final String getName() {
        return name;
    }

    public final String getDescriptor() {
        return descriptor;
    }

    public final boolean isPublic() {
        return AccessFlags.PUBLIC.isSet(accessFlags);
    }

    /**
     * Get the dex method
     * @return Dex method, null for a referenced method
     */
    public final Method getMethodDef() {
        return methodDef;
    }

    /**
     * Is the method declared in its class (rather than only referenced)?
     * @return true if declared
     */
    public final boolean isDeclared() {
        return methodDef != null;
    }

    public final boolean equals(Object pOther) {
        if (!(pOther instanceof SdkClassRef)) {
            return false;
        }
        SdkClassRef other = (SdkClassRef)pOther;
        return className.equals(other.className) && name.equals(other.name) && descriptor.equals(other.descriptor);
    }

    public final int hashCode() {
        return (className + "->" + name + descriptor).hashCode();
    }
}
