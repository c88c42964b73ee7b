package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads, cleans, merges and writes INI-style config files for applications resolved through
 * MultiApplicationConfig, and records each successful update with AuditLogService.
 */
@Service
public class ConfigurationUpdateService implements IConfigurationUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationUpdateService.class);

    private final MultiApplicationConfig multiAppConfig;
    private final AuditLogService auditLogService;

    @Autowired
    public ConfigurationUpdateService(MultiApplicationConfig multiAppConfig, AuditLogService auditLogService) {
        this.multiAppConfig = multiAppConfig;
        this.auditLogService = auditLogService;
    }

    /**
     * Returns a rebuilt copy holding only non-null properties, with cleaned keys and values.
     * Comments and layout of the source file are not carried over. Keys keep the section.key form
     * that INIConfiguration reports.
     */
    @Override
    public INIConfiguration loadConfiguration(File file) throws ConfigurationException {
        Configurations configs = new Configurations();
        INIConfiguration config = configs.ini(file);

        // Clean problematic characters from the configuration
        INIConfiguration cleanConfig = new INIConfiguration();
        Iterator<String> keys = config.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.getProperty(key);

            if (value != null) {
                // Clean key from null characters and other problematic characters
                String cleanKey = key.replaceAll("\\x00", "");
                // The null-character check below reads key and value, not these cleaned copies, so
                // it still sees what was removed.
                String cleanValue = value.toString().replaceAll("\\x00", "");
                
                // Log if we found and cleaned null characters
                if (key.contains("\0") || value.toString().contains("\0")) {
                    logger.warn("Found null characters in existing config: key='{}', value='{}'", key, value);
                    // Hex dump makes invisible bytes readable in the log, e.g. "a\0" is logged as
                    // 6100.
                    logger.warn("Raw key bytes: {}", bytesToHex(key.getBytes(StandardCharsets.UTF_8)));
                    logger.warn("Raw value bytes: {}", bytesToHex(value.toString().getBytes(StandardCharsets.UTF_8)));
                }

                // Remove other problematic characters
                cleanKey = cleanKey.replaceAll("[\\x00-\\x1F\\x7F]", "");
                // This range also strips tab, CR and LF, so "a\tb" becomes "ab".
                cleanValue = cleanValue.replaceAll("[\\x00-\\x1F\\x7F]", "");

                // Fix malformed keys during loading (leading/trailing dots)
                cleanKey = fixMalformedKey(cleanKey);

                // Validate key is not empty
                if (!cleanKey.trim().isEmpty()) {
                    // setProperty replaces, so two keys that clean to the same text keep the value
                    // of the later one in iteration order.
                    cleanConfig.setProperty(cleanKey, cleanValue);
                } else {
                    logger.warn("Skipping key that became empty after cleaning: original='{}'", key);
                }
            }
        }

        return cleanConfig;
    }

    /**
     * Fix malformed keys: strip leading/trailing dots
     */
    private String fixMalformedKey(String key) {
        // Null maps to an empty key, which loadConfiguration then skips.
        if (key == null) {
            return "";
        }
        
        String fixed = key;
        
        // Repeated dots are kept: INIConfiguration reports a dot inside a key's name doubled, so
        // log.level under [main] is main.log..level and stays one key of section main.
        // Example: "..net...port." becomes "net...port" after this line.
        fixed = fixed.replaceAll("^\\.+|\\.+$", ""); // Remove leading/trailing dots
        
        // Log if we made changes
        if (!fixed.equals(key)) {
            logger.debug("Fixed malformed key: '{}' -> '{}'", key, fixed);
        }
        
        return fixed;
    }
    
    /**
     * Convert byte array to hex string
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Negative bytes print as two unsigned hex digits, so 0xC3 shows as c3 and is not
            // sign-extended.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * Writes a fresh copy of config to file, replacing its content. Any failure, including I/O
     * errors, is rethrown as ConfigurationException with the cause attached.
     */
    @Override
    public void saveConfiguration(INIConfiguration config, File file) throws ConfigurationException {
        try {
            // Ensure parent directory exists
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Copy all non-null entries into a fresh configuration, keys before any header first:
            // written after a section, they would be read back as part of it
            INIConfiguration outputConfig = new INIConfiguration();
            Iterator<String> globalKeys = config.getSection(null).getKeys();
            while (globalKeys.hasNext()) {
                String key = globalKeys.next();
                if (config.getProperty(key) != null) {
                    outputConfig.setProperty(key, config.getProperty(key));
                }
            }
            Iterator<String> keys = config.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = config.getProperty(key);

                // Skip keys with null values
                if (value != null) {
                    outputConfig.setProperty(key, value);
                }
            }

            // Encoding and separator are only applied by save(), so setting them after the handler
            // is built is enough. With "=" lines are written as key=value without surrounding
            // spaces.
            FileHandler handler = new FileHandler(outputConfig);

            // Set the output file
            handler.setFile(file);

            // Set UTF-8 encoding
            handler.setEncoding("UTF-8");
            
            // Use a plain equals sign as separator
            outputConfig.setSeparatorUsedInOutput("=");

            // Save the configuration
            handler.save();

            logger.info("Configuration saved successfully to: {}", file.getAbsolutePath());

        } catch (Exception e) {
            logger.error("Failed to save configuration to file: {}", file.getAbsolutePath(), e);
            throw new ConfigurationException("Failed to save configuration", e);
        }
    }

    /**
     * Parses uploaded text into section -> key -> value. Lines before any header, and a header
     * written as [], go to section "default". A section with no key lines is left out, and an
     * empty upload yields an empty map.
     */
    @Override
    public Map<String, Map<String, String>> loadPropertiesFromFile(InputStream inputStream) throws IOException {
        Map<String, Map<String, String>> properties = new HashMap<>();
        Map<String, String> currentSection = new HashMap<>();
        String currentSectionName = "default";

        // Closing the reader also closes the caller's input stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            String line;
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                // Counts every physical line, including skipped blank and comment lines, so the
                // warning below points at the real line.
                lineNumber++;
                line = line.trim();

                // Skip empty lines and comments
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }

                // Check for section headers
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Save previous section if it has properties
                    if (!currentSection.isEmpty()) {
                        // put replaces any earlier block with the same name, so a repeated [name]
                        // header keeps only the keys of its last block.
                        properties.put(currentSectionName, new HashMap<>(currentSection));
                        currentSection.clear();
                    }

                    // Start new section
                    currentSectionName = line.substring(1, line.length() - 1).trim();
                    if (currentSectionName.isEmpty()) {
                        currentSectionName = "default";
                    }
                    continue;
                }

                // Parse key-value pairs
                int equalsIndex = line.indexOf('=');
                // Only the first '=' splits: "url=a=b" gives key url and value a=b. Index 0 means
                // the line has no key, and it is logged and skipped like a line without '='.
                if (equalsIndex > 0) {
                    String key = line.substring(0, equalsIndex).trim();
                    String value = line.substring(equalsIndex + 1).trim();

                    // Remove quotes from value if present
                    if ((value.startsWith("\"") && value.endsWith("\"")) ||
                            (value.startsWith("'") && value.endsWith("'"))) {
                        // One pair of matching outer quotes is removed: "\"x y\"" becomes x y.
                        value = value.substring(1, value.length() - 1);
                    }

                    // Clean problematic characters
                    key = key.replaceAll("[\\x00-\\x1F\\x7F]", "");
                    // Cleaning runs after quote removal, so control characters inside quotes are
                    // removed too.
                    value = value.replaceAll("[\\x00-\\x1F\\x7F]", "");

                    if (!key.isEmpty()) {
                        // A repeated key within one block keeps its last value.
                        currentSection.put(key, value);
                    }
                } else {
                    logger.warn("Invalid line format at line {}: {}", lineNumber, line);
                }
            }

            // Save the last section
            if (!currentSection.isEmpty()) {
                properties.put(currentSectionName, new HashMap<>(currentSection));
            }
        }

        return properties;
    }

    /**
     * Existing text is parsed like loadPropertiesFromFile but without quote removal or character
     * cleaning. New values replace existing ones with the same section and key. The result is
     * rebuilt with sections in file order (keys before any header first) but key order not kept,
     * and comments and blank lines are dropped.
     */
    @Override
    public String mergeConfigFiles(String existingConfigContent, Map<String, Map<String, String>> newProperties) {
        StringBuilder mergedContent = new StringBuilder();

        // Parse existing config sections
        Map<String, Map<String, String>> existingSections = new LinkedHashMap<>();
        Map<String, String> currentSection = new HashMap<>();
        String currentSectionName = "default";

        // Splitting on \n alone leaves any \r at line end, and trim() below removes it.
        String[] lines = existingConfigContent.split("\n");
        for (String line : lines) {
            line = line.trim();

            // Skip empty lines and comments
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }

            // Check for section headers
            if (line.startsWith("[") && line.endsWith("]")) {
                // Save previous section
                if (!currentSection.isEmpty()) {
                    existingSections.put(currentSectionName, new HashMap<>(currentSection));
                    currentSection.clear();
                }
                currentSectionName = line.substring(1, line.length() - 1).trim();
                if (currentSectionName.isEmpty()) {
                    currentSectionName = "default";
                }
                continue;
            }

            // Parse key-value pairs
            int equalsIndex = line.indexOf('=');
            // Lines without a key before '=' are dropped silently here, unlike
            // loadPropertiesFromFile, which logs them.
            if (equalsIndex > 0) {
                String key = line.substring(0, equalsIndex).trim();
                String value = line.substring(equalsIndex + 1).trim();
                currentSection.put(key, value);
            }
        }

        // Save the last section
        if (!currentSection.isEmpty()) {
            existingSections.put(currentSectionName, new HashMap<>(currentSection));
        }

        // Merge new properties into existing sections
        for (String section : newProperties.keySet()) {
            Map<String, String> existingSection = existingSections.get(section);
            if (existingSection == null) {
                existingSection = new HashMap<>();
                existingSections.put(section, existingSection);
            }

            Map<String, String> newSection = newProperties.get(section);
            for (String key : newSection.keySet()) {
                // Override with new values
                existingSection.put(key, newSection.get(key));
            }
        }

        // Reconstruct the config file content, sections in file order with "default" first
        List<String> sectionOrder = new ArrayList<>(existingSections.keySet());
        sectionOrder.sort(Comparator.comparing(section -> !section.equals("default")));
        for (String section : sectionOrder) {
            // Section "default" gets no header line, and its keys are written bare, so it comes
            // before any header.
            if (!section.equals("default")) {
                mergedContent.append("[").append(section).append("]\n");
            }

            Map<String, String> sectionProps = existingSections.get(section);
            for (String key : sectionProps.keySet()) {
                mergedContent.append(key).append("=").append(sectionProps.get(key)).append("\n");
            }

            // A blank line follows every section, including the last.
            mergedContent.append("\n");
        }

        return mergedContent.toString();
    }

    /**
     * Without an id the "media-server" application is used.
     */
    @Override
    public void updateConfig(MultipartFile file) throws IOException, ConfigurationException {
        updateConfig(Constants.MEDIA_SERVER_APP_ID, file);
    }

    @Override
    public void updateConfig(String applicationId, MultipartFile file) throws IOException, ConfigurationException {
        ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
        // Checked before the try block, so an unknown id reaches the caller as
        // IllegalArgumentException, not wrapped.
        if (appConfig == null) {
            throw new IllegalArgumentException("Application not found: " + applicationId);
        }

        // Construct the config path in the application's subdirectory
        Path configPath = multiAppConfig.resolveConfigPath(appConfig);
        File configFile = configPath.toFile();

        // Create the directory structure if it doesn't exist
        Path targetDir = configPath.getParent();
        // Also outside the try block, so an IOException from directory creation is thrown
        // unwrapped.
        if (targetDir != null && !Files.exists(targetDir)) {
            Files.createDirectories(targetDir);
        }

        // From here every failure is logged and rethrown as RuntimeException with the cause
        // attached.
        try {
            INIConfiguration existingConfig;
            // An existing file goes through loadConfiguration, so its keys and values are cleaned
            // and written back in cleaned form on save.
            if (configFile.exists()) {
                // Load existing configuration
                existingConfig = loadConfiguration(configFile);
            } else {
                // Create a new configuration if file doesn't exist
                logger.info("Creating new configuration for new file: {}", configFile.getAbsolutePath());
                existingConfig = new INIConfiguration();
                existingConfig.setSeparatorUsedInOutput("=");
            }

            // Read the uploaded file as properties
            Map<String, Map<String, String>> newProperties = loadPropertiesFromFile(file.getInputStream());

            // Merge the uploaded properties with the existing configuration
            for (String section : newProperties.keySet()) {
                // Each uploaded key becomes "section.key", which INIConfiguration stores under
                // that section: [net] port=80 becomes net.port=80. A dot inside the key is doubled,
                // as INIConfiguration itself names such keys ([main] log.level is main.log..level).
                // Keys before any header (section "default") stay global keys, with no prefix.
                // Existing keys that the upload does not name are kept.
                for (String key : newProperties.get(section).keySet()) {
                    String value = newProperties.get(section).get(key);
                    // Treat null values as empty
                    if (value == null) {
                        value = "";
                    }
                    // Set property with section prefix; keys before any header are global keys
                    existingConfig.setProperty((section.equals("default") ? "" : section + ".") + key.replace(".", ".."), value);
                }
            }

            // Save the updated configuration (this will overwrite the file)
            saveMerged(existingConfig, configFile, newProperties);

            // Log the action
            String user = auditLogService.getCurrentUser();
            String details = String.format("Updated config for application %s: %s at %s",
                    applicationId,
                    file.getOriginalFilename(),
                    configPath.toString());
            // The audit entry is written only after the save succeeded.
            auditLogService.writeAuditLog(user, details, null);

        } catch (Exception e) {
            logger.error("Failed to update configuration for application {}: {}", applicationId, e.getMessage(), e);
            throw new RuntimeException("Failed to update configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Recursively searches for a file by name starting from the given directory.
     */
    private File findFileRecursively(Path dir, String fileName) throws IOException {
        // Try-with-resources closes the walk stream and its directory handles. Only regular files
        // match, by exact case-sensitive name. With several matches the first in walk order is
        // returned, and no match gives null.
        try (Stream<Path> files = Files.walk(dir)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equals(fileName))
                    .map(Path::toFile)
                    .findFirst()
                    .orElse(null);
        }
    }

    private enum ConfigType {INI, PROPERTIES}

    /**
     * Auto-detects the type of a config file based on its content.
     * - INI: if it contains section headers like [section]
     * - PROPERTIES: otherwise
     */
    private ConfigType detectConfigType(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                    if (line.matches("\\[.*\\]")) {
                        return ConfigType.INI;
                    } else if (line.contains("=") && !line.contains("[")) {
                        return ConfigType.PROPERTIES;
                    }
                }
            }
        }
        // Default to PROPERTIES if unable to determine
        return ConfigType.PROPERTIES;
    }

    /**
     * Saves an INI file from config. A file without [section] headers (PROPERTIES) is merged as
     * text instead, so its keys stay bare and dotted keys are kept as they are.
     */
    private void saveMerged(INIConfiguration config, File file, Map<String, Map<String, String>> newProperties)
            throws IOException, ConfigurationException {
        if (file.exists() && detectConfigType(file) == ConfigType.PROPERTIES) {
            String existing = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Files.writeString(file.toPath(), mergeConfigFiles(existing, newProperties), StandardCharsets.UTF_8);
        } else {
            saveConfiguration(config, file);
        }
    }

    /**
     * Merges the uploaded config file into the existing config file in the target directory
     * (or its subdirectories) whose name matches the uploaded file's name.
     */
    @Override
    public void mergeConfigByName(MultipartFile file) throws IOException, ConfigurationException {
        // Without an id the "media-server" application is used.
        mergeConfigByName(Constants.MEDIA_SERVER_APP_ID, file);
    }

    @Override
    public void mergeConfigByName(String applicationId, MultipartFile file) throws IOException, ConfigurationException {
        ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
        if (appConfig == null) {
            throw new IllegalArgumentException("Application not found: " + applicationId);
        }
        String fileName = file.getOriginalFilename();
        // Validated before the try block, so a missing name throws IllegalArgumentException
        // directly.
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("Uploaded file must have a name");
        }

        try {
            // Find the config file in the target directory and subdirectories
            Path targetDir = Paths.get(appConfig.getTargetApplicationPath());
            // The target file must already exist. No match raises FileNotFoundException, which the
            // catch below wraps in RuntimeException.
            File configFile = findFileRecursively(targetDir, fileName);
            if (configFile == null) {
                throw new FileNotFoundException("No config file named '" + fileName + "' found in target directory or subdirectories");
            }

            // Load existing configuration
            INIConfiguration existingConfig = loadConfiguration(configFile);

            // Read the uploaded file as properties
            Map<String, Map<String, String>> newProperties = loadPropertiesFromFile(file.getInputStream());

            // Merge the uploaded properties with the existing configuration
            for (String section : newProperties.keySet()) {
                // Same section.key mapping as updateConfig, dots inside a key doubled: uploaded
                // keys overwrite, and other existing keys are kept.
                for (String key : newProperties.get(section).keySet()) {
                    String value = newProperties.get(section).get(key);
                    // Treat null values as empty
                    if (value == null) {
                        value = "";
                    }
                    // Set property with section prefix; keys before any header are global keys
                    existingConfig.setProperty((section.equals("default") ? "" : section + ".") + key.replace(".", ".."), value);
                }
            }

            // Save the updated configuration (this will overwrite the file)
            saveMerged(existingConfig, configFile, newProperties);

            // Log the action
            String user = auditLogService.getCurrentUser();
            String details = String.format("Merged config by name for application %s: %s at %s",
                    applicationId,
                    file.getOriginalFilename(),
                    configFile.getAbsolutePath());
            // The audit entry is written only after the save succeeded.
            auditLogService.writeAuditLog(user, details, null);

        } catch (Exception e) {
            logger.error("Failed to merge configuration by name for application {}: {}", applicationId, e.getMessage(), e);
            throw new RuntimeException("Failed to merge configuration: " + e.getMessage(), e);
        }
    }
}
