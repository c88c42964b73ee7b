/*
 * Applies a caller-supplied map of key/value pairs to config/application.properties in place.
 * Before any change it copies the current file to a timestamped backup in the global backup
 * directory's ssm subfolder and prunes older backups down to the retention count. Loading and
 * saving go through one FileHandler, so Commons Configuration rewrites the same file and changes
 * or adds only the given keys. It then writes an audit entry, optionally asks the software-update
 * service to shut the application down, and returns the backup path with every non-sensitive key.
 * Each failure after the input checks becomes an unsuccessful response instead of an exception.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.SsmPropertiesUpdateRequest;
import com.galrivio.ssm.dto.SsmPropertiesUpdateResponse;
import com.galrivio.ssm.util.BackupUtils;
import com.galrivio.ssm.util.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SsmPropertiesUpdateService implements ISsmPropertiesUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(SsmPropertiesUpdateService.class);

    private static final String CONFIG_DIR = "config";
    private static final String BACKUP_FILE_PREFIX = "application.properties.backup.";
    /**
     * The leading and trailing .* together with matches() make this hide any key that contains one
     * of the words, in any case. For example, spring.datasource.password is hidden, and so is
     * server.ssl.KEY-STORE-type because it contains key-store.
     */
    private static final Pattern SENSITIVE_KEY_PATTERN = Pattern.compile(
            ".*(password|secret|credential|token|key-store-password|key-password|privatekey|key-store).*",
            Pattern.CASE_INSENSITIVE
    );
    private final IAuditLogService auditLogService;
    private final ISoftwareUpdateService softwareUpdateService;
    private final MultiApplicationConfig multiAppConfig;

    public SsmPropertiesUpdateService(IAuditLogService auditLogService, ISoftwareUpdateService softwareUpdateService, MultiApplicationConfig multiAppConfig) {
        this.auditLogService = auditLogService;
        this.softwareUpdateService = softwareUpdateService;
        this.multiAppConfig = multiAppConfig;
    }

    @Override
    public SsmPropertiesUpdateResponse updateProperties(SsmPropertiesUpdateRequest request) {
        // An empty map returns here, before the file is touched, so no backup is made.
        if (request == null || request.getProperties() == null || request.getProperties().isEmpty()) {
            return new SsmPropertiesUpdateResponse(false,
                    "No properties provided", null, null);
        }

        // Resolved relative to the process working directory, as config/application.properties.
        File configFile = getApplicationPropertiesFile();
        if (!configFile.exists()) {
            return new SsmPropertiesUpdateResponse(false,
                    "application.properties not found at: " + configFile.getAbsolutePath(),
                    null, null);
        }

        // Create backup
        String backupPath = null;
        try {
            // The backup is taken before the file is loaded, so any failure later in the try still
            // leaves a copy. backupPath stays null if the copy itself fails, and the catch blocks
            // report that null.
            backupPath = backupConfigFile(configFile);
            logger.info("Backed up application.properties to: {}", backupPath);

            // Load config via FileHandler so save() writes back to the same file
            PropertiesConfiguration config = new PropertiesConfiguration();
            FileHandler handler = new FileHandler(config);
            handler.setFile(configFile);
            // A load failure throws ConfigurationException. By then the backup exists, and the
            // response still carries its path.
            handler.load();

            // Update properties only by key (no full replacement)
            for (Map.Entry<String, String> entry : request.getProperties().entrySet()) {
                String key = entry.getKey();
                // Null and blank keys are skipped, and the rest are trimmed, so " server.port " is
                // stored as server.port. A null value is written as an empty string.
                if (key != null && !key.trim().isEmpty()) {
                    config.setProperty(key.trim(), entry.getValue() != null ? entry.getValue() : "");
                }
            }

            // Save back to file
            handler.save();
            // The count logged here, and in the audit details, is the size of the request map, so
            // skipped blank keys are included in it.
            logger.info("Updated {} properties in application.properties", request.getProperties().size());

            // Build response config (excluding sensitive keys)
            Map<String, String> safeConfig = buildSafeConfigSnapshot(config);

            // Audit log
            String user = auditLogService.getCurrentUser();
            String details = String.format(
                    "Updated SSM properties via API (count=%d, backup=%s, restartAfterUpdate=%s)",
                    request.getProperties().size(),
                    backupPath,
                    request.isRestartAfterUpdate()
            );
            
            // This runs after handler.save(). If auditing throws, the generic catch reports
            // failure even though the file has already been rewritten.
            auditLogService.writeAuditLog(user, details, backupPath);

            // Initiate restart after update if requested
            if (request.isRestartAfterUpdate()) {
                logger.info("restartAfterUpdate=true: initiating application shutdown");
                // Shutdown is requested before the success response object is built.
                softwareUpdateService.shutdownApplication();
            }

            return new SsmPropertiesUpdateResponse(true,
                    "Properties updated successfully." + 
                    (request.isRestartAfterUpdate() ? " Application shutdown initiated." : ""),
                    backupPath, safeConfig);

        } catch (ConfigurationException e) {
            logger.error("Failed to update application.properties: {}", e.getMessage(), e);
            return new SsmPropertiesUpdateResponse(false,
                    "Failed to update properties: " + e.getMessage(),
                    backupPath, null);
        } catch (IOException e) {
            // The backup step raises IOException through Files.copy or directory creation. In that
            // case backupPath is still null.
            logger.error("Failed to backup application.properties: {}", e.getMessage(), e);
            return new SsmPropertiesUpdateResponse(false,
                    "Failed to create backup: " + e.getMessage(),
                    backupPath, null);
        } catch (Exception e) {
            logger.error("Error during SSM properties update: {}", e.getMessage(), e);
            return new SsmPropertiesUpdateResponse(false,
                    "Error during update: " + e.getMessage(),
                    backupPath, null);
        }
    }

    /**
     * The result is not absolute; it depends on the directory the process was started from.
     */
    private File getApplicationPropertiesFile() {
        return new File(CONFIG_DIR, Constants.APPLICATION_PROPERTIES_FILE);
    }

    private String backupConfigFile(File configFile) throws IOException {
        Path src = configFile.toPath();

        // The timestamp has one-second resolution. Files.copy is called without REPLACE_EXISTING,
        // so two updates within the same second throw FileAlreadyExistsException, and the second
        // update fails.
        String timestamp = BackupUtils.timestamp();

        Path backupDir = BackupUtils.ensureBackupDirectory(multiAppConfig.getGlobalBackupDirectory(), BackupUtils.SSM_BACKUP_SUBFOLDER);
        Path backupPath = backupDir.resolve(BACKUP_FILE_PREFIX + timestamp);
        Files.copy(src, backupPath);

        int retentionCount = multiAppConfig.getBackupRetentionCount();
        // A null extension matches any name that starts with the prefix. The oldest files by
        // last-modified time are deleted until retentionCount remain, and the new copy counts as
        // one of them. A count below 1 skips pruning.
        BackupUtils.enforceFileRetention(backupDir, BACKUP_FILE_PREFIX, null, retentionCount);

        return backupPath.toAbsolutePath().toString();
    }

    private Map<String, String> buildSafeConfigSnapshot(PropertiesConfiguration config) {
        Map<String, String> safe = new HashMap<>();
        // Iterates every key in the configuration, both those loaded from the file and those just
        // set.
        Iterator<String> keys = config.getKeys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (isSensitiveKey(key)) {
                continue;
            }

            Object value = config.getProperty(key);
            if (value != null) {
                safe.put(key, value.toString());
            }
        }
        return safe;
    }

    private boolean isSensitiveKey(String key) {
        // A null key counts as non-sensitive.
        return key != null && SENSITIVE_KEY_PATTERN.matcher(key).matches();
    }
}
