/*
 * Keeps a registry of managed applications in the shared MultiApplicationConfig map, persists it
 * to config/application.properties and carries out file updates, backups, restores and service
 * start, stop and restart for each entry. Update methods look an entry up, may stop its service,
 * take a backup through the backup service, write the new files, may start the service again and
 * write an audit entry. Failures lead to a full or an executable-only restore. A successful save
 * reloads the map from the file, so entries recorded in unsavedApplications are copied aside and
 * put back. Successful starts and stops, and every configured restart, clear the ServiceManager
 * status cache.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.config.ServiceManagerConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.ApplicationUpdateRequest;
import com.galrivio.ssm.dto.BackupInfo;
import com.galrivio.ssm.dto.BatchUpdateResult;
import com.galrivio.ssm.mysql.MySQLAutoRecoverySuppression;
import com.galrivio.ssm.util.HostEnvironment;
import com.galrivio.ssm.util.ServiceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jakarta.annotation.PostConstruct;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Orchestrating service for multi-application management.
 * Delegates to specialized services for backup management, audit logging,
 * configuration updates, and executable updates.
 */
@Service
public class MultiApplicationUpdateService implements IMultiApplicationUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(MultiApplicationUpdateService.class);

    /**
     * Application id whose stops and starts also drive MySQLAutoRecoverySuppression: a successful
     * stop begins the suppression and a successful start clears it.
     */
    private static final String MYSQL_APPLICATION_ID = "mysqllda";

    /**
     * Shared holder of the in-memory application map, the global backup directory, the restart
     * flag and the retention count; every lookup, add, remove and reload here goes through its
     * map.
     */
    private final MultiApplicationConfig multiAppConfig;
    private final IBackupManagementService backupManagementService;
    /**
     * Supplies the current user and writes the audit entries for registry changes, updates,
     * restores and service actions; a null backup id marks entries that have no backup to point
     * to.
     */
    private final IAuditLogService auditLogService;
    private final IServiceManagementService serviceManagementService;
    private final IConfigurationUpdateService configurationUpdateService;
    private final IExecutableUpdateService executableUpdateService;
    private final HostEnvironment hostEnv;
    /**
     * Told about intentional stops and successful starts of the application with
     * MYSQL_APPLICATION_ID; only the stop, start and restart methods touch it.
     */
    private final MySQLAutoRecoverySuppression mysqlAutoRecoverySuppression;

    /**
     * Folder inspected only for logging by checkForUpgradesOnStartup; the value after the colon is
     * the default used when the property is absent.
     */
    @Value("${ssm.app-manager.media-server-update-folder:/SoftwareUpdates/Media Server Upgrade}")
    private String mediaServerUpdateFolderPath;

    /**
     * Built in the constructor rather than injected, so this service owns its instance and the
     * status cache that clearServiceStatusCache empties.
     */
    private final ServiceManager serviceManager;

    /** Entries registered from a test or system-property path: kept in memory, never saved. */
    private final Map<String, ApplicationConfig> unsavedApplications = new ConcurrentHashMap<>();

    /**
     * ServiceManagerConfig is used only to build the ServiceManager, together with the platform
     * flag from multiAppConfig; it is not kept as a field.
     */
    @Autowired
    public MultiApplicationUpdateService(
            MultiApplicationConfig multiAppConfig,
            IBackupManagementService backupManagementService,
            IAuditLogService auditLogService,
            IServiceManagementService serviceManagementService,
            IConfigurationUpdateService configurationUpdateService,
            IExecutableUpdateService executableUpdateService,
            ServiceManagerConfig serviceManagerConfig,
            HostEnvironment hostEnv,
            MySQLAutoRecoverySuppression mysqlAutoRecoverySuppression) {
        this.multiAppConfig = multiAppConfig;
        this.backupManagementService = backupManagementService;
        this.auditLogService = auditLogService;
        this.serviceManagementService = serviceManagementService;
        this.configurationUpdateService = configurationUpdateService;
        this.executableUpdateService = executableUpdateService;
        this.serviceManager = new ServiceManager(multiAppConfig.isWindows(), serviceManagerConfig);
        this.hostEnv = hostEnv;
        this.mysqlAutoRecoverySuppression = mysqlAutoRecoverySuppression;
    }

    /**
     * Runs once after injection: loads the properties file, then adds the install-directory entry
     * if it is absent. Any exception, including a parse error rethrown by
     * reloadApplicationConfigurations, is logged as a warning so bean creation still succeeds.
     */
    @PostConstruct
    public void init() {
        try {
            // Reload applications configuration after construction
            reloadApplicationConfigurations();

            // Must follow the reload: the reload clears the map, so an entry added before it would
            // be lost, and the presence check needs the loaded entries.
            ensureSickMediaServerFromEnv();

            // Counts whatever the map now holds, including an entry just registered from the
            // install directory rather than read from the file.
            if (multiAppConfig.getApplications().isEmpty()) {
                logger.info("No applications found in application.properties");
            } else {
                logger.info("Successfully loaded {} applications from application.properties",
                        multiAppConfig.getApplications().size());

                // Log loaded applications for debugging
                for (Map.Entry<String, ApplicationConfig> entry : multiAppConfig.getApplications().entrySet()) {
                    ApplicationConfig appConfig = entry.getValue();
                    logger.info("Loaded application: {} - {} (path: {}, backup: {})",
                            appConfig.getApplicationId(),
                            appConfig.getApplicationName(),
                            appConfig.getTargetApplicationPath(),
                            appConfig.getBackupDirectory());
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to load application configurations on startup: {}", e.getMessage());
        }
    }

    /**
     * Fires after the Spring context is ready and only logs what the upgrade folder holds; it
     * changes no state and applies no update.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void checkForUpgradesOnStartup() {
        File mediaServerUpgradeFolder = new File(mediaServerUpdateFolderPath);
        if (mediaServerUpgradeFolder.exists() && mediaServerUpgradeFolder.isDirectory()) {
            // listFiles returns null on an I/O error, which the null check below treats the same
            // as an empty folder.
            File[] items = mediaServerUpgradeFolder.listFiles();
            if (items != null && items.length > 0) {
                logger.info("Upgrade folder found. Contents:");
                for (File item : items) {
                    logger.info(" - {} ({})", item.getName(), item.isDirectory() ? "folder" : "file");
                }
            } else {
                logger.info("Upgrade folder exists but is empty.");
            }
        } else {
            logger.info("No upgrade folder found at: {}", mediaServerUpgradeFolder.getPath());
        }
    }

    /**
     * Registers "sick-media-server" from MS_USER_INSTALL_DIR at startup when not
     * already configured via application.properties.
     */
    private void ensureSickMediaServerFromEnv() {
        // Skips registration when the properties file already defined the entry, so a saved
        // definition is never overwritten. The host environment value wins; the system property is
        // only a fallback, and an entry built from it is never written to disk.
        try {
            if (multiAppConfig.getApplications().containsKey("sick-media-server")) {
                return;
            }

            String installDir = hostEnv.getMsInstallDirectory();
            boolean fromSystemProperty = false;
            if (installDir == null || installDir.isEmpty()) {
                installDir = System.getProperty("MS_USER_INSTALL_DIR");
                fromSystemProperty = installDir != null && !installDir.isEmpty();
            }
            if (installDir == null || installDir.isEmpty()) {
                return;
            }

            // Never persist test/temp paths to the real config file.
            boolean isTestPath = installDir.contains("junit")
                    || (installDir.contains("Temp") && installDir.contains("AppData"));

            // Example: an install dir of /srv/ms gives the target /srv/ms/Windows x64 and, after
            // normalize collapses ms/.., a backup directory of /srv/Backups followed by the entry
            // id.
            String targetPath = Paths.get(installDir, "Windows x64").toString();
            String backupDir = Paths.get(installDir).resolve("..").resolve("Backups")
                    .resolve("sick-media-server").normalize().toString();

            ApplicationConfig mediaServer = new ApplicationConfig();
            mediaServer.setApplicationId("sick-media-server");
            mediaServer.setApplicationName("SICK Media Server");
            mediaServer.setTargetApplicationPath(targetPath);
            mediaServer.setExecutableName("sick-bip-is.exe");
            mediaServer.setConfigFileName("sick-bip-is.cfg");
            mediaServer.setStopServiceCommand("sc stop sick-bip-is");
            mediaServer.setStartServiceCommand("sc start sick-bip-is");
            mediaServer.setBackupDirectory(backupDir);
            mediaServer.setEnabled(true);
            mediaServer.setDescription("SICK Media Server Application");
            mediaServer.setServiceNames(Arrays.asList("sick-bip-is"));

            // The entry goes into the map before any save, because saveApplicationConfigurations
            // writes whatever the map holds.
            multiAppConfig.getApplications().put("sick-media-server", mediaServer);
            // Only a host-environment path that is not a test path is saved; otherwise the exact
            // object is recorded in unsavedApplications, which later saves skip by reference and
            // re-add after their reload.
            if (!isTestPath && !fromSystemProperty) {
                saveApplicationConfigurations();
                logger.info("Registered application from MS_USER_INSTALL_DIR: {}", targetPath);
            } else {
                unsavedApplications.put("sick-media-server", mediaServer);
                logger.debug("Registered application from MS_USER_INSTALL_DIR (test path, not persisted): {}", targetPath);
            }
        } catch (Exception e) {
            logger.warn("Failed to auto-register sick-media-server from environment: {}", e.getMessage());
        }
    }

    /**
     * Returns a snapshot list, so callers can iterate while the map changes, but the
     * ApplicationConfig objects in it are the live instances.
     */
    @Override
    public List<ApplicationConfig> getAllApplications() {
        return new ArrayList<>(multiAppConfig.getApplications().values());
    }

    /**
     * Central lookup used by the update, restore and service methods; an unknown id becomes
     * IllegalArgumentException rather than null.
     */
    @Override
    public ApplicationConfig getApplication(String applicationId) {
        ApplicationConfig config = multiAppConfig.getApplication(applicationId);
        if (config == null) {
            throw new IllegalArgumentException("Application not found: " + applicationId);
        }
        return config;
    }

    /**
     * Checks run in order: missing id, missing backup directory, duplicate id; each throws
     * IllegalArgumentException before the map is touched. If saving then fails, the entry is
     * already in the in-memory map.
     */
    @Override
    public ApplicationConfig addApplication(ApplicationConfig config) {
        if (config.getApplicationId() == null || config.getApplicationId().isEmpty()) {
            throw new IllegalArgumentException("Application ID is required");
        }

        // Ensure backup directory is set when registering application
        if (config.getBackupDirectory() == null || config.getBackupDirectory().isEmpty()) {
            throw new IllegalArgumentException("Backup directory is required for application: " + config.getApplicationId());
        }

        if (multiAppConfig.getApplications().containsKey(config.getApplicationId())) {
            throw new IllegalArgumentException("Application with ID " + config.getApplicationId() + " already exists");
        }

        multiAppConfig.getApplications().put(config.getApplicationId(), config);
        // Saving also reloads from disk, so afterwards the map holds a freshly built object and
        // the instance returned below is no longer the one stored.
        saveApplicationConfigurations();

        String user = auditLogService.getCurrentUser();
        String details = String.format("Added new application: %s (%s)", config.getApplicationName(), config.getApplicationId());
        // Null backup id: registry changes have no backup to link to.
        auditLogService.writeAuditLog(user, details, null);

        logger.info("Added new application: {} ({})", config.getApplicationName(), config.getApplicationId());
        return config;
    }

    /**
     * Replaces the whole entry under the given id; the key stays applicationId even if the new
     * object's own id differs, and on reload the id is taken from the key.
     */
    @Override
    public ApplicationConfig updateApplication(String applicationId, ApplicationConfig config) {
        if (!multiAppConfig.getApplications().containsKey(applicationId)) {
            throw new IllegalArgumentException("Application not found: " + applicationId);
        }

        multiAppConfig.getApplications().put(applicationId, config);
        saveApplicationConfigurations();

        String user = auditLogService.getCurrentUser();
        String details = String.format("Updated application: %s (%s)", config.getApplicationName(), applicationId);
        auditLogService.writeAuditLog(user, details, null);

        logger.info("Updated application: {} ({})", config.getApplicationName(), applicationId);
        return config;
    }

    /**
     * Unlike getApplication, an unknown id gives false instead of an exception, and nothing is
     * saved or audited in that case.
     */
    @Override
    public boolean removeApplication(String applicationId) {
        logger.info("Attempting to remove application: {}", applicationId);

        ApplicationConfig config = multiAppConfig.getApplications().get(applicationId);

        if (config == null) {
            logger.warn("Application not found for removal: {}", applicationId);
            return false;
        }

        logger.info("Found application to remove: {} ({})", config.getApplicationName(), applicationId);

        // Removed before saving, so the save, which clears every applications key in the file and
        // rewrites only the map's entries, drops it from disk too.
        multiAppConfig.getApplications().remove(applicationId);
        logger.info("Removed application from in-memory configuration: {}", applicationId);

        logger.info("Saving configurations after application removal...");
        saveApplicationConfigurations();
        logger.info("Configurations saved successfully after removing application: {}", applicationId);

        String user = auditLogService.getCurrentUser();
        String details = String.format("Removed application: %s (%s)", config.getApplicationName(), applicationId);
        auditLogService.writeAuditLog(user, details, null);

        logger.info("Removed application: {} ({})", config.getApplicationName(), applicationId);
        return true;
    }

    @Override
    public String updateExecutable(String applicationId, MultipartFile file) {
        // Default behavior: don't force if service won't start
        return updateExecutable(applicationId, file, false);
    }

    /**
     * Flow: stop if running, back up the whole application, write the executable through
     * executableUpdateService, start again, and on a failed start without force restore only the
     * executable. A stop failure without force aborts before any backup is taken.
     */
    @Override
    public String updateExecutable(String applicationId, MultipartFile file, boolean force) {
        ApplicationConfig config = getApplication(applicationId);

        if (config.getExecutableName() == null || config.getExecutableName().isEmpty()) {
            throw new IllegalArgumentException("No executable name configured for application: " + applicationId);
        }

        String backupId = null;
        boolean wasRunning = false;
        // Starts true so that when no stop is attempted the flow carries on as if stopping had
        // succeeded.
        boolean stopSuccess = true;

        try {
            // Step 1: Check if service is running and stop it if configured
            // If process detection fails, still attempt to stop the service
            try {
                wasRunning = isApplicationRunning(applicationId);
            } catch (RuntimeException e) {
                logger.warn("Could not determine if service is running for application '{}': {}. Assuming running and will attempt stop before update.", 
                        applicationId, e.getMessage());
                wasRunning = true; // Assume running to attempt stop
            }
            // A stop is attempted only when the service restart setting is on and a stop command
            // exists; otherwise a running service is updated in place.
            if (wasRunning && multiAppConfig.isEnableServiceRestart()
                    && config.getStopServiceCommand() != null && !config.getStopServiceCommand().isEmpty()) {
                logger.info("Service is running for application: {}. Stopping before executable update...", applicationId);
                // stopApplication also writes the audit entry and clears the status cache when it
                // succeeds.
                stopSuccess = stopApplication(applicationId);
                if (!stopSuccess) {
                    if (force) {
                        logger.warn("Service stop failed for application: {}, but force=true. Continuing with executable update anyway.", applicationId);
                        stopSuccess = false; // Continue despite stop failure
                    } else {
                        // Thrown inside the try but rethrown unchanged by the RuntimeException
                        // catch, so the caller sees this exact message.
                        throw new RuntimeException("Cannot update executable: service is running and failed to stop for application: " + applicationId);
                    }
                } else {
                    logger.info("Service stopped successfully before executable update for application: {}", applicationId);
                }
            }

            // Step 2: ONLY create backup if we're proceeding with executable update
            backupId = createApplicationBackup(applicationId);
            // Replaces the executable only; the backup taken just before covers the whole
            // application, but the rollback below copies back just the executable file.
            executableUpdateService.updateExecutable(applicationId, file);

            logger.info("Executable updated successfully for application: {}", applicationId);

            // Step 3: Try to start service if service restart is enabled
            if (multiAppConfig.isEnableServiceRestart()
                    && config.getStartServiceCommand() != null && !config.getStartServiceCommand().isEmpty()) {
                // The start runs whenever restart is enabled and a start command exists, even if
                // the service was not running before, so a previously stopped service gets started
                // here.
                logger.info("Starting service for application: {}", applicationId);
                boolean startSuccess = startApplication(applicationId);

                if (!startSuccess) {
                    if (force) {
                        logger.warn("Service failed to start after executable update for application: {}, but force=true. Executable update completed. Service may need manual intervention.", applicationId);
                        // Don't rollback if force=true
                    } else {
                        logger.error("Service failed to start after executable update for application: {}. Rolling back executable from backup: {}",
                                applicationId, backupId);

                        // Rollback ONLY the executable files
                        try {
                            // Expects the backup laid out as
                            // backupDirectory/backupId/executableName, as read by
                            // restoreExecutableFromBackup.
                            restoreExecutableFromBackup(applicationId, backupId, config.getExecutableName());
                            logger.info("Successfully rolled back executable from backup for application: {}", applicationId);
                        } catch (Exception rollbackException) {
                            logger.error("Failed to rollback executable from backup for application: {}. Manual intervention may be required.",
                                    applicationId, rollbackException);
                            // Carries the backup id and the rollback error; the failed start
                            // itself produced no exception, so the rollback exception is the
                            // cause.
                            throw new RuntimeException("Executable update failed and rollback failed. Service failed to start after update. Backup ID: "
                                    + backupId + ". Rollback error: " + rollbackException.getMessage(), rollbackException);
                        }

                        String errorMessage = "Executable updated but service failed to start. Executable has been rolled back from backup: "
                                + backupId + ". The uploaded executable may be incompatible or corrupted.";
                        
                        // Provide helpful hint if the service was not running before
                        if (!wasRunning) {
                            // Appended only when the service was not running before the update;
                            // with force=true the same failed start is merely logged and the new
                            // executable kept.
                            errorMessage += " Consider using force=true parameter to update executable even if service fails to start.";
                        }
                        
                        throw new RuntimeException(errorMessage);
                    }
                } else {
                    logger.info("Service started successfully after executable update for application: {}", applicationId);
                }
            }

            return backupId;

        } catch (RuntimeException e) {
            // Lets RuntimeExceptions, including the abort and rollback messages above, pass
            // unchanged; only checked exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to update executable for application: {}", applicationId, e);
            throw new RuntimeException("Failed to update executable: " + e.getMessage(), e);
        }
    }

    /**
     * Backs up only the config files, replaces the config, then restarts when the restart setting
     * is on and a stop command exists. There is no rollback: a failed restart leaves the new
     * config in place and throws.
     */
    @Override
    public String updateConfig(String applicationId, MultipartFile file) {
        ApplicationConfig config = getApplication(applicationId);

        if (config.getConfigFileName() == null || config.getConfigFileName().isEmpty()) {
            throw new IllegalArgumentException("No config file name configured for application: " + applicationId);
        }

        try {
            logger.info("Creating config-file backup for application {} before config update...", applicationId);
            String backupId = createConfigFileBackup(applicationId);
            logger.info("Config backup created: {} for application {}, updating config...", backupId, applicationId);
            configurationUpdateService.updateConfig(applicationId, file);
            
            // Restart service if enabled
            if (multiAppConfig.isEnableServiceRestart()
                    && config.getStopServiceCommand() != null && !config.getStopServiceCommand().isEmpty()) {
                logger.info("Restarting service for application: {}", applicationId);
                // restartApplication needs both stop and start commands; with only a stop command
                // it returns false, which ends in the exception below.
                boolean restartSuccess = restartApplication(applicationId);
                if (!restartSuccess) {
                    // Caught by the catch below and wrapped, so the caller sees "Failed to update
                    // configuration: Configuration updated successfully, but service restart
                    // failed ...".
                    throw new RuntimeException("Configuration updated successfully, but service restart failed for application: " + applicationId);
                }
            }
            
            return backupId;
        } catch (Exception e) {
            logger.error("Failed to update configuration for application: {}", applicationId, e);
            throw new RuntimeException("Failed to update configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Writes one uploaded file to a path inside the application folder after a full application
     * backup. The backup is taken before the path is checked, so a rejected path still leaves a
     * backup behind.
     */
    @Override
    public String updateOtherFile(String applicationId, MultipartFile file, String targetPath) {
        ApplicationConfig config = getApplication(applicationId);

        try {
            String backupId = createApplicationBackup(applicationId);
            Path targetFilePath;

            // A leading slash or any colon, as in a Windows drive letter, marks the path absolute;
            // anything else is resolved relative to the application folder.
            if (targetPath.startsWith("/") || targetPath.contains(":")) {
                // An absolute path is accepted only inside the application folder
                targetFilePath = Paths.get(targetPath).normalize();
                // Path.startsWith compares whole name elements, so /opt/app2/x is not inside
                // /opt/app, and normalize turns /opt/app/../etc into /opt/etc, which fails the
                // check.
                if (!targetFilePath.startsWith(Paths.get(config.getTargetApplicationPath()).toAbsolutePath().normalize())) {
                    throw new IOException("Path is outside of the application directory: " + targetPath);
                }
            } else {
                targetFilePath = resolveWithinApplication(config.getTargetApplicationPath(), targetPath);
            }

            // Missing parent folders are created, so a new subfolder is accepted as long as it
            // stays inside the application folder.
            Path parentDir = targetFilePath.getParent();
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // REPLACE_EXISTING overwrites a file already at the target; try-with-resources closes
            // the upload stream.
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, targetFilePath,
                        StandardCopyOption.REPLACE_EXISTING);
            }

            String user = auditLogService.getCurrentUser();
            String details = String.format("Updated file for application %s: %s at %s", applicationId,
                    file.getOriginalFilename(), targetFilePath.toString());
            // Links the audit entry to the backup taken before the write, so the change can be
            // traced to a restore point.
            auditLogService.writeAuditLog(user, details, backupId);

            return backupId;
        } catch (Exception e) {
            logger.error("Failed to update file for application: {}", applicationId, e);
            throw new RuntimeException("Failed to update file: " + e.getMessage(), e);
        }
    }

    /**
     * Applies every part of an ApplicationUpdateRequest under one backup and reports the outcome
     * as a BatchUpdateResult instead of throwing. Any exception after the backup restores the
     * whole backup and, if this call stopped the service, starts it again.
     */
    @Override
    public BatchUpdateResult performBatchUpdate(String applicationId, ApplicationUpdateRequest request) {
        // Both this lookup and the running check below throw straight to the caller, unlike
        // updateExecutable and restoreBackup which assume running on a detection failure; only
        // later failures become a failed result.
        ApplicationConfig config = getApplication(applicationId);
        
        // Determine if we should restart the service after update
        boolean restartAfterUpdate = request.isRestartAfterUpdate();
        
        // Check if the application is currently running before update
        boolean wasRunning = isApplicationRunning(applicationId);
        // Set only by a successful stop; it alone decides whether the service is started again,
        // both on success and after rollback.
        boolean serviceStopped = false;
        String backupId = null;
        
        // Step 1: Stop the application ONLY if restartAfterUpdate is true AND the application is currently running
        if (restartAfterUpdate && wasRunning) {
            // A stop that returns false is tolerated, but an exception or interrupt here ends the
            // call before any backup, returning a failed result with no backup id.
            try {
                boolean stopSuccess = stopApplication(applicationId);
                if (stopSuccess) {
                    serviceStopped = true;
                    logger.info("Application stopped successfully for application: {}", applicationId);
                    // Add a small additional delay to ensure files are released
                    Thread.sleep(3000);
                } else {
                    logger.warn("Application stop returned false for application: {}. Proceeding with update anyway.", applicationId);
                    // Continue with update even if stop failed (service might already be stopped)
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag, since catching InterruptedException clears it.
                Thread.currentThread().interrupt();
                return new BatchUpdateResult(false, "Interrupted while waiting after service stop for: " + applicationId, null, false);
            } catch (Exception e) {
                logger.error("Failed to stop application: {}", applicationId, e);
                return new BatchUpdateResult(false, "Failed to stop application before update: " + e.getMessage(), null, false);
            }
        }
        
        try {
            // Step 2: ALWAYS perform backups for all update types
            backupId = createApplicationBackup(applicationId);
            // From here on a backup exists, so any later failure can be rolled back from it.
            logger.info("Backup created for application {}: {}", applicationId, backupId);

            // Step 3: Update executable if provided
            if (request.getExecutable() != null && !request.getExecutable().isEmpty()) {
                // The executable is copied straight to targetApplicationPath/executableName, not
                // through executableUpdateService as in updateExecutable.
                Path executablePath = Paths.get(config.getTargetApplicationPath(), config.getExecutableName());
                try (InputStream in = request.getExecutable().getInputStream()) {
                    Files.copy(in, executablePath,
                            StandardCopyOption.REPLACE_EXISTING);
                }
                logger.info("Updated executable for application: {}", applicationId);
            }

            // Step 4: Update configuration if provided
            if (request.getConfig() != null && !request.getConfig().isEmpty()) {
                // Delegates to the same config handling as updateConfig, but covered by the full
                // backup above rather than a config-only one.
                configurationUpdateService.updateConfig(applicationId, request.getConfig());
                logger.info("Updated configuration for application: {}", applicationId);
            }

            // Step 4a: Update additional files if provided
            if (request.getAdditionalFiles() != null && request.getAdditionalFilePaths() != null) {
                // Files and paths are paired by index and the shorter array wins: with 3 files and
                // 2 paths, the third file is ignored.
                int minLength = Math.min(request.getAdditionalFiles().length, request.getAdditionalFilePaths().length);
                for (int i = 0; i < minLength; i++) {
                    MultipartFile file = request.getAdditionalFiles()[i];
                    String path = request.getAdditionalFilePaths()[i];
                    // Pairs with a missing or empty file or path are skipped silently rather than
                    // failing the batch.
                    if (file != null && !file.isEmpty() && path != null && !path.isEmpty()) {
                        // Throws IOException for a path leaving the application folder, which
                        // fails the batch and triggers rollback.
                        Path targetFilePath = resolveWithinApplication(config.getTargetApplicationPath(), path);
                        Path parentDir = targetFilePath.getParent();
                        if (parentDir != null && !Files.exists(parentDir)) {
                            Files.createDirectories(parentDir);
                        }
                        try (InputStream in = file.getInputStream()) {
                            Files.copy(in, targetFilePath,
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                        logger.info("Updated file {} for application: {}", path, applicationId);
                    }
                }
            }

            // Step 4b: Merge configuration files by name if provided
            if (request.getMergeConfigFiles() != null) {
                // Each file is merged into the existing config file of the same name; a missing
                // target is handled by the fallback below.
                for (MultipartFile mergeFile : request.getMergeConfigFiles()) {
                    if (mergeFile != null && !mergeFile.isEmpty()) {
                        String fileName = mergeFile.getOriginalFilename();
                        try {
                            configurationUpdateService.mergeConfigByName(applicationId, mergeFile);
                            logger.info("Merged config file '{}' for application: {}", fileName, applicationId);
                        } catch (Exception mergeEx) {
                            // If no existing config file is found to merge with, copy the new file directly into the application root.
                            if (mergeEx.getCause() instanceof FileNotFoundException
                                    || mergeEx.getMessage().contains("No config file named")) {
                                // Fallback applies when the cause is FileNotFoundException or the
                                // message contains "No config file named"; the original file name
                                // is resolved against the application root, so a name that climbs
                                // out is rejected.
                                Path fallbackPath = resolveWithinApplication(config.getTargetApplicationPath(), fileName);
                                try (InputStream in = mergeFile.getInputStream()) {
                                    Files.copy(in, fallbackPath,
                                            StandardCopyOption.REPLACE_EXISTING);
                                }
                                logger.info("Config file '{}' not found for merge \u2014 placed in application root: {}",
                                        fileName, fallbackPath);
                            } else {
                                // Any other merge failure propagates to the outer catch and rolls
                                // the whole batch back.
                                throw mergeEx;
                            }
                        }
                    }
                }
            }

            // Step 5: Update directory files if provided
            if (request.getDirectoryFiles() != null && request.getDirectoryPaths() != null) {
                // Same index pairing as the additional files: extra entries in the longer array
                // are ignored.
                int minLength = Math.min(request.getDirectoryFiles().length, request.getDirectoryPaths().length);
                for (int i = 0; i < minLength; i++) {
                    MultipartFile file = request.getDirectoryFiles()[i];
                    String path = request.getDirectoryPaths()[i];
                    if (file != null && !file.isEmpty() && path != null && !path.isEmpty()) {
                        Path targetFilePath = resolveWithinApplication(config.getTargetApplicationPath(), path);
                        Path parentDir = targetFilePath.getParent();
                        if (parentDir != null && !Files.exists(parentDir)) {
                            Files.createDirectories(parentDir);
                        }
                        // For a zip the paired path is treated as a folder to extract into; for
                        // anything else it is the file to write.
                        if (isZipFile(file)) {
                            // extractZip deletes an existing folder named by a directory entry
                            // before recreating it, so such folders lose their earlier contents.
                            extractZip(file.getInputStream(), targetFilePath);
                            logger.info("Extracted zip file {} for application: {}", path, applicationId);
                        } else {
                            try (InputStream in = file.getInputStream()) {
                                Files.copy(in, targetFilePath,
                                        StandardCopyOption.REPLACE_EXISTING);
                            }
                            logger.info("Updated file {} for application: {}", path, applicationId);
                        }
                    }
                }
            }

            // Step 6: Start the application ONLY if we stopped it
            StringBuilder message = new StringBuilder("Batch update completed successfully.");
            // A start is attempted only if this call stopped the service, after a 2 second pause.
            // A failed start keeps the updated files and still returns success, with a warning in
            // the message.
            if (serviceStopped) {
                try {
                    // Add a small delay before starting to ensure service is fully stopped
                    Thread.sleep(2000);
                    boolean startSuccess = startApplication(applicationId);
                    if (startSuccess) {
                        logger.info("Application started successfully for application: {}", applicationId);
                        message.append(" Service restarted successfully.");
                    } else {
                        // Service failed to start, but files were updated successfully
                        // Don't rollback files - just warn the user
                        logger.warn("Application start returned false for application: {}. Files were updated successfully.", applicationId);
                        message.append(" WARNING: Service failed to start. Files were updated successfully. Please start the service manually.");
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    message.append(" WARNING: Interrupted while starting service.");
                } catch (Exception e) {
                    // Service failed to start, but files were updated successfully
                    // Don't rollback files - just warn the user
                    logger.error("Failed to start application after update: {}", applicationId, e);
                    message.append(" WARNING: Service failed to start (").append(e.getMessage()).append("). Please start the service manually.");
                }
            } else if (!restartAfterUpdate) {
                // Appended only when no restart was requested; a requested restart of a service
                // that was not running adds no note.
                message.append(" Service was not restarted (restartAfterUpdate=false).");
            }

            String user = auditLogService.getCurrentUser();
            String details = String.format("Performed batch update for application: %s (backupId: %s)", applicationId,
                    backupId);
            // Written only on success; a failed batch is not audited here.
            auditLogService.writeAuditLog(user, details, backupId);

            // Last argument is false: no rollback happened on the success path.
            return new BatchUpdateResult(true, message.toString(), backupId, false);

        } catch (Exception e) {
            // Reached by any failure after the stop step, including I/O errors, path rejections
            // and merge failures.
            logger.error("Batch update failed for application: {}. Initiating rollback.", applicationId, e);

            // ROLLBACK INITIATION
            boolean rolledBack = false;
            // backupId is null when the backup step itself threw, in which case no file had been
            // written yet.
            if (backupId != null) {
                try {
                    // Restores the whole application backup through the backup service, not just
                    // the files this batch touched.
                    rolledBack = restoreApplicationBackup(applicationId, backupId);
                    if (rolledBack) {
                        logger.info("Rollback successful for application: {} (backup: {})", applicationId, backupId);
                    } else {
                        logger.error("Rollback returned false for application: {} (backup: {})", applicationId, backupId);
                    }
                } catch (Exception rollbackEx) {
                    logger.error("Rollback failed for application: {} (backup: {})", applicationId, backupId, rollbackEx);
                }
            }

            // If we stopped the service, try to restart it after rollback
            if (serviceStopped) {
                try {
                    // The boolean result is not checked; only an exception leads to the error log.
                    startApplication(applicationId);
                    logger.info("Service restarted after rollback for application: {}", applicationId);
                } catch (Exception restartEx) {
                    logger.error("Failed to restart service after rollback for application: {}", applicationId, restartEx);
                }
            }

            String rollbackStatus = rolledBack
                    ? " All changes have been rolled back."
                    : " WARNING: Rollback may not have completed fully.";

            // Example: an IOException "Path is outside of the application directory: x" with a
            // successful restore yields "Batch update failed: Path is outside of the application
            // directory: x. All changes have been rolled back."
            return new BatchUpdateResult(false, "Batch update failed: " + e.getMessage() + "." + rollbackStatus,
                    backupId, rolledBack);
        }
    }

    /**
     * Same shape as updateConfig: config-only backup, merge by file name, then a restart when
     * enabled, with no rollback if the restart fails.
     */
    @Override
    public String mergeConfigByName(String applicationId, MultipartFile file) {
        ApplicationConfig config = getApplication(applicationId);

        try {
            String backupId = createConfigFileBackup(applicationId);
            configurationUpdateService.mergeConfigByName(applicationId, file);
            
            // Restart service if enabled
            if (multiAppConfig.isEnableServiceRestart()
                    && config.getStopServiceCommand() != null && !config.getStopServiceCommand().isEmpty()) {
                logger.info("Restarting service for application: {}", applicationId);
                boolean restartSuccess = restartApplication(applicationId);
                if (!restartSuccess) {
                    throw new RuntimeException("Configuration merged successfully, but service restart failed for application: " + applicationId);
                }
            }
            
            return backupId;
        } catch (Exception e) {
            logger.error("Failed to merge configuration for application: {}", applicationId, e);
            throw new RuntimeException("Failed to merge configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Public entry for a manual full backup; returns the id the backup service assigns to it.
     */
    @Override
    public String createBackup(String applicationId) {
        return createApplicationBackup(applicationId);
    }

    /**
     * Stops the service if running, restores the full backup, starts the service again as needed
     * and reports success as a boolean. Any exception inside the try becomes false, while an
     * unknown application id still throws from the lookup before it.
     */
    @Override
    public boolean restoreBackup(String applicationId, String backupId) {
        ApplicationConfig config = getApplication(applicationId);

        try {
            // Check if running once and store the result
            boolean isRunning;
            try {
                isRunning = isApplicationRunning(applicationId);
            } catch (RuntimeException e) {
                // If we can't determine if the service is running (e.g., process detection failed),
                // assume it's running and try to stop it before restore
                logger.warn("Could not determine if service is running for application '{}': {}. Will attempt to stop it before restore.", 
                        applicationId, e.getMessage());
                isRunning = true; // Assume running to ensure stop is attempted
            }
            
            // Stop application if running
            if (isRunning) {
                logger.info("Stopping application before restore: {}", applicationId);
                // Unlike updateExecutable, this stop ignores the restart setting and its own
                // result; the restore proceeds even if the stop failed.
                stopApplication(applicationId);
                try {
                    // Fixed 2 second wait; an interrupt ends the wait early, restores the flag and
                    // the restore still goes ahead.
                    Thread.sleep(2000); // Wait for service to stop
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Restore backup
            boolean success = restoreApplicationBackup(applicationId, backupId);

            // Start the application again if it was stopped for the restore, whether or not the
            // restore succeeded; after a successful restore also if service restart is enabled
            if ((isRunning || (success && multiAppConfig.isEnableServiceRestart()))
                    && config.getStartServiceCommand() != null && !config.getStartServiceCommand().isEmpty()) {
                // Examples: running before and restore failed, started again; not running, restore
                // succeeded, restart enabled, started; not running and restore failed, left
                // stopped.
                logger.info("Starting application after restore: {}", applicationId);
                // The start result is not checked; the returned value reflects the restore alone.
                startApplication(applicationId);
            }

            if (success) {
                String user = auditLogService.getCurrentUser();
                String details = String.format("Restored backup for application: %s (backup: %s)", applicationId, backupId);
                auditLogService.writeAuditLog(user, details, backupId);

                logger.info("Successfully restored backup {} for application: {}", backupId, applicationId);
            }

            return success;

        } catch (Exception e) {
            logger.error("Failed to restore backup for application: {}", applicationId, e);
            return false;
        }
    }

    @Override
    public List<BackupInfo> getAvailableBackups(String applicationId) {
        return backupManagementService.getAvailableBackups(applicationId);
    }

    /**
     * Centralized helper method to clear service status cache.
     * This ensures consistent cache clearing across all service operations.
     */
    private void clearServiceStatusCache(String applicationId) {
        // Called after each successful start or stop and after every configured restart, so the
        // next isApplicationRunning call does not reuse an old status.
        serviceManager.clearStatusCache(applicationId);
    }

    /**
     * Returns false both when no stop command is configured and when the command fails; only
     * success triggers the suppression hook, the audit entry and the cache clear.
     */
    @Override
    public boolean stopApplication(String applicationId) {
        ApplicationConfig config = getApplication(applicationId);
        if (config.getStopServiceCommand() != null && !config.getStopServiceCommand().isEmpty()) {
            boolean success = serviceManager.stopService(config.getStopServiceCommand());
            if (success) {
                if (MYSQL_APPLICATION_ID.equals(applicationId)) {
                    // Marks the stop as intentional for the matched id; startApplication and the
                    // restart path clear the mark again after a successful start.
                    mysqlAutoRecoverySuppression.beginAfterIntentionalStop();
                }

                // Log the operation
                String user = auditLogService.getCurrentUser();
                String details = String.format("Stopped application: %s", applicationId);
                auditLogService.writeAuditLog(user, details, null);

                // Clear the service status cache to ensure fresh status on next check
                clearServiceStatusCache(applicationId);
                logger.info("Successfully stopped application: {}", applicationId);
            }
            return success;
        }
        logger.warn("No stop command configured for application: {}", applicationId);
        return false;
    }

    /**
     * Mirror of stopApplication: success clears the suppression for the matched id, writes an
     * audit entry and clears the status cache.
     */
    @Override
    public boolean startApplication(String applicationId) {
        ApplicationConfig config = getApplication(applicationId);
        if (config.getStartServiceCommand() != null && !config.getStartServiceCommand().isEmpty()) {
            boolean success = serviceManager.startService(config.getStartServiceCommand());
            if (success) {
                if (MYSQL_APPLICATION_ID.equals(applicationId)) {
                    mysqlAutoRecoverySuppression.clear();
                }

                // Log the operation
                String user = auditLogService.getCurrentUser();
                String details = String.format("Started application: %s", applicationId);
                auditLogService.writeAuditLog(user, details, null);

                // Clear the service status cache to ensure fresh status on next check
                clearServiceStatusCache(applicationId);
                logger.info("Successfully started application: {}", applicationId);
            }
            return success;
        }
        logger.warn("No start command configured for application: {}", applicationId);
        return false;
    }

    /**
     * Needs both commands, else returns false. No audit entry is written for restarts, unlike
     * separate stop and start calls.
     */
    @Override
    public boolean restartApplication(String applicationId) {
        ApplicationConfig config = getApplication(applicationId);
        if (config.getStopServiceCommand() != null && !config.getStopServiceCommand().isEmpty()
                && config.getStartServiceCommand() != null && !config.getStartServiceCommand().isEmpty()) {
            // For this id the stop and start run separately so the suppression can begin after the
            // stop and clear after the start; the result is the start's alone, so a failed stop
            // followed by a successful start returns true.
            if (MYSQL_APPLICATION_ID.equals(applicationId)) {
                boolean stopped = serviceManager.stopService(config.getStopServiceCommand());
                if (stopped) {
                    mysqlAutoRecoverySuppression.beginAfterIntentionalStop();
                }
                boolean started = serviceManager.startService(config.getStartServiceCommand());
                if (started) {
                    mysqlAutoRecoverySuppression.clear();
                }
                // Cleared whether or not either step succeeded.
                clearServiceStatusCache(applicationId);
                return started;
            }
            // Other applications use ServiceManager's combined restart with both commands.
            boolean restarted = serviceManager.restartService(config.getStopServiceCommand(), config.getStartServiceCommand());
            // Clear the service status cache to ensure fresh status on next check
            clearServiceStatusCache(applicationId);
            return restarted;
        }
        logger.warn("Stop or start command not configured for application: {}", applicationId);
        return false;
    }

    /**
     * Delegates with the entry's service names and its id; an unknown id throws from
     * getApplication before any check runs.
     */
    @Override
    public boolean isApplicationRunning(String applicationId) {
        ApplicationConfig config = getApplication(applicationId);
        return serviceManager.isAnyServiceRunning(config.getServiceNames(), applicationId);
    }

    /**
     * Rewrites config/application.properties relative to the working directory: properties outside
     * the applications section are kept, that section is rebuilt from the map, and the map is then
     * reloaded from the written file. Any failure is rethrown as RuntimeException.
     */
    @Override
    public void saveApplicationConfigurations() {
        try {
            // Create config directory if it doesn't exist
            File configDirFile = new File("config");
            if (!configDirFile.exists()) {
                // The mkdirs result is ignored; a failure surfaces when the file is saved.
                configDirFile.mkdirs();
            }

            File applicationsConfigFile = new File("config", "application.properties");

            // Create a new PropertiesConfiguration and copy existing properties
            PropertiesConfiguration config = new PropertiesConfiguration();
            // FileHandler binds load and save to this configuration object, so the same handler
            // reads the old file and writes the new one.
            FileHandler handler = new FileHandler(config);

            // Load existing configuration if it exists
            if (applicationsConfigFile.exists()) {
                try {
                    // Loaded first so unrelated properties survive the rewrite; after a failed
                    // load the file is overwritten with only the keys this method sets.
                    handler.load(applicationsConfigFile);
                    logger.info("Loaded existing configuration file to preserve properties");
                } catch (Exception e) {
                    logger.warn("Failed to load existing configuration file, creating new one: {}", e.getMessage());
                }
            }

            // Clear only the applications section
            Iterator<String> keys = config.getKeys("ssm.app-manager.applications");
            // Keys are collected first and cleared afterwards, so the iterator is not used while
            // the configuration changes. Everything under ssm.app-manager.applications goes, so
            // entries removed from the map disappear from the file.
            List<String> keysToRemove = new ArrayList<>();
            while (keys.hasNext()) {
                keysToRemove.add(keys.next());
            }
            for (String key : keysToRemove) {
                config.clearProperty(key);
            }

            // Preserve/set global backup directory (centralized backup location)
            String backupDir = multiAppConfig.getGlobalBackupDirectory();
            if (backupDir != null && !backupDir.trim().isEmpty()) {
                // Written only when set and non-blank; otherwise any value already loaded from the
                // file stays.
                config.setProperty("ssm.app-manager.global-backup-directory", backupDir);
            }

            // Ensure multi-application configuration properties are preserved
            config.setProperty("ssm.app-manager.enable-service-restart", multiAppConfig.isEnableServiceRestart());
            // These two settings are always written from memory, replacing the file's values.
            config.setProperty("ssm.app-manager.backup-retention-count", multiAppConfig.getBackupRetentionCount());

            // Add/update multi-application configuration properties
            for (Map.Entry<String, ApplicationConfig> entry : multiAppConfig.getApplications().entrySet()) {
                String appId = entry.getKey();
                ApplicationConfig appConfig = entry.getValue();
                // Reference comparison: the entry is skipped only while the map still holds the
                // exact object recorded as unsaved. If updateApplication puts a new object under
                // the same id, the new one is saved.
                if (unsavedApplications.get(appId) == appConfig) {
                    continue;
                }
                // Example: id app1 gives keys such as
                // ssm.app-manager.applications.app1.target-application-path.
                String prefix = "ssm.app-manager.applications." + appId;

                config.setProperty(prefix + ".application-id", appConfig.getApplicationId());
                config.setProperty(prefix + ".application-name", appConfig.getApplicationName());
                config.setProperty(prefix + ".target-application-path", appConfig.getTargetApplicationPath());
                config.setProperty(prefix + ".executable-name", appConfig.getExecutableName());
                config.setProperty(prefix + ".config-file-name", appConfig.getConfigFileName());
                config.setProperty(prefix + ".stop-service-command", appConfig.getStopServiceCommand());
                config.setProperty(prefix + ".start-service-command", appConfig.getStartServiceCommand());
                config.setProperty(prefix + ".backup-directory", appConfig.getBackupDirectory());
                config.setProperty(prefix + ".enabled", appConfig.isEnabled());
                config.setProperty(prefix + ".description", appConfig.getDescription());

                // Handle service names list
                if (appConfig.getServiceNames() != null && !appConfig.getServiceNames().isEmpty()) {
                    // Joined with plain commas, which the reload splits on; an empty or null list
                    // writes no key at all.
                    config.setProperty(prefix + ".service-names", String.join(",", appConfig.getServiceNames()));
                }

            }

            // Save the configuration
            handler.save(applicationsConfigFile);
            logger.info("Application configurations saved successfully to: {}", applicationsConfigFile.getAbsolutePath());

            // Reload configurations; entries registered without saving stay in memory
            Map<String, ApplicationConfig> unsaved = new HashMap<>(multiAppConfig.getApplications());
            // Keeps only entries whose map value is the same object as in unsavedApplications; the
            // copy is taken before the reload because the reload clears the map.
            unsaved.entrySet().removeIf(e -> unsavedApplications.get(e.getKey()) != e.getValue());
            reloadApplicationConfigurations();
            // Puts the in-memory-only entries back, over anything the file loaded under the same
            // id.
            multiAppConfig.getApplications().putAll(unsaved);

        } catch (Exception e) {
            logger.error("Failed to save application configurations", e);
            // Callers such as addApplication see this as the failure of their own operation; the
            // in-memory change they made is not undone here.
            throw new RuntimeException("Failed to save application configurations", e);
        }
    }

    /**
     * Replaces the map's contents with the entries defined in config/application.properties and
     * refreshes the three global settings when present. A missing file leaves the map and settings
     * untouched; a load or parse failure is rethrown as RuntimeException.
     */
    @Override
    public void reloadApplicationConfigurations() {
        try {
            File applicationsConfigFile = new File("config", "application.properties");
            logger.info("Attempting to load applications from: {}", applicationsConfigFile.getAbsolutePath());

            if (!applicationsConfigFile.exists()) {
                logger.warn("Applications configuration file not found: {}", applicationsConfigFile.getAbsolutePath());
                return;
            }

            logger.info("Applications configuration file found, size: {} bytes", applicationsConfigFile.length());

            // Load the configuration file directly
            PropertiesConfiguration config = new PropertiesConfiguration();
            FileHandler handler = new FileHandler(config);
            // Loaded before the map is cleared, so an unreadable file leaves the current entries
            // in place.
            handler.load(applicationsConfigFile);

            // Clear existing applications
            multiAppConfig.getApplications().clear();

            // Load and trim global backup directory (centralized backup location)
            String globalBackupDir = config.getString("ssm.app-manager.global-backup-directory", null);
            // A missing or blank value keeps the current global backup directory rather than
            // resetting it.
            if (globalBackupDir != null && !globalBackupDir.trim().isEmpty()) {
                multiAppConfig.setGlobalBackupDirectory(globalBackupDir.trim());
            }

            // Load enable-service-restart and backup-retention-count
            String enableRestart = config.getString("ssm.app-manager.enable-service-restart", null);
            if (enableRestart != null) {
                // parseBoolean gives false for anything but "true" in any letter case, so any
                // other text disables service restart.
                multiAppConfig.setEnableServiceRestart(Boolean.parseBoolean(enableRestart.trim()));
            }
            String retention = config.getString("ssm.app-manager.backup-retention-count", null);
            if (retention != null) {
                // A non-numeric value throws NumberFormatException after the map was already
                // cleared, leaving it empty; the exception is wrapped below.
                multiAppConfig.setBackupRetentionCount(Integer.parseInt(retention.trim()));
            }

            // Extract applications configuration
            Iterator<String> keys = config.getKeys("ssm.app-manager.applications");
            Map<String, ApplicationConfig> applications = new HashMap<>();

            // Keys with fewer than four dot-separated segments are ignored by the length check
            // below.
            while (keys.hasNext()) {
                String key = keys.next();
                // Example: ssm.app-manager.applications.app1.executable-name splits into ssm,
                // app-manager, applications, app1 and executable-name, giving id app1 and property
                // executable-name.
                String[] parts = key.split("\\.");
                if (parts.length >= 4) {
                    String appId = parts[3];
                    // An entry is created on the first key seen for its id, so one application may
                    // be spread over any number of keys in any order.
                    ApplicationConfig appConfig = applications.get(appId);
                    if (appConfig == null) {
                        appConfig = new ApplicationConfig();
                        appConfig.setApplicationId(appId);
                        applications.put(appId, appConfig);
                    }

                    // A key naming only the id yields an empty property, which matches no case;
                    // the entry still exists with just its id.
                    String property = parts.length > 4 ? parts[4] : "";
                    String value = config.getString(key, "");

                    // Unknown properties fall through silently; application-id has no case because
                    // the id comes from the key itself.
                    switch (property) {
                        case "application-name":
                            appConfig.setApplicationName(value);
                            break;
                        case "target-application-path":
                            appConfig.setTargetApplicationPath(value);
                            break;
                        case "executable-name":
                            appConfig.setExecutableName(value);
                            break;
                        case "config-file-name":
                            appConfig.setConfigFileName(value);
                            break;
                        case "stop-service-command":
                            appConfig.setStopServiceCommand(value);
                            break;
                        case "start-service-command":
                            appConfig.setStartServiceCommand(value);
                            break;
                        case "backup-directory":
                            appConfig.setBackupDirectory(value);
                            break;
                        case "enabled":
                            // Any value other than "true", ignoring case, disables the entry.
                            appConfig.setEnabled(Boolean.parseBoolean(value));
                            break;
                        case "description":
                            appConfig.setDescription(value);
                            break;
                        case "service-names":
                            if (!value.isEmpty()) {
                                // Split on commas without trimming: "a, b" yields "a" and " b".
                                // Arrays.asList gives a fixed-size list.
                                appConfig.setServiceNames(Arrays.asList(value.split(",")));
                            }
                            break;
                    }
                }
            }

            // Set the loaded applications
            multiAppConfig.getApplications().putAll(applications);
            logger.info("Successfully loaded {} applications from configuration file", applications.size());

            // Log loaded applications for debugging
            for (Map.Entry<String, ApplicationConfig> entry : applications.entrySet()) {
                ApplicationConfig appConfig = entry.getValue();
                logger.info("Loaded application: {} - {} (path: {}, backup: {})",
                        appConfig.getApplicationId(),
                        appConfig.getApplicationName(),
                        appConfig.getTargetApplicationPath(),
                        appConfig.getBackupDirectory());
            }

        } catch (Exception e) {
            logger.error("Failed to reload application configurations", e);
            throw new RuntimeException("Failed to reload application configurations", e);
        }
    }


    // ====================================================================================
    // PRIVATE HELPER METHODS
    // ====================================================================================

    /**
     * Resolves a relative path against the application directory and ensures it stays inside it.
     */
    private Path resolveWithinApplication(String baseDir, String relativePath) throws IOException {
        // Both paths are made absolute and normalized the same way, so .. segments in relativePath
        // are collapsed before the containment check.
        Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
        Path resolved = Paths.get(baseDir, relativePath).toAbsolutePath().normalize();
        // Example: base /opt/app with ../etc/x resolves to /opt/etc/x and is rejected;
        // sub/../conf.ini resolves to /opt/app/conf.ini and passes.
        if (!resolved.startsWith(basePath)) {
            throw new IOException("Path is outside of the application directory: " + relativePath);
        }
        return resolved;
    }

    /**
     * Checks if a file is a zip file by extension or by its leading magic bytes.
     */
    private boolean isZipFile(MultipartFile file) {
        // Either test suffices: a name ending in .zip in any letter case is accepted without
        // reading the content.
        String originalFilename = file.getOriginalFilename();
        if (originalFilename != null && originalFilename.toLowerCase().endsWith(".zip")) {
            return true;
        }
        try (InputStream is = file.getInputStream()) {
            byte[] magicBytes = new byte[4];
            // The first four bytes of a single read are compared against the zip signature; fewer
            // than four bytes returned counts as not a zip, as does a read error.
            if (is.read(magicBytes) == 4) {
                return magicBytes[0] == 0x50 && magicBytes[1] == 0x4B && magicBytes[2] == 0x03 && magicBytes[3] == 0x04;
            }
        } catch (IOException e) {
            logger.warn("Could not read magic bytes to detect zip for file: {}", originalFilename);
        }
        return false;
    }

    /**
     * Extracts a zip archive to the given target directory.
     * Directories named by directory entries that already exist are deleted before being recreated.
     */
    private void extractZip(InputStream zipInputStream, Path targetDir) throws IOException {
        // Normalized once for the containment check of every entry.
        Path normalizedTargetDir = targetDir.normalize();
        try (ZipInputStream zis = new ZipInputStream(zipInputStream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path resolvedPath = targetDir.resolve(entry.getName()).normalize();
                // Reject entries that would escape the target directory
                if (!resolvedPath.startsWith(normalizedTargetDir)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Files.walk lists the folder and everything below it; reverse order puts
                    // children before their parents so each folder is empty when deleted. The
                    // delete results are ignored.
                    if (Files.exists(resolvedPath)) {
                        try (Stream<Path> walk = Files.walk(resolvedPath)) {
                            walk.sorted(Comparator.reverseOrder())
                                    .forEach(p -> p.toFile().delete());
                        }
                    }
                    Files.createDirectories(resolvedPath);
                } else {
                    // Parents are created for file entries because an archive need not list
                    // directory entries before their files.
                    if (resolvedPath.getParent() != null && !Files.exists(resolvedPath.getParent())) {
                        Files.createDirectories(resolvedPath.getParent());
                    }
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // the entry's end.
                    Files.copy(zis, resolvedPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

     /**
      * Full application backup through the backup service; the returned id is what
      * restoreApplicationBackup and the audit entries refer to.
      */
     private String createApplicationBackup(String applicationId) {
         return backupManagementService.createBackup(applicationId);
     }
 
     /**
      * Config-file-only backup, used by updateConfig and mergeConfigByName.
      */
     private String createConfigFileBackup(String applicationId) {
         return backupManagementService.createConfigFileBackup(applicationId);
     }
 
     /**
      * Restores the whole backup; used by batch rollback and restoreBackup, while updateExecutable
      * uses restoreExecutableFromBackup instead.
      */
     private boolean restoreApplicationBackup(String applicationId, String backupId) {
         return backupManagementService.restoreBackup(applicationId, backupId);
     }

     /**
      * Restores only the specific executable file from the backup, not all files.
      * 
      * @param applicationId The application ID
      * @param backupId The backup ID to restore from
      * @param executableName The name of the executable file to restore
      * @throws IOException If file operations fail
      */
     private void restoreExecutableFromBackup(String applicationId, String backupId, String executableName) 
             throws IOException {
         ApplicationConfig config = getApplication(applicationId);
         if (config == null) {
             throw new IllegalArgumentException("Application not found: " + applicationId);
         }
         
         // Each missing setting throws IllegalArgumentException, which updateExecutable reports as
         // a failed rollback.
         if (config.getBackupDirectory() == null || config.getBackupDirectory().isEmpty()) {
             throw new IllegalArgumentException("Backup directory not configured for application: " + applicationId);
         }
         
         if (config.getTargetApplicationPath() == null || config.getTargetApplicationPath().isEmpty()) {
             throw new IllegalArgumentException("Target application path not configured for application: " + applicationId);
         }
         
         // Reads each backup as a folder named by its id under the application's backup directory,
         // holding the executable at its top level.
         Path backupPath = Paths.get(config.getBackupDirectory(), backupId);
         if (!Files.exists(backupPath)) {
             throw new IOException("Backup path does not exist: " + backupPath);
         }
         
         Path sourceExecutable = backupPath.resolve(executableName);
         if (!Files.exists(sourceExecutable)) {
             throw new IOException("Executable not found in backup: " + sourceExecutable);
         }
         
         Path targetAppPath = Paths.get(config.getTargetApplicationPath());
         // Only the executable named in the config is copied back; every other file written since
         // the backup stays as it is.
         Path targetExecutable = targetAppPath.resolve(executableName);
         
         // Ensure target directory exists
         if (!Files.exists(targetAppPath)) {
             Files.createDirectories(targetAppPath);
         }
         
         // Copy executable from backup to target
         Files.copy(sourceExecutable, targetExecutable, StandardCopyOption.REPLACE_EXISTING);
         
         logger.info("Restored executable '{}' from backup '{}' for application: {}", 
                 executableName, backupId, applicationId);
         
         // Audited with the backup id, like the other restores.
         String user = auditLogService.getCurrentUser();
         String details = String.format("Restored executable '%s' from backup '%s' for application: %s", 
                 executableName, backupId, applicationId);
         auditLogService.writeAuditLog(user, details, backupId);
     }
}
