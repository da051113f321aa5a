/*
 * Tracks reference sets per dex file and reports their sizes. countClassMembers turns one ClassDef
 * into a DexCounts, and addCounts merges it into the entry for a dex index and into entry 0, the
 * running total. maxCombinedSize estimates how large an entry would grow before anything is
 * merged. State lives in a lazily created singleton that resetInstance drops, and no method is
 * synchronized.
 */
package belnodor.analysis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import belnodor.dispatch.DexUtils;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.iface.value.MethodEncodedValue;

/**
 * Collects statistics about how many methods and fields, strings and
 * types a dex file contains
 */
public final class DexStatistics {

    private static DexStatistics instance = null;
    /**
     * Entry 0 is the total over all files and entry n belongs to the file with index n;
     * ensureCounts creates entries on demand and none is ever removed.
     */
    private List counts = new ArrayList();

    /**
     * Private constructor - singleton
     */
    private DexStatistics() {
    }

    /**
     * Get singleton instance
     * @return Singleton instance
     */
    public static DexStatistics getInstance() {
        if (instance == null) {
            instance = new DexStatistics();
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
     * Ensure counts list has an entry for the index
     * @param pIndex    index of Dex counts
     */
    private void ensureCounts(int pIndex) {
        int startSize = counts.size();
        // diff is the number of missing entries: with 1 entry and pIndex 3, diff is 3 and entries
        // 1 to 3 are added. An index that is already covered, or a negative one, gives zero or
        // less and adds nothing.
        int diff = pIndex + 1 - startSize;
        for (int i = 0; i < diff; i++) {
            counts.add(new DexCounts());
        }
    }

    /**
     * Add counts for given Dex file index
     * @param pIndex Dex file index
     * @param pCounts       Counts to add
     */
    public final void addCounts(int pIndex, DexCounts pCounts) {
        // The entry must exist before the get calls below. Merging into entry 0 as well keeps the
        // total a union, so a key seen in two files counts once there; with pIndex 0 the second
        // merge adds nothing new.
        ensureCounts(pIndex);
        ((DexCounts)counts.get(pIndex)).mergeFrom(pCounts);
        ((DexCounts)counts.get(0)).mergeFrom(pCounts);
    }

    /**
     * Compute max combined size for a given Dex file
     * @param pIndex Dex file index
     * @param pCounts Additional counts
     * @return largest item size among the combined counts
     */
    public final int maxCombinedSize(int pIndex, DexCounts pCounts) {
        // A query alone grows the list, so an index that is queried but never filled shows up in
        // toString and toJson with zero sizes.
        ensureCounts(pIndex);
        DexCounts counts = (DexCounts)this.counts.get(pIndex);
        // Sizes are added rather than unioned, so keys present on both sides count twice and the
        // result is an upper bound: 60000 stored methods and 6000 new ones give 66000 even if some
        // overlap. Only the largest of the four categories is returned.
        return Math.max(
                Math.max(
                    counts.methods.size() + pCounts.methods.size(),
                    counts.fields.size() + pCounts.fields.size()),
                Math.max(
                    counts.strings.size() + pCounts.strings.size(),
                    counts.types.size() + pCounts.types.size()));
    }

    /**
     * Get counts
     * @return Counts
     */
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < counts.size(); i++) {
            // Entry 0 is labelled Total and entry n Dexn; an empty list yields an empty string.
            if (i == 0) builder.append("Total: ");
            else {
                builder.append("Dex");
                builder.append(i);
                builder.append(": ");
            }
            builder.append(((DexCounts)counts.get(i)).toString());
            // The separator goes only between entries, so there is no trailing line break.
            if (i < counts.size() - 1) {
                builder.append(System.getProperty("line.separator"));
            }
        }
        return builder.toString();
    }

