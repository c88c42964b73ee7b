/*
 * Recovers a MySQL Windows service that will not start by writing innodb_force_recovery into the
 * mysqld section of its my.ini, raising the level from 1 to 6 and trying a start after each write.
 * attemptRecovery drives the sequence. It backs the file up once, then for each level calls
 * addRecoveryParameter followed by a start through the shared ServiceManager. On the first
 * successful start it clears the parameter with removeRecoveryParameter, stops and starts the
 * service again, and then starts the other listed services. The ini file on disk is the only state
 * carried between steps, and each level's write replaces the previous value.
 */
package com.galrivio.ssm.mysql;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.config.ServiceManagerConfig;
import com.galrivio.ssm.util.BackupUtils;
import com.galrivio.ssm.util.ServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.INIConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * MySQL Recovery Service - handles the recovery process for MySQL
 * Adds innodb_force_recovery parameter step by step until MySQL starts
 */
@Service
public class MySQLRecoveryService {

    private static final Logger logger = LoggerFactory.getLogger(MySQLRecoveryService.class);
    /**
     * Prefix of each timestamped backup name, and also the prefix handed to the retention call in
     * backupConfig.
     */
    private static final String MYSQL_BACKUP_PREFIX = "my.ini.backup.";

    private final ServiceManager serviceManager;
    private final MultiApplicationConfig multiAppConfig;

    public MySQLRecoveryService(ServiceManagerConfig serviceManagerConfig, MultiApplicationConfig multiAppConfig) {
        // The ServiceManager is constructed here rather than injected, and all start and stop
        // calls in this class go through this one instance.
        this.serviceManager = new ServiceManager(true, serviceManagerConfig);
        this.multiAppConfig = multiAppConfig;
    }

    /**
     * Attempts to recover MySQL by adding innodb_force_recovery parameter step by step
     * @param mysqlServiceName MySQL service name
     * @param myIniPath Path to my.ini file
     * @param otherServices List of other services to start if recovery succeeds
     * @return true if recovery successful, false otherwise
     */
    public boolean attemptRecovery(String mysqlServiceName, String myIniPath, List<String> otherServices) {
        // Any exception that escapes the steps below is logged and turned into a false result
        // instead of reaching the caller.
        try {
            if (myIniPath == null || myIniPath.isBlank()) {
                logger.warn("Cannot attempt MySQL recovery: my.ini path is null or blank");
                return false;
            }

            logger.info("Attempting MySQL recovery process (service: {}, my.ini: {})", mysqlServiceName, myIniPath);
            Path configPath = Paths.get(myIniPath);

            if (!Files.exists(configPath)) {
                logger.warn("MySQL config file not found at {}", myIniPath);
                return false;
            }

            // Backup original my.ini
            backupConfig(configPath.toFile());

            // Try different recovery levels (1-6)
            for (int recoveryLevel = 1; recoveryLevel <= 6; recoveryLevel++) {
                // If writing a level fails, that level is skipped with no start attempt. For
                // example, if levels 1 and 2 fail to start and level 3 starts, the file holds 3
                // until the clear below.
                logger.info("Trying recovery level {}...", recoveryLevel);

                // Add recovery parameter using INIConfiguration
                if (addRecoveryParameter(configPath, recoveryLevel)) {
                    // Try starting MySQL
                    if (serviceManager.startService("sc start " + mysqlServiceName)) {
                        // The parameter is cleared before the stop/start cycle so that the second
                        // start runs without forced recovery. If that start fails, false is
                        // returned with the parameter already removed.
                        logger.info("MySQL started successfully with recovery level {}", recoveryLevel);

                        // Remove recovery parameter and restart MySQL cleanly
                        removeRecoveryParameter(configPath);
                        serviceManager.stopService("sc stop " + mysqlServiceName);

                        if (serviceManager.startService("sc start " + mysqlServiceName)) {
                            logger.info("MySQL restarted successfully without recovery parameter");

                            // Start other services
                            for (String service : safeList(otherServices)) {
                                // The results of these starts are ignored, so true is returned
                                // once MySQL restarts even if some of them fail. A null list runs
                                // zero iterations through safeList.
                                serviceManager.startService("sc start " + service);
                            }

                            return true;
                        } else {
                            logger.warn("MySQL failed to restart without recovery parameter");
                            return false;
                        }
                    } else {
                        // The service is stopped here so that the next level's start begins from a
                        // stopped service.
                        logger.warn("Recovery level {} failed to start MySQL", recoveryLevel);
                        // Stop MySQL before trying next level
                        serviceManager.stopService("sc stop " + mysqlServiceName);
                    }
                }
            }

            // If all recovery levels failed, remove the recovery parameter again
            removeRecoveryParameter(configPath);
            // Reached only when no level led to a successful first start. my.ini has just been
            // cleared of the parameter, and the pre-recovery copy remains in the backup directory.
            return false;

        } catch (Exception e) {
            logger.error("MySQL recovery attempt failed: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Copies the config into the MySQL backup subfolder under a timestamped name, then applies the
     * configured retention count. Failures are only logged, so recovery continues even without a
     * backup. Files.copy with no options throws if the target name already exists, and that case
     * also ends in the catch.
     */
    private void backupConfig(File configFile) {
        try {
            Path src = configFile.toPath();
            Path backupDir = BackupUtils.ensureBackupDirectory(multiAppConfig.getGlobalBackupDirectory(), BackupUtils.MYSQL_BACKUP_SUBFOLDER);
            String timestamp = BackupUtils.timestamp();
            Path backup = backupDir.resolve(MYSQL_BACKUP_PREFIX + timestamp);
            Files.copy(src, backup);
            logger.info("Backed up MySQL configuration to {}", backup.toAbsolutePath());
            
            // Enforce backup retention
            int retentionCount = multiAppConfig.getBackupRetentionCount();
            BackupUtils.enforceFileRetention(backupDir, MYSQL_BACKUP_PREFIX, null, retentionCount);
        } catch (Exception e) {
            logger.warn("Failed to backup MySQL configuration: {}", e.getMessage());
        }
    }

    /**
     * Loads, sets and saves the whole ini on every call. It returns false on any exception so the
     * caller skips that level.
     */
    private boolean addRecoveryParameter(Path configPath, int level) {
        try {
            INIConfiguration cfg = MySQLIniUtil.loadIni(configPath);
            cfg.setProperty("mysqld.innodb_force_recovery", String.valueOf(level));
            MySQLIniUtil.saveIni(cfg, configPath);
            return true;
        } catch (Exception e) {
            logger.error("Failed to add recovery parameter: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Errors are only logged, so callers cannot tell whether the parameter was actually removed.
     */
    private void removeRecoveryParameter(Path configPath) {
        try {
            INIConfiguration cfg = MySQLIniUtil.loadIni(configPath);
            cfg.clearProperty("mysqld.innodb_force_recovery");
            MySQLIniUtil.saveIni(cfg, configPath);
        } catch (Exception e) {
            logger.warn("Failed to remove recovery parameter: {}", e.getMessage());
        }
    }

    /**
     * Returns the given list unchanged when it is non-null, and otherwise a new empty list.
     */
    private List<String> safeList(List<String> list) {
        return list == null ? new ArrayList<>() : list;
    }
}
