package com.galrivio.ssm.service;

public interface IAuditLogService {
    /**
     * Callers here pass getCurrentUser() as user and their description as action.
     */
    void writeAuditLog(String user, String action, String details);
    String getCurrentUser();
    void setAuditLogFilePath(String path);
    String getAuditLogFilePath();
}
