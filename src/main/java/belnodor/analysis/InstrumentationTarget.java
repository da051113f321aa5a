package belnodor.analysis;

import java.util.List;

import org.jf.dexlib2.iface.Method;

/**
 * Instrument target holds analysis result data: the dex method itself,
 * a list of instrumenting targets and flags
 */
public class InstrumentationTarget {
    
    
    private Method dexClass;
    // class is named?
    private boolean named;
    private boolean flagged;
    private String targetName = null;
    private List methods;
    private boolean matched;
    
    /**
     * Constructor
     * @param pDexClass Method to instrument
     * @param pMethods List of methods
     */
    public InstrumentationTarget(Method pDexClass, List pMethods) {
        flagged = false;
        dexClass = pDexClass;
        named = false;
        // The list is kept as passed, so changes made by the caller show through getMethods.
        methods = pMethods;
        // Computed once from the method at construction; every constructor chains here, so this is
        // always set before flagged or targetName.
        matched = ReplacementUtils.isMatched(pDexClass);
    }
    
    /**
     * Constructor
     * @param pDexClass Method to instrument
     * @param pMethods List of methods
     * @param pFlagged Set to true if flagged or false otherwise
     */
    public InstrumentationTarget(Method pDexClass, List pMethods, boolean pFlagged) {
        this(pDexClass, pMethods);
        flagged = pFlagged;
    }
    
    /**
     * Constructor
     * @param pDexClass Method to instrument
     * @param pTargetName Target name
     * @param pMethods List of methods
     */
    public InstrumentationTarget(Method pDexClass, String pTargetName, List pMethods) {
        this(pDexClass, pMethods);
        // Only the named constructors set named and targetName; the unnamed ones leave targetName
        // null.
        named = true;
        targetName = pTargetName;
    }

    /**
     * Constructor
     * @param pDexClass Method to instrument
     * @param pTargetName Target name
     * @param pMethods List of methods
     * @param pFlagged Set to true if flagged or false otherwise
     */
    public InstrumentationTarget(Method pDexClass, String pTargetName, List pMethods, boolean pFlagged) {
        this(pDexClass, pTargetName, pMethods);
        flagged = pFlagged;
    }
    
    /**
     * Get Dex method
     * @return Method to instrument
     */
    public final Method getDexClass() {
        return dexClass;
    }

    /**
     * Get target
     * @return Method calls are redirected to (the dex method)
     */
    public final Method getTarget() {
        return dexClass;
    }
    
    /**
     * Is the target named?
     * @return true if named
     */
    public final boolean isNamed() {
        return named;
    }

    /**
     * Is the target flagged?
     * @return true if flagged
     */
    public final boolean isFlagged() {
        return flagged;
    }

    /**
     * Get target name
     * @return target name
     */
    public final String getTargetName() {
        return targetName;
    }
    
    /**
     * Get methods
     * @return Methods
     */
    public final List getMethods() {
        return methods;
    }
    
    /**
     * Is matched
     * @return true if matched
     */
    public final boolean isMatched() {
        return matched;
    }
}
