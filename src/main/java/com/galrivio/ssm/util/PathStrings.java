package com.galrivio.ssm.util;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Utilities for filesystem path strings in app config and display.
 *
 * Persisted paths use forward slashes; display paths use OS-native separators.
 */
public final class PathStrings {

    private PathStrings() {}

    /**
     * Normalize for human-facing display (e.g. app list). Uses platform separators
     * per java.nio.file.Path.toString().
     */
    public static String normalizeDisplayPath(String path) {
        // Null and empty strings come back unchanged.
        if (path == null || path.isEmpty()) {
            return path;
        }
        return Paths.get(path).normalize().toString();
    }

    /**
     * Normalize and use forward slashes for persisted entity / props fields.
     */
    public static String normalizeForProperties(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        // Example on Windows: "C:\a\..\b" becomes "C:/b". Backslashes are replaced on every OS.
        return Paths.get(path).normalize().toString().replace('\\', '/');
    }

    /**
     * Joins segments with the local FileSystem Path, then normalizes for
     * properties storage. Null or empty segments are skipped.
     */
    public static String joinForProperties(String first, String... more) {
        if (first == null) {
            return null;
        }
        // An empty first with no further segments returns "" without calling Paths.
        if (first.isEmpty() && (more == null || more.length == 0)) {
            return "";
        }
        Path p = Paths.get(first);
        if (more != null) {
            for (String m : more) {
                if (m == null || m.isEmpty()) {
                    continue;
                }
                // An absolute segment replaces everything resolved so far.
                p = p.resolve(m);
            }
        }
        return normalizeForProperties(p.toString());
    }
}
