/*
 * Holds what was read from a media-server update package ZIP: name and version, the restart flag,
 * the names of the configuration and additional-file folders, the lists of config and additional
 * files, and the result of checking the signature. A reader fills it through setters and later
 * code reads it through getters. Nested entries pair each additional file with its install path.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * Contents of a media-server update package, as parsed from its ZIP
 */
public class MsUpdatePackageInfo {
    private String packageName;
    private String packageVersion;
    /**
     * false unless set, so a package that says nothing about restarting asks for no restart.
     */
    private boolean restartAfterUpdate;
    private String configurationFolder;
    /**
     * Only a folder name is stored; nothing here links it to the entries in additionalFiles.
     */
    private String additionalFilesFolder;
    /**
     * Null until set; an empty list and null are different states for the caller.
     */
    private List<String> configFiles;
    private List<AdditionalFileEntry> additionalFiles;
    /**
     * Two separate flags, both false by default: signaturePresent tells whether a signature was
     * found and signatureValid whether it checked out. Before either is set, a package reads as
     * unsigned and not valid.
     */
    private boolean signaturePresent;
    private boolean signatureValid;
    /**
     * Free text explaining the signature result; it isn't derived from the two flags.
     */
    private String signatureMessage;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public boolean isRestartAfterUpdate() {
        return restartAfterUpdate;
    }

    public void setRestartAfterUpdate(boolean restartAfterUpdate) {
        this.restartAfterUpdate = restartAfterUpdate;
    }

    public String getConfigurationFolder() {
        return configurationFolder;
    }

    public void setConfigurationFolder(String configurationFolder) {
        this.configurationFolder = configurationFolder;
    }

    public String getAdditionalFilesFolder() {
        return additionalFilesFolder;
    }

    public void setAdditionalFilesFolder(String additionalFilesFolder) {
        this.additionalFilesFolder = additionalFilesFolder;
    }

    public List<String> getConfigFiles() {
        return configFiles;
    }

    public void setConfigFiles(List<String> configFiles) {
        this.configFiles = configFiles;
    }

    public List<AdditionalFileEntry> getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(List<AdditionalFileEntry> additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

    public boolean isSignaturePresent() {
        return signaturePresent;
    }

    public void setSignaturePresent(boolean signaturePresent) {
        this.signaturePresent = signaturePresent;
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }

    public void setSignatureValid(boolean signatureValid) {
        this.signatureValid = signatureValid;
    }

    public String getSignatureMessage() {
        return signatureMessage;
    }

    public void setSignatureMessage(String signatureMessage) {
        this.signatureMessage = signatureMessage;
    }

    /**
     * An additional file of the package and the path it is installed to
     */
    public static class AdditionalFileEntry {
        /**
         * Both values are final, so an entry can't be changed after it is created.
         */
        private final String fileName;
        /**
         * The install path is stored exactly as given, with no normalization or checks.
         */
        private final String filePath;

        public AdditionalFileEntry(String fileName, String filePath) {
            this.fileName = fileName;
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
