package com.galrivio.ssm.certmanager;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.service.IAuditLogService;
import com.galrivio.ssm.util.BackupUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Manages backup of certificate and associated metadata.
 * Backups are stored in the global backup directory.
 */
@Component
public class CertificateBackupManager {
    private static final Logger logger = LoggerFactory.getLogger(CertificateBackupManager.class);

    private final String certPropertiesPath;
    private final IAuditLogService auditLogService;
    private final CertificateConfig config;
    private final MultiApplicationConfig multiAppConfig;

    /**
     * Constructs a CertificateBackupManager with required dependencies.
     *
     * @param certPropertiesPath  Path to certificate properties file
     * @param auditLogService     Service for logging audit events
     * @param config              Certificate configuration
     * @param multiAppConfig      Multi-application configuration
     */
    public CertificateBackupManager(
            @Value("${ssm.cert-manager.certPropertiesLocation}") String certPropertiesPath,
            IAuditLogService auditLogService,
            CertificateConfig config,
            MultiApplicationConfig multiAppConfig) {
        this.certPropertiesPath = certPropertiesPath;
        this.auditLogService = auditLogService;
        this.config = config;
        this.multiAppConfig = multiAppConfig;
    }

    /**
     * Backs up the certificate and properties file to versioned backup files.
     *
     * @param alias       The certificate alias to back up
     * @param certLocation Path to the certificate file
     * @throws Exception If backup fails
     */
    public void backupCustomerPropsAndCert(String alias, String certLocation) throws Exception {
        // Both inputs are required. A null in either fails before the backup directory is created
        // or any file is touched.
        if (certLocation == null || alias == null) {
            logger.error("Certificate backup failed (certLocation: {}, alias: {})", certLocation, alias);
            throw new Exception("Certificate backup failed");
        }

        Path backupDir = BackupUtils.ensureBackupDirectory(
                multiAppConfig.getGlobalBackupDirectory(),
                BackupUtils.CERTIFICATES_BACKUP_SUBFOLDER);
        String timestamp = BackupUtils.timestamp();
        // Both backup files share this stem, so the .crt and .properties of one run pair up. For
        // example, alias "web" gives "web_<timestamp>.crt" and "web_<timestamp>.properties".
        String backupId = alias + "_" + timestamp;

        try {
            Path certPath = Paths.get(certLocation);
            Path certBackupPath = backupDir.resolve(backupId + ".crt");
            // A second backup with the same alias and timestamp overwrites the earlier file
            // instead of failing.
            Files.copy(certPath, certBackupPath, StandardCopyOption.REPLACE_EXISTING);

            // In the UI upload workflow cert.properties may not exist; the properties
            // backup is then skipped and the certificate backup alone is kept.
            Path propsPath = Paths.get(certPropertiesPath);
            Path propsBackupPath = backupDir.resolve(backupId + ".properties");
            if (Files.exists(propsPath)) {
                Files.copy(propsPath, propsBackupPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.info("cert.properties not found at {}; skipping properties backup (UI upload workflow)", propsPath);
            }

            // The audit entry is written only after the copies succeed. Retention runs afterwards,
            // so an IOException there is still reported as a failed backup although the files were
            // copied and audited.
            auditLogService.writeAuditLog("system", "Certificate backed up", backupId);
            logger.info("Backup successful: {}", backupId);

            int retentionCount = config.getBackupRetentionCount();
            // Retention is applied per extension with the same count. Because the properties copy
            // can be skipped, the two sets may keep different backup ids.
            BackupUtils.enforceFileRetention(backupDir, alias, ".crt", retentionCount);
            BackupUtils.enforceFileRetention(backupDir, alias, ".properties", retentionCount);

        } catch (IOException e) {
            logger.error("Failed to back up certificate or properties file", e);
            throw new Exception("Certificate backup failed", e);
        }
    }
}
