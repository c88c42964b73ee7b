package com.galrivio.ssm.service;

import java.util.Locale;

/**
 * Configuration file format for INI/YAML/Properties editing.
 */
public enum ConfigFormat {
    INI,
    PROPERTIES,
    YAML;

    /**
     * Determines the config format from the given filename's extension.
     * <ul>
     *   <li>.yml, .yaml → YAML</li>
     *   <li>.properties → PROPERTIES</li>
     *   <li>all other → INI</li>
     * </ul>
     *
     * @param filename the config filename (e.g. "config.yml", "app.properties", "settings.ini")
     * @return the corresponding {@link ConfigFormat}
     */
    public static ConfigFormat fromFilename(String filename) {
        // Null or empty names default to INI.
        if (filename == null || filename.isEmpty()) {
            return INI;
        }
        String name = filename.trim();
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot as in "config.", also means INI.
        if (dot < 0 || dot == name.length() - 1) {
            return INI;
        }
        // Only the last extension counts, so "app.yml.bak" is INI; Locale.ROOT makes "CONFIG.YML"
        // map to YAML in any default locale.
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "yml":
            case "yaml":
                return YAML;
            case "properties":
                return PROPERTIES;
            default:
                return INI;
        }
    }
}
