package com.galrivio.ssm.service;

public interface IAuditLogService {
    /**
     * Callers here pass getCurrentUser() as user, their description as details, and the backup id
     * or other reference of the change, if any, as backupId.
     */
    void writeAuditLog(String user, String details, String backupId);
    String getCurrentUser();
    void setAuditLogFilePath(String path);
    String getAuditLogFilePath();
}
