/*
 * Four sets of distinct keys for the methods, fields, strings and types that dex code declares or
 * references; only their sizes are reported, so a repeated key counts once.
 */
package belnodor.analysis;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds methods, fields, strings and types set
 */
public final class DexCounts {

        Set methods = new HashSet();
        Set fields = new HashSet();
        Set strings = new HashSet();
        Set types = new HashSet();

        /**
         * Merge pCounts data into this
         * @param pCounts Counts
         */
        public final void mergeFrom(DexCounts pCounts) {
            // The union is taken per category, so merging the same counts twice changes nothing.
            methods.addAll(pCounts.methods);
            fields.addAll(pCounts.fields);
            strings.addAll(pCounts.strings);
            types.addAll(pCounts.types);
        }
        
        /**
         *  {@inheritDoc}
         */
        public final String toString() {
            return "Methods: " + methods.size() + ", Fields: " + fields.size() + ", Strings: " + strings.size() + ", Types: " + types.size();
        }
    }