    /**
     * JSON representation of the counts
     * @return Json
     */
    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        // Each entry becomes a nested object keyed total or dexn, e.g. {"total": {"methods":
        // 3,...},"dex1": {...}}. Keys are fixed and values are integers, so nothing needs
        // escaping, and an empty list yields {}.
        for (int i=0; i < counts.size(); i++) {
            String name = "total";
            if (i > 0) {
                name = "dex" + i;
            }
            builder.append("\"");
            builder.append(name);
            builder.append("\": {");
            builder.append("\"methods\": ");
            builder.append(((DexCounts)counts.get(i)).methods.size());
            builder.append(",");
            builder.append("\"fields\": ");
            builder.append(((DexCounts)counts.get(i)).fields.size());
            builder.append(",");
            builder.append("\"strings\": ");
            builder.append(((DexCounts)counts.get(i)).strings.size());
            builder.append(",");
            builder.append("\"types\": ");
            builder.append(((DexCounts)counts.get(i)).types.size());
            builder.append("}");
            if (i < counts.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Analyze a class
     * @param pInfo Class info
     * @return Size estimation
     */
    @SuppressWarnings("unchecked")
    public static DexCounts countClassMembers(final ClassDef pInfo) {

        // The result covers this class alone and is not recorded here; addCounts is what merges it
        // into the statistics.
        DexCounts counts = new DexCounts();
        // enclosing methods count as methods
        Iterator annotIter = pInfo.getAnnotations().iterator();
        while (annotIter.hasNext()) {
            Annotation annot = (Annotation)annotIter.next();
            // Only the EnclosingMethod annotation contributes, and only its method-valued
            // elements.
            if (annot.getType().equals("Ldalvik/annotation/EnclosingMethod;")) {
                Iterator iter2 = annot.getElements().iterator();
                while (iter2.hasNext()) {
                    AnnotationElement elem = (AnnotationElement)iter2.next();
                    if (elem.getValue() instanceof MethodEncodedValue) {
                        MethodReference id = ((MethodEncodedValue)elem.getValue()).getValue();
                        counts.methods.add(DexUtils.getMethodRefKey(id));
                    }
                }
            }
        }
        // methods
        Iterator iter = pInfo.getMethods().iterator();
        while (iter.hasNext()) {
            Method methodDef = (Method)iter.next();
            counts.methods.add(DexUtils.getMethodKey(methodDef));
            // referenced methods, fields, strings and types
            MethodImplementation code = methodDef.getImplementation();
            // dexlib2 gives no implementation for abstract and native methods, so such a method
            // adds only its own key.
            if (code != null) {
                Iterator instrIter = code.getInstructions().iterator();
                while (instrIter.hasNext()) {
                    Instruction instr = (Instruction)instrIter.next();
                    if (instr instanceof ReferenceInstruction) {
                        Reference ref = ((ReferenceInstruction)instr).getReference();
                        if (ref instanceof MethodReference) {
                            counts.methods.add(DexUtils.getMethodRefKey((MethodReference)ref));
                        }
                        else if (ref instanceof FieldReference) {
                            FieldReference fld = (FieldReference)ref;
                            counts.fields.add(DexUtils.getFieldRefKey(fld));
                            // 64bit types need tow fields
                            if (fld.getType().equals("J") || fld.getType().equals("D")) {
                                // The "1" suffix makes a second distinct key, so a long or double
                                // reference grows the field set by two.
                                counts.fields.add(DexUtils.getFieldRefKey(fld) + "1");
                            }
                        }
                        else if (ref instanceof StringReference) {
                            // Strings are keyed by content, so the same literal used in many
                            // methods counts once.
                            counts.strings.add(((StringReference)ref).getString());
                        }
                        else if (ref instanceof TypeReference) {
                            counts.types.add(((TypeReference)ref).getType());
                        }
                    }
                }
            }
        }
        // walking dex fields
        Iterator fieldIter = pInfo.getFields().iterator();
        while (fieldIter.hasNext()) {
            Field field = (Field)fieldIter.next();
            counts.fields.add(DexUtils.getFieldKey(field));
            // 64bit types need tow fields
            if (field.getType().equals("J") || field.getType().equals("D")) {
                counts.fields.add(DexUtils.getFieldKey(field) + "1");
            }
        }

        return counts;
    }
}
