/*
 * Loads and saves INI files at a given Path through Apache Commons Configuration's FileHandler.
 * MySQLMonitor uses it to read and rewrite my.ini.
 */
package com.galrivio.ssm.mysql;

import java.nio.file.Path;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

public class MySQLIniUtil {
    public static INIConfiguration loadIni(Path path) throws ConfigurationException {
        INIConfiguration config = new INIConfiguration();
        FileHandler handler = new FileHandler(config);
        handler.setFile(path.toFile());
        handler.load();
        return config;
    }

    /**
     * Writes the given configuration's current content to the file, so changes made in memory
     * after loadIni are persisted only by this call.
     */
    public static void saveIni(INIConfiguration cfg, Path path) throws ConfigurationException {
        FileHandler handler = new FileHandler(cfg);
        handler.setFile(path.toFile());
        handler.save();
    }
}
