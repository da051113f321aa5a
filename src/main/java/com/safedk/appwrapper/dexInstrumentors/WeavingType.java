package com.safedk.appwrapper.dexInstrumentors;

/** A label for weaving type. **/
public enum WeavingType {

    /** Constructor. */
    CTOR("Constructor"),

    /**  Method. */
    METHOD("Method"),

    /** Field. */
    FIELD("Field"),

    /** Execution. */
    EXECUTION("Execution"),

    INLINE("Inline"),

    /** Application Class. */
    APPCLASS("AppClass"),

    /** Launcher Activity. */
    LAUNCHERACTIVITY("LauncherActivity"),

    /** Param Not Null. */
    PARAMNOTNULL("ParamNotNull"),

    /** Null This. */
    NULLTHIS("NullThis"),

    /** Enum Type. */
    ENUM("Enum"),

    /** Partial Weaving. **/
    PARTIAL("Partial"),

    /** Fragment Transaction. **/
    FRAGMENTTRANSACTION("FragmentTransaction")
    ;

    /** The text string label. */
    private String label;

    /** An additional detail. **/
    private String detail = null;

    /**
     * Constructor.
     *
     * @param label base label to use to represent this type
     */
    WeavingType(final String label) {
        this.label = label;
    }

    /**
     * Sets an additional detail to represent for the given type and returns self.
     *
     * @param detail the detail (added after "-" if provided only)
     * @return self
     */
    public final WeavingType withDetail(final String detail) {
        // Enum constants are shared singletons, so this detail applies to every use of the
        // constant and remains until it is replaced.
        this.detail = detail;
        return this;
    }

    @Override
    public final String toString() {
        // Example: PARTIAL with detail "Foo" gives "Partial-Foo", and with a null detail gives
        // "Partial".
        return label + ((detail == null) ? "" : "-" + detail);
    }

}
