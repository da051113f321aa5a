package belnodor.analysis;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Singleton Trie of archive class names
 * 
 */
public final class PackageTrie {

    private static PackageTrie instance = null;

    private TrieNode root;

    /**
     * Private constructor - singleton
     */
    private PackageTrie() {
        root = new TrieNode();
    }

    /**
     * Get singleton instance
     * @return Singleton instance
     */
    public static PackageTrie getInstance() {
        if (instance == null) {
            instance = new PackageTrie();
        }
        return instance;
    }

    /**
     * Reset singleton instance
     */
    public static void resetInstance() {
        instance = null;
    }
    
    /**
     * Insert the package path of a class name
     * @param pPath class name
     */
    public final void insert(final String pPath) {
        
        // no package
        if (!pPath.contains("/")) {
            return;
        }
        
        // Class paths under com/safedk are never recorded.
        if (pPath.startsWith("com/safedk")) {
            return;
        }

        // Only package segments become nodes. The final segment just bumps the count on its
        // package node, so "a/b/C" increments the node reached by a then b.
        final String[] segments = pPath.split("\\/");
        insertPath(root, segments, 0);  
        
    }
    
    /**
     * Insert a mediation adapter class name
     * @param pPath    path  
     */
    public final void insertMediationPath(final String pPath) {
        
        if (!pPath.startsWith("com/google/ads/mediation")) {
            return;
        }
        
        // admob and custom event adapters are skipped
        if (pPath.startsWith("com/google/ads/mediation/admob")) {
            return;
        }
        
        if (pPath.startsWith("com/google/ads/mediation/customevent")) {
            return;
        }
        
        // skip too short paths
        final String[] segments = pPath.split("\\/");
        // Needs more than five segments; "com/google/ads/mediation/x/Y" has six and is inserted.
        if (segments.length > 5) {
            insert(pPath);
        }
    }

    /**
     * Get leaf components as dotted strings
     * @return Leaf components
     */
    public final Set getLeafPaths() {
        final Set paths = new HashSet();
        // Returns the dotted names of the shallowest nodes that hold classes, such as "a.b".
        // Packages below such a node are not reported.
        collectPaths("", root, "", paths);
        return paths;
    }
    
    /**
     * HAs first level child
     * @param pChild Child name
     * @return true if first-level child
     */
    public final boolean hasChild(final String pChild) {
        if (root == null) {
            return false;
        }
        // Checks top-level segments only, such as "com".
        return root.children.containsKey(pChild);
    }
    
    /**
     * Collect paths recursively
     * @param pSegment Segment
     * @param pNode Node
     * @param pPrefix Prefix
     * @param pPaths Paths
     */
    private void collectPaths(final String pSegment, final TrieNode pNode, final String pPrefix, final Set pPaths) {
        String appendix = pPrefix;
        // A dot goes only between two non-empty parts, so the root adds no leading dot.
        if (!pSegment.isEmpty() && !appendix.isEmpty()) {
            appendix += ".";
        }
        // leaf
        if (pNode.count > 0) {
            pPaths.add(appendix + pSegment);
            return;
        }
        // go on down
        Iterator<String> iterator = pNode.children.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            collectPaths(key, pNode.children.get(key), appendix + pSegment, pPaths);
        }
    }

    /**
     * Insert path
     * @param pNode Starting node
     * @param pSegments Segments
     * @param pSegIndex Index of segment to be inserted
     * @return Last TrieNode
     */
    private TrieNode insertPath(final TrieNode pNode, final String[] pSegments, final int pSegIndex) {

        // i reached the end
        if (pSegIndex >= pSegments.length - 1) {
            pNode.count++;
            return pNode;
        }
        // descend into structure
        TrieNode node = pNode.children.get(pSegments[pSegIndex]);
        if (node == null) {
            node = new TrieNode();
        }
        // An existing child is put back as the same node, so its subtree is kept.
        pNode.children.put(pSegments[pSegIndex], insertPath(node, pSegments, pSegIndex + 1));
        return pNode;
    }
}
