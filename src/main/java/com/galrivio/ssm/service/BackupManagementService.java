package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.BackupInfo;
import com.galrivio.ssm.util.BackupUtils;
import com.galrivio.ssm.util.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for managing application backups.
 * This class is responsible for:
 * - Creating backups of application directories
 * - Restoring application directories from backups
 * - Tracking available backups with their identifiers
 * 
 * Backup information is stored in concurrent collections.
 */
@Service
public class BackupManagementService implements IBackupManagementService {
    
    private static final Logger logger = LoggerFactory.getLogger(BackupManagementService.class);
    
    private final MultiApplicationConfig multiAppConfig;
    // Maps backup IDs to maps of applicationId -> backup paths
    private final Map<String, Map<String, Path>> backupRegistry = new ConcurrentHashMap<>();

    /** Backup IDs that were created as config-file-only backups (for restore decision). */
    private final Set<String> configOnlyBackupIds = new CopyOnWriteArraySet<>();

    private final AuditLogService auditLogService;
    
    /**
     * Constructor with dependency injection.
     * 
     * @param multiAppConfig the multi-application configuration
     * @param auditLogService the audit log service
     */
    @Autowired
    public BackupManagementService(MultiApplicationConfig multiAppConfig,
                                 AuditLogService auditLogService) {
        this.multiAppConfig = multiAppConfig;
        this.auditLogService = auditLogService;
        // Runs during construction; its failures are only logged, so the bean is still created,
        // and createBackup creates a missing backup directory again on demand.
        initializeBackupDirectories();
    }
    
