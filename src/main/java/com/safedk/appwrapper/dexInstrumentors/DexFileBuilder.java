package com.safedk.appwrapper.dexInstrumentors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.formatter.DexFormatter;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodParameter;
import org.jf.dexlib2.iface.instruction.DualReferenceInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.CallSiteReference;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodHandleReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.value.AnnotationEncodedValue;
import org.jf.dexlib2.iface.value.ArrayEncodedValue;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.EnumEncodedValue;
import org.jf.dexlib2.iface.value.FieldEncodedValue;
import org.jf.dexlib2.iface.value.MethodEncodedValue;
import org.jf.dexlib2.iface.value.MethodHandleEncodedValue;
import org.jf.dexlib2.immutable.ImmutableDexFile;

import com.safedk.appwrapper.AppInstrumenter;

import belnodor.dispatch.DexUtils;

/**
 * Collects the output classes and splits them into dex files. A dex file indexes at most 65536
 * method references and 65536 field references, so a class goes to the next dex file when it would
 * take the current one past either limit. The first file is written as classes.dex, the others as
 * classes2.dex, classes3.dex and so on.
 */
public final class DexFileBuilder {

    /** Number of method (and field) references one dex file can index. */
    static final int MAX_REFERENCES = 65536;

    /** Whether the app loads secondary dex files; without it everything should fit one file. */
    private final boolean supportMultidex;

    /**
     * Main dex list ("com/foo/Bar.class" per line) naming the extra classes that still go to the
     * first dex file; empty for none.
     */
    private final String mainDexListPath;

    /** Whether the first dex file holds only the classes required there. */
    private final boolean minimalMainDex;

    /** Classes that must be in the first dex file, by type, in the order added. */
    private final Map<String, ClassDef> mainClasses = new LinkedHashMap<String, ClassDef>();

    /** Classes that may go to any dex file, by type, in the order added. */
    private final Map<String, ClassDef> extraClasses = new LinkedHashMap<String, ClassDef>();

    /**
     * Constructor.
     *
     * @param supportMultidex whether the app supports several dex files
     * @param mainDexListPath the main dex list file, or "" for none
     * @param minimalMainDex whether the first dex file takes only the classes required there
     */
    public DexFileBuilder(final boolean supportMultidex, final String mainDexListPath, final boolean minimalMainDex) {
        this.supportMultidex = supportMultidex;
        this.mainDexListPath = mainDexListPath != null ? mainDexListPath : "";
        this.minimalMainDex = minimalMainDex;
    }

    /**
     * Adds a class that must go to the first dex file. Null is ignored.
     *
     * @param classDef the class
     */
    public final void addClass(final ClassDef classDef) {
        add(mainClasses, classDef);
    }

    /**
     * Adds a class that may go to any dex file. Null is ignored.
     *
     * @param classDef the class
     */
    public final void addExtraClass(final ClassDef classDef) {
        add(extraClasses, classDef);
    }

    /**
     * Adds classes that may go to any dex file.
     *
     * @param classDefs the classes
     */
    public final void addExtraClasses(final Set classDefs) {
        for (final ClassDef classDef : (Set<ClassDef>) classDefs) {
            addExtraClass(classDef);
        }
    }

    /**
     * Splits the collected classes into dex files. The first file takes the required classes and
     * the classes of the main dex list, then, unless the main dex is minimal, as many other classes
     * as fit. The other classes fill the following files in the order they were added.
     *
     * @param api the API level whose opcodes the files use
     * @return the dex files, at least one
     */
    public final List<ImmutableDexFile> buildForDex(final int api) {
        final Set<String> mainDexList = readMainDexList();
        final List<ClassDef> first = new ArrayList<ClassDef>(mainClasses.values());
        final List<ClassDef> others = new ArrayList<ClassDef>();
        for (final ClassDef classDef : extraClasses.values()) {
            if (mainDexList.contains(classDef.getType())) {
                first.add(classDef);
            } else {
                others.add(classDef);
            }
        }

        final List<DexContents> contents = new ArrayList<DexContents>();
        DexContents current = new DexContents();
        contents.add(current);
        for (final ClassDef classDef : first) {
            final ClassReferences refs = new ClassReferences(classDef);
            if (!current.fits(refs)) {
                // The requirement cannot be met; the class still has to be written somewhere.
                AppInstrumenter.getLogger().warn("Main dex is full, " + classDef.getType() + " goes to a secondary dex");
                current = new DexContents();
                contents.add(current);
            }
            current.add(classDef, refs);
        }

        // A minimal main dex leaves the other classes to the secondary dex files.
        if (minimalMainDex && !others.isEmpty() && !current.classes.isEmpty()) {
            current = new DexContents();
            contents.add(current);
        }
        for (final ClassDef classDef : others) {
            final ClassReferences refs = new ClassReferences(classDef);
            if (!current.fits(refs)) {
                current = new DexContents();
                contents.add(current);
            }
            current.add(classDef, refs);
        }

        if (contents.size() > 1 && !supportMultidex) {
            AppInstrumenter.getLogger().warn("The output needs " + contents.size()
                    + " dex files, but multidex support is off");
        }

        final Opcodes opcodes = Opcodes.forApi(api);
        final List<ImmutableDexFile> dexFiles = new ArrayList<ImmutableDexFile>();
        for (final DexContents dex : contents) {
            AppInstrumenter.getLogger().debug("Dex file " + (dexFiles.size() + 1) + ": " + dex.classes.size() + " classes, "
                    + dex.methods.size() + " method references, " + dex.fields.size() + " field references");
            dexFiles.add(new ImmutableDexFile(opcodes, dex.classes));
        }
        return dexFiles;
    }

