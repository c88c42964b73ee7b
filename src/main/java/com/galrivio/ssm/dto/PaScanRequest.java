package com.galrivio.ssm.dto;

/**
 * Request to scan an installation folder for service definitions.
 */
public class PaScanRequest {
    /** Path to the installation root. */
    private String installationPath;

    /**
     * Stored as given and null until set. This class does no validation.
     */
    public String getInstallationPath() {
        return installationPath;
    }

    public void setInstallationPath(String installationPath) {
        this.installationPath = installationPath;
    }
}
