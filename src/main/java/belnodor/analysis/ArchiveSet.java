/*
 * Collects input archives for processing. add admits only a JarFile, a Vector, or a File whose
 * name ends in .dex, and throws IllegalArgumentException for anything else; closeJars closes the
 * JarFile members.
 */
package belnodor.analysis;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;

/**
 * Set of application jar archives, dex files or entry vectors
 */
public final class ArchiveSet extends HashSet<Object> {

    private static final long serialVersionUID = 1L;
 
    /**
     *  {@inheritDoc}
     */
    public final boolean add(Object pObject) {
        
        // The .dex test is case-sensitive, and the elements of a Vector are not checked.
        if (!(pObject instanceof JarFile) && !(pObject instanceof Vector)
                && !((pObject instanceof File) && ((File)pObject).getName().endsWith(".dex"))) {
            throw new IllegalArgumentException("ApplicationClassFiles only handles JarFile, dex and Vector<JarEntry>");
        }
                
        return super.add(pObject);
    }
    
    /**
     * Close all JARs
     * @throws IOException On error
     */
    public final void closeJars() throws IOException {
        // An IOException from one jar ends the loop and leaves the later jars open.
        Iterator<Object> iter = iterator();
        while (iter.hasNext()) {
            Object elem = iter.next();
            if (elem instanceof JarFile) {
                ((JarFile)elem).close();
            }
        }
    }
}