    /**
     * Adds a class under its type. A type already added keeps its first definition, since a dex
     * file (and a class loader) takes one definition per type.
     */
    private void add(final Map<String, ClassDef> target, final ClassDef classDef) {
        if (classDef == null) {
            return;
        }
        final String type = classDef.getType();
        if (mainClasses.containsKey(type) || extraClasses.containsKey(type)) {
            AppInstrumenter.getLogger().debug("Duplicate class " + type + " dropped");
            return;
        }
        target.put(type, classDef);
    }

    /**
     * Reads the main dex list. Lines name classes as "com/foo/Bar.class" (dotted names are taken
     * too); blank lines and lines starting with '#' are skipped.
     *
     * @return the listed types (descriptors); empty without a list or if it cannot be read
     */
    private Set<String> readMainDexList() {
        final Set<String> types = new HashSet<String>();
        if (mainDexListPath.isEmpty()) {
            return types;
        }
        try {
            for (final String line : Files.readAllLines(new File(mainDexListPath).toPath(), StandardCharsets.UTF_8)) {
                String name = line.trim();
                if (name.isEmpty() || name.startsWith("#")) {
                    continue;
                }
                if (name.endsWith(".class")) {
                    name = name.substring(0, name.length() - ".class".length());
                }
                types.add(DexUtils.toDescriptor(name));
            }
        } catch (IOException ex) {
            AppInstrumenter.getLogger().warn("Could not read the main dex list " + mainDexListPath + ": " + ex.getMessage());
        }
        return types;
    }

    /**
     * The classes of one output dex file and the references they index.
     */
    private static final class DexContents {
        final List<ClassDef> classes = new ArrayList<ClassDef>();
        final Set<String> methods = new HashSet<String>();
        final Set<String> fields = new HashSet<String>();

        /**
         * Whether the class's references still fit. An empty file takes any class, so that a class
         * too big for any file is still written.
         */
        boolean fits(final ClassReferences refs) {
            return classes.isEmpty()
                    || (count(methods, refs.methods) <= MAX_REFERENCES && count(fields, refs.fields) <= MAX_REFERENCES);
        }

        void add(final ClassDef classDef, final ClassReferences refs) {
            classes.add(classDef);
            methods.addAll(refs.methods);
            fields.addAll(refs.fields);
        }

        /** Size of the union of the file's references and the class's. */
        private static int count(final Set<String> present, final Set<String> added) {
            int count = present.size();
            for (final String ref : added) {
                if (!present.contains(ref)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * The method and field references a class puts into a dex file: its own members, the members
     * its code refers to, and those named in annotations and static values.
     */
    private static final class ClassReferences {
        final Set<String> methods = new HashSet<String>();
        final Set<String> fields = new HashSet<String>();

        ClassReferences(final ClassDef classDef) {
            addAnnotations(classDef.getAnnotations());
            for (final Field field : classDef.getFields()) {
                addField(field);
                addAnnotations(field.getAnnotations());
                if (field.getInitialValue() != null) {
                    addValue(field.getInitialValue());
                }
            }
            for (final Method method : classDef.getMethods()) {
                addMethod(method);
                addAnnotations(method.getAnnotations());
                for (final MethodParameter param : method.getParameters()) {
                    addAnnotations(param.getAnnotations());
                }
                if (method.getImplementation() == null) {
                    continue;
                }
                for (final Instruction insn : method.getImplementation().getInstructions()) {
                    if (insn instanceof ReferenceInstruction) {
                        addReference(((ReferenceInstruction) insn).getReference());
                    }
                    if (insn instanceof DualReferenceInstruction) {
                        addReference(((DualReferenceInstruction) insn).getReference2());
                    }
                }
            }
        }

        private void addMethod(final MethodReference ref) {
            methods.add(DexFormatter.INSTANCE.getMethodDescriptor(ref));
        }

        private void addField(final FieldReference ref) {
            fields.add(DexFormatter.INSTANCE.getFieldDescriptor(ref));
        }

        private void addReference(final Reference ref) {
            if (ref instanceof MethodReference) {
                addMethod((MethodReference) ref);
            } else if (ref instanceof FieldReference) {
                addField((FieldReference) ref);
            } else if (ref instanceof MethodHandleReference) {
                addReference(((MethodHandleReference) ref).getMemberReference());
            } else if (ref instanceof CallSiteReference) {
                addReference(((CallSiteReference) ref).getMethodHandle());
                addValues(((CallSiteReference) ref).getExtraArguments());
            }
        }

        private void addAnnotations(final Collection<? extends Annotation> annotations) {
            for (final Annotation annotation : annotations) {
                addElements(annotation.getElements());
            }
        }

        private void addElements(final Collection<? extends AnnotationElement> elements) {
            for (final AnnotationElement element : elements) {
                addValue(element.getValue());
            }
        }

        private void addValues(final Collection<? extends EncodedValue> values) {
            for (final EncodedValue value : values) {
                addValue(value);
            }
        }

        private void addValue(final EncodedValue value) {
            if (value instanceof MethodEncodedValue) {
                addMethod(((MethodEncodedValue) value).getValue());
            } else if (value instanceof FieldEncodedValue) {
                addField(((FieldEncodedValue) value).getValue());
            } else if (value instanceof EnumEncodedValue) {
                addField(((EnumEncodedValue) value).getValue());
            } else if (value instanceof MethodHandleEncodedValue) {
                addReference(((MethodHandleEncodedValue) value).getValue());
            } else if (value instanceof ArrayEncodedValue) {
                addValues(((ArrayEncodedValue) value).getValue());
            } else if (value instanceof AnnotationEncodedValue) {
                addElements(((AnnotationEncodedValue) value).getElements());
            }
        }
    }
}
