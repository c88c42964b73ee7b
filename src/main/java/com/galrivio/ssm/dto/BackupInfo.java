package com.galrivio.ssm.dto;

/**
 * A backup of an application: its id, folder and creation time.
 */
public class BackupInfo {
    private final String backupId;
    private final String path;
    private final String createdAt;

    public BackupInfo(String backupId, String path, String createdAt) {
        this.backupId = backupId;
        this.path = path;
        this.createdAt = createdAt;
    }

    public String getBackupId() {
        return backupId;
    }

    public String getPath() {
        return path;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
