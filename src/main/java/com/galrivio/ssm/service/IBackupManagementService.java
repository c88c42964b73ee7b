/*
 * Declares the backup operations that BackupManagementService implements: full or config-file-only
 * creation, restore by backup ID, and listing, each with or without an application ID.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.BackupInfo;

import java.util.List;

public interface IBackupManagementService {

    String createBackup();

    String createBackup(String applicationId);

    String createConfigFileBackup(String applicationId);

    boolean restoreBackup(String backupId);

    boolean restoreBackup(String applicationId, String backupId);

    List<BackupInfo> getAvailableBackups();

    List<BackupInfo> getAvailableBackups(String applicationId);
}
