package belnodor.analysis;

/**
 * Data element class describes a method 
 *
 */
public final class MethodDescriptor {
    
    /**
     * Plain mutable fields with no checks; they default to null and false.
     */
    public String owner;
    public String name;
    public String descriptor;
    public String signature;
    public boolean isStatic;
    
}
