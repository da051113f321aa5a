/*
 * Holds a major.minor.patch version with an optional suffix, parsed from text or built from
 * numbers, and orders versions field by field.
 */
package com.safedk.gradleplugin.utils;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    /**
     * Null means no suffix; the parser turns an empty suffix into null so parsed and constructed
     * versions compare alike.
     */
    private String suffix = null;

    public Version() {
        this.major = this.minor = this.patch = 0;
        this.suffix = null;
    }

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = null;
    }

    public Version(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
    }

    public Version(String versionStr) throws Exception {
        // find() accepts the pattern anywhere in the text and hyphens before the suffix are
        // skipped, so "v1.2.41-beta" yields 1, 2, 41 and suffix "beta"; "1.2" has no match and
        // throws ParseException.
        Pattern p = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[\\-]*(\\S*)");
        Matcher m = p.matcher(versionStr);
        if (!m.find()) {
            throw new ParseException("Failed to parse version " + versionStr, 0);
        }
        this.major = Integer.parseInt(versionStr.substring(m.start(1), m.end(1)));
        this.minor = Integer.parseInt(versionStr.substring(m.start(2), m.end(2)));
        this.patch = Integer.parseInt(versionStr.substring(m.start(3), m.end(3)));
        // \S* stops at whitespace, so "1.2.3 rc" gives an empty suffix, which is stored below as
        // null.
        this.suffix = versionStr.substring(m.start(4), m.end(4));
        if (this.suffix.equals("")) {
            this.suffix = null;
        }
    }

    @Override
    public String toString() {
        if (this.suffix != null) {
            return String.format("%d.%d.%d-%s", this.major, this.minor, this.patch, this.suffix);
        }
        return String.format("%d.%d.%d", this.major, this.minor, this.patch);
    }

    @Override
    public int compareTo(Version that) {
        if (this.major != that.major) {
            // Only the sign matters to callers; e.g. 2.0.0 against 1.9.9 returns 1 from the major
            // field alone.
            return this.major - that.major;
        } else if (this.minor != that.minor) {
            return this.minor - that.minor;
        } else if (this.patch != that.patch) {
            return this.patch - that.patch;
        } else if (this.suffix == null && that.suffix == null) {
            return 0;
        } else if (this.suffix == null) {
            return 1;  // No suffix is greater than a suffix
        } else if (that.suffix == null) {
            return -1;
        }
        // Two suffixes compare character by character, so "rc" is greater than "beta" and "10" is
        // less than "9".
        return this.suffix.compareTo(that.suffix);
    }

    public int compareTo(String anotherVersion) {
        try {
            Version ver = new Version(anotherVersion);
            return this.compareTo(ver);
        } catch (Exception e) {
            // Avoid exception and force equality.
            return 0;
        }
    }

    public static void main(String ... args) throws Exception {
        // Prints 1.2.41 and then 0, since both strings parse to equal versions.
        Version ver = new Version("1.2.41");
        Version ver2 = new Version("1.2.41");
        System.out.println(ver.toString());
        System.out.println(ver.compareTo(ver2));
    }
}
