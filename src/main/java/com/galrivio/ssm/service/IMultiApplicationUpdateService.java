package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.ApplicationUpdateRequest;
import com.galrivio.ssm.dto.BackupInfo;
import com.galrivio.ssm.dto.BatchUpdateResult;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface IMultiApplicationUpdateService {

    List<ApplicationConfig> getAllApplications();

    ApplicationConfig getApplication(String applicationId);

    ApplicationConfig addApplication(ApplicationConfig application);

    ApplicationConfig updateApplication(String applicationId, ApplicationConfig application);

    boolean removeApplication(String applicationId);

    String updateExecutable(String applicationId, MultipartFile file);

    String updateExecutable(String applicationId, MultipartFile file, boolean force);

    String updateConfig(String applicationId, MultipartFile file);

    /**
     * Updates an "other" file by the path that was originally registered (same filename + sub-path).
     *
     * @param applicationId the application ID
     * @param file the new file to upload
     * @param relativePath path relative to the application root (e.g. "bin/ini/lanes.ini", "logging.ini")
     * @return operation ID or message
     */
    String updateOtherFile(String applicationId, MultipartFile file, String relativePath);

    BatchUpdateResult performBatchUpdate(String applicationId, ApplicationUpdateRequest request);

    String mergeConfigByName(String applicationId, MultipartFile file);

    /**
     * These backup methods take the same arguments as the application-specific ones of
     * IBackupManagementService.
     */
    String createBackup(String applicationId);

    boolean restoreBackup(String applicationId, String backupId);

    List<BackupInfo> getAvailableBackups(String applicationId);

    boolean stopApplication(String applicationId);

    boolean startApplication(String applicationId);

    boolean restartApplication(String applicationId);

    boolean isApplicationRunning(String applicationId);

    /**
     * PaAutoRegistrationRunner calls this once after putting entries straight into
     * MultiApplicationConfig.getApplications(), and then logs them as saved to
     * application.properties.
     */
    void saveApplicationConfigurations();

    void reloadApplicationConfigurations();
}
