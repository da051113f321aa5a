package belnodor.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;
import belnodor.dispatch.DexUtils;

/**
 * Data holder for class info
 */
public class ClassInfo {

    private String name;
    private String superName;
    private Set interfaces;
    private boolean fromMain;
    // methods are stored here in the order they are read
    private ArrayList methodList = new ArrayList ();
    /**
     * Keyed by method name followed by its normalized descriptor. A later method with the same key
     * replaces the earlier one here, but both stay in methodList.
     */
    private HashMap methodsByNameDesc = new HashMap();
    private Map methodsByRef = new HashMap();
    private boolean enumType = false;
    private boolean publicType = false;
    private boolean interfaceType = false;
    private boolean abstractType = false;
    private Set seenKeys = new HashSet();
    private Set seenValues = new HashSet();

    /**
     * Constructor
     * @param pName     name
     * @param pSuper    super name
     * @param pInterfaces   interfaces this class implements
     * @param pMain     main class
     * @param pAccessFlags      accessFlags
     */
    public ClassInfo(String pName, String pSuper, Set pInterfaces, boolean pMain, int pAccessFlags) {
        name = pName;
        superName = pSuper;
        interfaces = pInterfaces;
        fromMain = pMain;
        publicType = AccessFlags.PUBLIC.isSet(pAccessFlags);
        interfaceType = AccessFlags.INTERFACE.isSet(pAccessFlags);
        abstractType = AccessFlags.ABSTRACT.isSet(pAccessFlags);
        enumType = AccessFlags.ENUM.isSet(pAccessFlags);
    }

    /**
     * Get name
     * @return Name
     */
    public final String getName() {
        return name;
    }

    /**
     * Get super name
     * @return Super name
     */
    public final String getSuperName() {
        return superName;
    }

    /**
     * Is rooted in Object
     * @return true if super name == java/lang/Object
     */
    public final boolean isRootClass() {
        // Requires a non-null super name.
        return superName.equals("java/lang/Object");
    }

    /**
     * Is enum
     * @return true if enum class
     */
    public final boolean isEnum() {
        return enumType;
    }

    /**
     * Is public
     * @return true if public class
     */
    public final boolean isPublic() {
        return publicType;
    }

    /**
     * Is abstract
     * @return true if abstract class
     */
    public final boolean isAbstract() {
        return abstractType;
    }

    /**
     * Get interfaces
     * @return Interfaces
     */
    public final Set getInterfaces() {
        return interfaces;
    }

    /**
     * Main class
     * @return Main class flag
     */
    public final boolean isMain() {
        return fromMain;
    }

    /**
     * Get methods
     * @return List of methods
     */
    public final ArrayList getMethods() {
        return methodList;
    }

    /**
     * Add method
     * @param pMethodInfo SdkClassRef
     */
    public void addMethod(SdkClassRef pMethodInfo) {
        // append
        methodList.add(pMethodInfo);
        // map
        methodsByNameDesc.put(pMethodInfo.getName() + DexUtils.normalizeDescriptor(pMethodInfo.getDescriptor()), pMethodInfo);
        // map by code ref
        Method code = pMethodInfo.getMethodDef();
        // Only declared methods that have code are indexed by ref. findMethodByRef returns null
        // for all others.
        if (pMethodInfo.isDeclared() && code != null) {
            methodsByRef.put(DexUtils.getMethodKey(code), pMethodInfo);
        }
    }

    /**
     * Find a method in this class
     * @param pKey Method key consisting of method name and descriptor without class
     * @return SdkClassRef found or null
     */
    public final SdkClassRef findMethod(String pKey) {
        return (SdkClassRef)methodsByNameDesc.get(pKey);
    }

    /**
     * Find a method in this class by code ref
     * @param pKey Method key
     * @return SdkClassRef found or null
     */
    public final SdkClassRef findMethodByRef(String pKey) {
        return (SdkClassRef)methodsByRef.get(pKey);
    }

    /**
     * Has method defined
     * @param pMethod Method name
     * @return true if method defined in this class
     */
    public final boolean hasMethod(String pMethod) {
        // Matches by name only, so any overload counts.
        for (SdkClassRef methodRef: (ArrayList<SdkClassRef>) methodList) {
            if (methodRef.getName().equals(pMethod)) {
                return true;
            }
        }

        return false;
    }
}
