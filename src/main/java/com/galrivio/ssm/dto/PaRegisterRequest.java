package com.galrivio.ssm.dto;

/**
 * Request to register services from an existing installation folder.
 */
public class PaRegisterRequest {
    /** Path to the installation root. */
    private String installationPath;

    /** If true, optional services are registered too when present. */
    private boolean registerOptionalIfPresent = true;

    /**
     * Optional override for the backup directory base.
     */
    private String backupDirectoryBase;

    /**
     * Stored as given. There is no null check or path normalization here.
     */
    public String getInstallationPath() {
        return installationPath;
    }

    public void setInstallationPath(String installationPath) {
        this.installationPath = installationPath;
    }

    /**
     * Defaults to true, so a request that never sets it registers optional services.
     */
    public boolean isRegisterOptionalIfPresent() {
        return registerOptionalIfPresent;
    }

    public void setRegisterOptionalIfPresent(boolean registerOptionalIfPresent) {
        this.registerOptionalIfPresent = registerOptionalIfPresent;
    }

    /**
     * Null unless set. No default base is chosen in this class.
     */
    public String getBackupDirectoryBase() {
        return backupDirectoryBase;
    }

    public void setBackupDirectoryBase(String backupDirectoryBase) {
        this.backupDirectoryBase = backupDirectoryBase;
    }
}
