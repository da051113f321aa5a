package belnodor.analysis;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * Instrumentation target with a super reference
 *
 */
public final class SubclassTarget extends InstrumentationTarget {

    /**
     * Neither constructor here sets flagged, so it is always false for this type.
     */
    private Method superRef;
    
    /**
     * Constructor for unnamed target
     * @param pDexClass The dex method
     * @param pSuperRef The super reference
     * @param pMethods Methods to instrument
     */
    public SubclassTarget(Method pDexClass, Method pSuperRef, List pMethods) {
        // matched is computed in the base constructor from pDexClass, not from pSuperRef.
        super(pDexClass, pMethods);
        superRef = pSuperRef;
    }

    /**         
     * Constructor for named target
     * @param pDexClass The dex method
     * @param pSuperRef The super reference
     * @param pTargetName The target name
     * @param pMethods Methods to instrument
     */
    public SubclassTarget(Method pDexClass, Method pSuperRef, String pTargetName, List pMethods) {
        super(pDexClass, pTargetName, pMethods);
        superRef = pSuperRef;
    }
    
    /**
     * Get superref
     * @return SuperRef
     */
    public final Method getSuperRef() {
        return superRef;
    }
}
