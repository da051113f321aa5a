/*
 * Accepts file names that wholly match the pattern clearDirectory stores in
 * AppInstrumenter.fileNamePattern.
 */
package com.safedk.appwrapper;

import java.io.File;
import java.io.FilenameFilter;

final class RegexFilenameFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.matches(AppInstrumenter.fileNamePattern);
    }
}
