package belnodor.analysis;

/**
 * Holds an index and a name
 */
public final class IndexedName {
   
    private int index;
    private String name;
    
    /**
     * Create an IndexedName
     * @param pIndex Index
     * @param pName Name
     */
    public IndexedName(int pIndex, String pName) {
        index = pIndex;
        name = pName;        
    }
    
    /**
     * Get index
     * @return Index
     */
    public final int getIndex() {
        return index;
    }
    
    /**
     * Get name
     * @return Name
     */
    public final String getName() {
        return name;
    }
    
    /**
     *  {@inheritDoc}
     */    
    public final boolean equals(Object pOther) {
        if ((pOther == null) || (!(pOther instanceof IndexedName))) {
            System.out.println("return false");
            return false;
        }
        
        IndexedName other = (IndexedName)pOther;
        
        // Two instances are equal only when both the index and the name match.
        return (index == other.index) && (name == null ? other.name == null : name.equals(other.name));
    }
        
    /**
     *  {@inheritDoc}
     */
    public final int hashCode() {
        if (name == null) {
            return 0;
        }
        // Hashes the name with the index appended, so name "foo" with index 3 hashes "foo3". A
        // null name always hashes to 0. Equal instances therefore get equal hashes.
        return (name + index).hashCode();
    }
}
