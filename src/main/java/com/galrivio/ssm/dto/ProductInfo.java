/*
 * Holds product details read from a PA installation's installation.conf: the installation root,
 * name, version, build date, build id and datastore path. Each value is plain text, set through
 * setters and unchecked.
 */
package com.galrivio.ssm.dto;

/**
 * Product information read from a PA install's installation.conf
 */
public class ProductInfo {
    /**
     * The paths are stored as text exactly as read, with no normalization or existence check.
     */
    private String installationRoot;
    private String name;
    private String version;
    private String buildDate;
    private String buildId;
    private String datastorePath;

    public String getInstallationRoot() {
        return installationRoot;
    }

    public void setInstallationRoot(String installationRoot) {
        this.installationRoot = installationRoot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public String getDatastorePath() {
        return datastorePath;
    }

    public void setDatastorePath(String datastorePath) {
        this.datastorePath = datastorePath;
    }
}