    /**
     * Initialize backup directories for all applications.
     */
    private void initializeBackupDirectories() {
        // One try wraps the whole loop, so an exception for one application skips the directories
        // of every application after it.
        try {
            // Create backup directories for all applications
            for (Map.Entry<String, ApplicationConfig> entry : multiAppConfig.getApplications().entrySet()) {
                String applicationId = entry.getKey();
                ApplicationConfig appConfig = entry.getValue();
                
                // Applications without a backup directory are skipped here; createBackup rejects
                // them later.
                if (appConfig.getBackupDirectory() != null && !appConfig.getBackupDirectory().isEmpty()) {
                    Path backupDir = Paths.get(appConfig.getBackupDirectory());
                    if (!Files.exists(backupDir)) {
                        Files.createDirectories(backupDir);
                        logger.info("Created backup directory for application {}: {}", applicationId, backupDir);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Could not initialize backup directories: {}", e.getMessage());
        }
    }
    
    /**
     * Creates a backup of the target application directory.
     * Uses the default application ("media-server" if present, otherwise the first available application).
     * 
     * Delegates to {@link #createBackup(String)} after resolving the default application ID.
     * 
     * @return the backup ID
     */
    @Override
    public String createBackup() {
        // Throws IllegalStateException when no application is configured.
        String defaultAppId = getDefaultApplicationId();
        return createBackup(defaultAppId);
    }
    
    /**
     * Creates a backup of the application directory.
     * Validates application configuration, generates unique backup ID with UUID and timestamp,
     * creates backup directory, recursively copies application directory contents,
     * registers backup with application ID, writes audit log entry, and applies retention policy.
     * 
     * @param applicationId the application identifier
     * @return the backup ID
     * @throws IllegalArgumentException if application not found or directories not configured
     * @throws RuntimeException if backup creation fails
     */
    @Override
    public String createBackup(String applicationId) {
        // Only IOException is wrapped in RuntimeException below; the IllegalArgumentExceptions
        // from validation reach the caller unchanged.
        try {
            // Validate application ID and configuration
            ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
            // All configuration checks run before anything is written to disk.
            if (appConfig == null) {
                String errorMsg = String.format("Application with ID '%s' not found in configuration", applicationId);
                logger.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
            
            if (appConfig.getBackupDirectory() == null || appConfig.getBackupDirectory().isEmpty()) {
                String errorMsg = String.format("Backup directory not configured for application '%s'", applicationId);
                logger.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
            
            if (appConfig.getTargetApplicationPath() == null || appConfig.getTargetApplicationPath().isEmpty()) {
                String errorMsg = String.format("Target application path not configured for application '%s'", applicationId);
                logger.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
            
            // Generate unique backup ID with UUID and timestamp
            String uuid = UUID.randomUUID().toString();
            LocalDateTime now = LocalDateTime.now();
            String timestamp = now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // Id layout: "backup-" (7) + UUID (36) + "-" (1) + yyyyMMdd-HHmmss (15) = 59
            // characters. The timestamp is local time to the second, so the UUID keeps ids unique
            // within one second; BACKUP_TIMESTAMP_PATTERN later parses this suffix for createdAt
            // and sorting.
            String backupId = "backup-" + uuid + "-" + timestamp;
            
            // Create backup directory
            Path backupPath = Paths.get(appConfig.getBackupDirectory(), backupId);
            
            // Create all parent directories if they don't exist
            Path backupDir = Paths.get(appConfig.getBackupDirectory());
            if (!Files.exists(backupDir)) {
                Files.createDirectories(backupDir);
                logger.info("Created backup directory: {}", backupDir);
            }
            
            // Create the specific backup directory
            Files.createDirectories(backupPath);
            
            // Copy application directory contents recursively
            Path sourceDir = Paths.get(appConfig.getTargetApplicationPath());
            if (!Files.exists(sourceDir)) {
                String errorMsg = String.format("Source directory does not exist for application '%s': %s", applicationId, sourceDir);
                logger.error(errorMsg);
                // The empty backup folder made above is no backup
                Files.deleteIfExists(backupPath);
                throw new IllegalArgumentException(errorMsg);
            }
            
            logger.info("Creating backup for application {}: copying {} -> {} (this may take a while for large dirs)", applicationId, sourceDir, backupPath);
            // Use Commons IO to copy directories
            FileUtils.copyDirectory(sourceDir.toFile(), backupPath.toFile());
            // The copy gives the backup folder the application folder's date; retention sorts by
            // this date, so the backup is dated now.
            Files.setLastModifiedTime(backupPath, FileTime.from(Instant.now()));
            // Registration comes after the copy, so a failed copy throws before the id enters the
            // registry.
            logger.info("Backup copy completed for application {}", applicationId);
            
            // Register the backup with application ID association
            backupRegistry.computeIfAbsent(backupId, k -> new ConcurrentHashMap<>())
                         .put(applicationId, backupPath);
            
            // Write audit log entry for backup creation
            String user = auditLogService.getCurrentUser();
            String details = String.format("Created backup for application %s: %s at %s", 
                                         applicationId, backupId, backupPath.toString());
            auditLogService.writeAuditLog(user, details, backupId);
            
            // Enforce retention policy using the configured retention count
            int retentionCount = multiAppConfig.getBackupRetentionCount();
            // Retention runs last, after the new backup is registered. Config-only ids also begin
            // with "backup-", so both kinds fall under the prefix passed here. Registry entries
            // are not removed here; restore and listing check that the path still exists.
            BackupUtils.enforceDirectoryRetention(
                Paths.get(appConfig.getBackupDirectory()), "backup-", retentionCount);
            
            return backupId;
            
        } catch (IOException e) {
            // Logs the stack trace, then rethrows unchecked with the IOException as cause.
            logger.error("Failed to create backup for application: {}", applicationId, e);
            throw new RuntimeException("Failed to create backup for application: " + applicationId, e);
        }
    }

    /**
     * Creates a backup of only the config file for the given application.
     * Uses a distinct backup id prefix so that config-only backups can be recognized on restore.
     */
    @Override
    public String createConfigFileBackup(String applicationId) {
        // Same error contract as createBackup: only IOException is wrapped.
        try {
            ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
            if (appConfig == null) {
                String errorMsg = String.format("Application with ID '%s' not found in configuration", applicationId);
                logger.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
            // Unlike createBackup, no target application path is required.
            if (appConfig.getBackupDirectory() == null || appConfig.getBackupDirectory().isEmpty()) {
                throw new IllegalArgumentException("Backup directory not configured for application: " + applicationId);
            }
            String configFileName = appConfig.getConfigFileName();
            if (configFileName == null || configFileName.isEmpty()) {
                throw new IllegalArgumentException("No config file name configured for application: " + applicationId);
            }
            // A null result is rejected on the next line, together with a missing file or a
            // directory.
            Path sourceConfig = multiAppConfig.resolveConfigPath(appConfig);
            if (sourceConfig == null || !Files.exists(sourceConfig) || !Files.isRegularFile(sourceConfig)) {
                throw new IllegalArgumentException("Config file does not exist for application " + applicationId + ": " + sourceConfig);
            }
            String uuid = UUID.randomUUID().toString();
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // The "backup-config-" prefix makes restoreBackup treat this id as config-only even
            // without configOnlyBackupIds. Length: 14 + 36 + 1 + 15 = 66 characters, and the
            // suffix still matches BACKUP_TIMESTAMP_PATTERN.
            String backupId = "backup-config-" + uuid + "-" + timestamp;
            Path backupDir = Paths.get(appConfig.getBackupDirectory()).normalize();
            if (!Files.exists(backupDir)) {
                Files.createDirectories(backupDir);
            }
            Path backupPath = backupDir.resolve(backupId);
            Files.createDirectories(backupPath);
            // The config file name may contain subdirectories; the same relative path is rebuilt
            // under backupPath, and restoreBackup resolves it the same way.
            Path configRelative = Paths.get(configFileName).normalize();
            Path backupConfigFile = backupPath.resolve(configRelative);
            Path backupParent = backupConfigFile.getParent();
            if (backupParent != null) {
                Files.createDirectories(backupParent);
            }
            // No REPLACE_EXISTING: the target lies in a directory named by a fresh UUID, and
            // Files.copy throws FileAlreadyExistsException if the file is already there.
            Files.copy(sourceConfig, backupConfigFile);

            // Added to the set before registration, so any registered config-only id is already
            // marked.
            configOnlyBackupIds.add(backupId);
            backupRegistry.computeIfAbsent(backupId, k -> new ConcurrentHashMap<>())
                    .put(applicationId, backupPath);
            String user = auditLogService.getCurrentUser();
            String details = String.format("Created config-file backup for application %s: %s at %s", applicationId, backupId, backupConfigFile);
            auditLogService.writeAuditLog(user, details, backupId);
            logger.info("Config file backup created for application {}: {} -> {}", applicationId, sourceConfig, backupConfigFile);
            int retentionCount = multiAppConfig.getBackupRetentionCount();
            BackupUtils.enforceDirectoryRetention(backupDir, "backup-", retentionCount);
            return backupId;
        } catch (IOException e) {
            logger.error("Failed to create config file backup for application: {}", applicationId, e);
            // Unlike createBackup, the wrapped message includes the IOException's message.
            throw new RuntimeException("Failed to create config file backup: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * Restores an application directory from a previously created backup.
     * Uses the default application ("media-server" if present, otherwise the first available application).
     * 
     * Delegates to {@link #restoreBackup(String, String)} after resolving the default application ID.
     * 
     * @param backupId the backup identifier to restore from
     * @return true if restore operation was completely successful
     */
    @Override
    public boolean restoreBackup(String backupId) {
        // Throws IllegalStateException when no application is configured.
        String defaultAppId = getDefaultApplicationId();
        return restoreBackup(defaultAppId, backupId);
    }
    
    /**
     * Restores an application directory from a previously created backup.
     * Looks up backup path in registry for the specified application, validates application configuration
     * and backup directory existence. Config-only backups restore just the config file; full backups
     * clear the existing application directory contents and recursively copy the backup contents into it.
     * The restore operation is written to the audit log.
     * 
     * @param applicationId the application identifier
     * @param backupId the backup identifier to restore from
     * @return true if restore operation was completely successful
     */
    @Override
    public boolean restoreBackup(String applicationId, String backupId) {
        // Look up backup path in registry for the specified application
        Map<String, Path> appBackups = backupRegistry.get(backupId);
        // Only the in-memory registry is consulted: ids that getAvailableBackups found only by
        // scanning the directory are reported as not found here.
        if (appBackups == null) {
            logger.error("Backup not found in registry: {}", backupId);
            return false;
        }
        
        // An id registered for a different application also yields false.
        Path backupPath = appBackups.get(applicationId);
        if (backupPath == null || !Files.exists(backupPath)) {
            logger.error("Backup not found for application {}: {}", applicationId, backupId);
            return false;
        }
        
        // From here failures are reported as false rather than thrown; only IOException is caught.
        try {
            // Validate application configuration exists
            ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
            if (appConfig == null) {
                String errorMsg = String.format("Application with ID '%s' not found in configuration", applicationId);
                logger.error(errorMsg);
                return false;
            }
            
            if (appConfig.getTargetApplicationPath() == null || appConfig.getTargetApplicationPath().isEmpty()) {
                String errorMsg = String.format("Target application path not configured for application '%s'", applicationId);
                logger.error(errorMsg);
                return false;
            }
            
            Path targetAppPath = Paths.get(appConfig.getTargetApplicationPath());

            // Config-only backup: restore only the config file into the application's config path
            boolean isConfigOnlyBackup = backupId.startsWith("backup-config-") || configOnlyBackupIds.contains(backupId);
            // Either the id prefix or the set filled by createConfigFileBackup marks a config-only
            // backup.
            if (isConfigOnlyBackup) {
                String configFileName = appConfig.getConfigFileName();
                if (configFileName == null || configFileName.isEmpty()) {
                    logger.error("Cannot restore config-only backup for application {}: no config file name", applicationId);
                    return false;
                }
                Path configRelative = Paths.get(configFileName).normalize();
                // Mirrors the layout written by createConfigFileBackup: backupPath plus the
                // normalized config file name.
                Path backupConfigFile = backupPath.resolve(configRelative);
                if (!Files.exists(backupConfigFile) || !Files.isRegularFile(backupConfigFile)) {
                    logger.error("Config file not found in backup {} for application {}", backupId, applicationId);
                    return false;
                }
                // The destination comes from the current configuration, not from the backup; if
                // the config file name changed since the backup, the lookup above also uses the
                // new name.
                Path targetConfigFile = multiAppConfig.resolveConfigPath(appConfig);
                if (targetConfigFile == null) {
                    logger.error("Cannot resolve config path for application {}", applicationId);
                    return false;
                }
                Path targetParent = targetConfigFile.getParent();
                if (targetParent != null) {
                    Files.createDirectories(targetParent);
                }
                // Overwrites the live config file in place.
                Files.copy(backupConfigFile, targetConfigFile, StandardCopyOption.REPLACE_EXISTING);
                logger.info("Restored config file for application {} from backup {}: {}", applicationId, backupId, targetConfigFile);
            } else {
                // Full backup: clear existing directory contents and copy backup contents
                FileUtils.cleanDirectory(targetAppPath.toFile());
                // cleanDirectory above empties the target first so that files absent from the
                // backup do not remain; an IOException during this copy returns false with the
                // target only partly restored.
                FileUtils.copyDirectory(backupPath.toFile(), targetAppPath.toFile());
            }
            
            // Log restore operation with application information
            String user = auditLogService.getCurrentUser();
            String details = String.format("Restored backup for application %s: %s from %s to %s", 
                                         applicationId, backupId, backupPath.toString(), targetAppPath.toString());
            // Written only after the file operations succeeded, for both restore kinds.
            auditLogService.writeAuditLog(user, details, backupId);
            
            // True only when the copy and the audit write completed without an IOException.
            return true;
            
        } catch (IOException e) {
            logger.error("Error restoring backup for application: {}", applicationId, e);
            return false;
        }
    }
    
    /**
     * matches() anchors the whole id, so it must end in -yyyyMMdd-HHmmss; groups 1 to 6 are year,
     * month, day, hour, minute and second. The leading .* absorbs "backup-", "backup-config-" and
     * the UUID's hyphens.
     */
    private static final Pattern BACKUP_TIMESTAMP_PATTERN = Pattern.compile(
        ".*-(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2})(\\d{2})$");
    /**
     * Display form: yyyyMMdd-HHmmss becomes yyyy-MM-dd HH:mm:ss.
     */
    private static final DateTimeFormatter CREATED_AT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns all available backups from the default application, sorted by timestamp descending (newest first).
     */
    @Override
    public List<BackupInfo> getAvailableBackups() {
        // Throws IllegalStateException when no application is configured.
        String defaultAppId = getDefaultApplicationId();
        return getAvailableBackups(defaultAppId);
    }
    
    /**
     * Returns all available backups for a specific application, sorted by timestamp descending (newest first).
     * Each result includes backupId, path, and a human-readable createdAt (derived from the backup id).
     */
    @Override
    public List<BackupInfo> getAvailableBackups(String applicationId) {
        // Collect all backup IDs and their paths for the specified application
        Map<String, String> raw = new HashMap<>();
        
        // First, get backups from registry for this application
        for (Map.Entry<String, Map<String, Path>> entry : backupRegistry.entrySet()) {
            // Registry entries come first; the directory scan below adds only ids not already
            // present, so for a shared id the registry path wins.
            String backupId = entry.getKey();
            Path backupPath = entry.getValue().get(applicationId);
            // Registered backups whose directory no longer exists are left out.
            if (backupPath != null && Files.exists(backupPath)) {
                raw.put(backupId, backupPath.toString());
            }
        }
        
        // Get application configuration to find backup directory
        ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
        // An unknown application still gets whatever the registry held for its id.
        if (appConfig == null) {
            logger.warn("Application with ID '{}' not found in configuration", applicationId);
            return toSortedBackupInfoList(raw);
        }
        
        if (appConfig.getBackupDirectory() == null || appConfig.getBackupDirectory().isEmpty()) {
            logger.warn("Backup directory not configured for application '{}'", applicationId);
            return toSortedBackupInfoList(raw);
        }
        
        // Then scan backup directory for any additional backups
        File backupDir = new File(appConfig.getBackupDirectory());
        if (backupDir.exists() && backupDir.isDirectory()) {
            // listFiles returns null on an I/O error, hence the check below.
            File[] files = backupDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // The scan does not check which application wrote a directory; every backup-*
                    // directory here is listed, config-only ones included.
                    if (file.isDirectory() && file.getName().startsWith("backup-")) {
                        String fullBackupId = file.getName();
                        if (!raw.containsKey(fullBackupId)) {
                            // Scanned entries carry absolute paths; registry entries keep the form
                            // the path was built from.
                            raw.put(fullBackupId, file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        
        return toSortedBackupInfoList(raw);
    }
    
    /**
     * Derives a human-readable createdAt from the backup id (e.g. backup-uuid-yyyyMMdd-HHmmss -> yyyy-MM-dd HH:mm:ss).
     * If the id does not contain a timestamp, returns the id as fallback.
     */
    private String formatCreatedAt(String backupId) {
        // Digits that form no valid date, such as month 13, make LocalDateTime.of throw; the id is
        // then returned unchanged.
        Matcher m = BACKUP_TIMESTAMP_PATTERN.matcher(backupId);
        if (m.matches()) {
            try {
                int year = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));
                int hour = Integer.parseInt(m.group(4));
                int minute = Integer.parseInt(m.group(5));
                int second = Integer.parseInt(m.group(6));
                LocalDateTime dt = LocalDateTime.of(year, month, day, hour, minute, second);
                return dt.format(CREATED_AT_FORMAT);
            } catch (Exception e) {
                return backupId;
            }
        }
        return backupId;
    }
    
    /**
     * Parses timestamp from backup id for sorting (newest first). Returns 0 if unparseable.
     */
    private long parseBackupTimestampForSort(String backupId) {
        Matcher m = BACKUP_TIMESTAMP_PATTERN.matcher(backupId);
        if (m.matches()) {
            try {
                int year = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));
                int hour = Integer.parseInt(m.group(4));
                int minute = Integer.parseInt(m.group(5));
                int second = Integer.parseInt(m.group(6));
                LocalDateTime dt = LocalDateTime.of(year, month, day, hour, minute, second);
                // Interpreted in the system default zone to get epoch seconds; the value is only
                // used for ordering.
                return dt.atZone(ZoneId.systemDefault()).toEpochSecond();
            } catch (Exception e) {
                return 0L;
            }
        }
        // A result of 0 puts ids without a timestamp last in the descending order.
        return 0L;
    }
    
    /**
     * Builds a list of BackupInfo from backupId -> path map, with createdAt derived from backup id,
     * sorted by timestamp descending (newest first).
     */
    private List<BackupInfo> toSortedBackupInfoList(Map<String, String> backupIdToPath) {
        List<BackupInfo> list = new ArrayList<>(backupIdToPath.size());
        for (Map.Entry<String, String> e : backupIdToPath.entrySet()) {
            list.add(new BackupInfo(
                    e.getKey(),
                    e.getValue(),
                    formatCreatedAt(e.getKey())));
        }
        // Newest first. Ties keep the order of the HashMap entries, which is unspecified.
        list.sort(Comparator.comparingLong((BackupInfo b) -> parseBackupTimestampForSort(b.getBackupId())).reversed());
        return list;
    }
    
    /**
     * Gets the default application ID.
     * First tries to find an application with "media-server" ID, then falls back to any application.
     * 
     * @return the default application ID
     * @throws IllegalStateException if no applications are configured
     */
    private String getDefaultApplicationId() {
        Map<String, ApplicationConfig> applications = multiAppConfig.getApplications();
        // An empty configuration throws rather than returning null.
        if (applications.isEmpty()) {
            throw new IllegalStateException("No applications configured in the system");
        }
        
        // Prefer media-server when present
        if (applications.containsKey(Constants.MEDIA_SERVER_APP_ID)) {
            // "media-server" takes priority; otherwise the first key in the map's iteration order
            // is used.
            return Constants.MEDIA_SERVER_APP_ID;
        }
        
        // Fall back to first available application
        return applications.keySet().iterator().next();
    }
    
}
