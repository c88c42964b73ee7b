/*
 * Writes one-line audit entries to a dedicated logger named AUDIT_LOGGER and keeps an audit log
 * path taken from ssm.audit.log.path, defaulting to logs/audit.log. Changing the path updates the
 * field and also rewrites that property in the application properties file.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.util.Constants;

import java.io.File;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AuditLogService implements IAuditLogService {

    private static final Logger logger = LoggerFactory.getLogger(AuditLogService.class);

    /** Dedicated logger for audit entries. */
    private static final Logger auditLogger = LoggerFactory.getLogger("AUDIT_LOGGER");

    private String auditLogFilePath;

    /**
     * The logged absolute path is resolved against the process working directory when the path is
     * relative.
     */
    public AuditLogService(@Value("${ssm.audit.log.path:logs/audit.log}") String auditLogFilePath) {
        this.auditLogFilePath = auditLogFilePath;
        logger.info("Audit log absolute path: {}", new File(auditLogFilePath).getAbsolutePath());
    }

    @Override
    public void writeAuditLog(String user, String details, String backupId) {
        // Delegate to the dedicated AUDIT_LOGGER.
        String entry = String.format("user=%s | %s | backupId=%s",
                user != null ? user : "unknown",
                details,
                backupId != null ? backupId : "none");
        // Example: a null user, details "restore" and backupId "b1" give "user=unknown | restore |
        // backupId=b1"; null details print as "null".
        auditLogger.info(entry);
    }

    @Override
    public void setAuditLogFilePath(String path) {
        // The field is set before persisting, so if loading or saving fails the new path still
        // applies in memory but not in the file.
        this.auditLogFilePath = path;
        // Persist to application.properties
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            FileHandler handler = new FileHandler(config);
            // Loading the existing file first means saving rewrites it with its other properties
            // kept, changing only ssm.audit.log.path.
            handler.load(Constants.APPLICATION_PROPERTIES_FILE);
            config.setProperty("ssm.audit.log.path", path);
            handler.save(Constants.APPLICATION_PROPERTIES_FILE);
            logger.info("Audit log absolute path changed: {}", new File(auditLogFilePath).getAbsolutePath());
        } catch (ConfigurationException e) {
            logger.error("Failed to persist audit log path to application.properties: {}", e.getMessage());
        }
    }

    @Override
    public String getAuditLogFilePath() {
        return auditLogFilePath;
    }

    @Override
    public String getCurrentUser() {
        // No user context available; always null
        return null;
    }
}
