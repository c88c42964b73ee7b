/*
 * Contract for reading, merging and writing INI-style configuration files. loadPropertiesFromFile
 * parses uploads into section-to-key-to-value maps. These maps are merged either into a loaded
 * INIConfiguration or, through mergeConfigFiles, into existing file text. In the implementation
 * shown, overloads without an application id use Constants.MEDIA_SERVER_APP_ID.
 */
package com.galrivio.ssm.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.web.multipart.MultipartFile;

public interface IConfigurationUpdateService {
    INIConfiguration loadConfiguration(File file) throws ConfigurationException;
    void saveConfiguration(INIConfiguration config, File file) throws ConfigurationException;
    Map<String, Map<String, String>> loadPropertiesFromFile(InputStream inputStream) throws IOException;
    String mergeConfigFiles(String existingConfig, Map<String, Map<String, String>> newProperties);
    void updateConfig(MultipartFile file) throws IOException, ConfigurationException;
    void updateConfig(String applicationId, MultipartFile file) throws IOException, ConfigurationException;
    void mergeConfigByName(MultipartFile file) throws IOException, ConfigurationException;
    void mergeConfigByName(String applicationId, MultipartFile file) throws IOException, ConfigurationException;
}
