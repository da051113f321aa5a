package com.safedk.appwrapper.dexInstrumentors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;

import com.safedk.appwrapper.AppInstrumenter;

import belnodor.analysis.DexCounts;
import belnodor.analysis.DexStatistics;
import belnodor.dispatch.DexUtils;

/**
 * Collects the output classes and splits them into dex files. A dex file indexes at most 65536
 * methods, fields, strings or types, so a class goes to the next dex file when DexStatistics'
 * estimate (maxCombinedSize) would take the current one past that limit. Each class's counts are
 * added to DexStatistics under its file, from 1, for the report. The first file is written as
 * classes.dex, the others as classes2.dex, classes3.dex and so on.
 */
public final class DexFileBuilder {

    /** Number of methods (fields, strings, types) one dex file can index. */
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

        final List<List<ClassDef>> contents = new ArrayList<List<ClassDef>>();
        contents.add(new ArrayList<ClassDef>());
        for (final ClassDef classDef : first) {
            if (place(contents, classDef)) {
                // The requirement cannot be met; the class still has to be written somewhere.
                AppInstrumenter.getLogger().warn("Main dex is full, " + classDef.getType() + " goes to a secondary dex");
            }
        }

        // A minimal main dex leaves the other classes to the secondary dex files.
        if (minimalMainDex && !others.isEmpty() && !contents.get(contents.size() - 1).isEmpty()) {
            contents.add(new ArrayList<ClassDef>());
        }
        for (final ClassDef classDef : others) {
            place(contents, classDef);
        }

        if (contents.size() > 1 && !supportMultidex) {
            AppInstrumenter.getLogger().warn("The output needs " + contents.size()
                    + " dex files, but multidex support is off");
        }

        final Opcodes opcodes = Opcodes.forApi(api);
        final List<ImmutableDexFile> dexFiles = new ArrayList<ImmutableDexFile>();
        for (final List<ClassDef> classes : contents) {
            AppInstrumenter.getLogger().debug("Dex file " + (dexFiles.size() + 1) + ": " + classes.size() + " classes");
            dexFiles.add(new ImmutableDexFile(opcodes, classes));
        }
        AppInstrumenter.getLogger().debug(DexStatistics.getInstance().toString());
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
     * Puts a class into the last dex file, or into a new one when DexStatistics' estimate for the
     * last file would pass the limit (an empty file takes any class, so that a class too big for any
     * file is still written), and adds the class's counts under its file, from 1.
     *
     * @return whether a new dex file was started for the class
     */
    private static boolean place(final List<List<ClassDef>> contents, final ClassDef classDef) {
        final DexCounts counts = DexStatistics.countClassMembers(classDef);
        List<ClassDef> current = contents.get(contents.size() - 1);
        final boolean full = !current.isEmpty()
                && DexStatistics.getInstance().maxCombinedSize(contents.size(), counts) > MAX_REFERENCES;
        if (full) {
            current = new ArrayList<ClassDef>();
            contents.add(current);
        }
        current.add(classDef);
        DexStatistics.getInstance().addCounts(contents.size(), counts);
        return full;
    }
}
