/*
 * Bundles the uploaded parts for updating one application: a new executable, a config file, extra
 * files with target paths, config files to merge, and directory files with their paths. The
 * application id is fixed when the object is built, and every other part is set afterwards and may
 * stay null. The class only stores values and checks nothing itself.
 */
package com.galrivio.ssm.dto;

import org.springframework.web.multipart.MultipartFile;

/**
 * Request for a batch update of one application
 */
public class ApplicationUpdateRequest {
    /**
     * Final and set only by the constructor, so every request is tied to one application for its
     * whole life.
     */
    private final String applicationId;
    /**
     * Each MultipartFile field is null until its setter is called, so readers must treat null as
     * "part not sent".
     */
    private MultipartFile executable;
    private MultipartFile config;
    /**
     * Setters keep the caller's array itself, so later changes to that array show through the
     * getter.
     */
    private MultipartFile[] additionalFiles;
    /**
     * Nothing here checks that this array matches additionalFiles in length or order.
     */
    private String[] additionalFilePaths;
    private MultipartFile[] mergeConfigFiles;
    private MultipartFile[] directoryFiles;
    /**
     * Like additionalFilePaths, nothing here ties this array's length to directoryFiles.
     */
    private String[] directoryPaths;
    /**
     * A primitive, so it is false unless set; no restart is requested by default.
     */
    private boolean restartAfterUpdate;

    public ApplicationUpdateRequest(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public MultipartFile getExecutable() {
        return executable;
    }

    public void setExecutable(MultipartFile executable) {
        this.executable = executable;
    }

    public MultipartFile getConfig() {
        return config;
    }

    public void setConfig(MultipartFile config) {
        this.config = config;
    }

    public MultipartFile[] getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(MultipartFile[] additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

    public String[] getAdditionalFilePaths() {
        return additionalFilePaths;
    }

    public void setAdditionalFilePaths(String[] additionalFilePaths) {
        this.additionalFilePaths = additionalFilePaths;
    }

    public MultipartFile[] getMergeConfigFiles() {
        return mergeConfigFiles;
    }

    public void setMergeConfigFiles(MultipartFile[] mergeConfigFiles) {
        this.mergeConfigFiles = mergeConfigFiles;
    }

    public MultipartFile[] getDirectoryFiles() {
        return directoryFiles;
    }

    public void setDirectoryFiles(MultipartFile[] directoryFiles) {
        this.directoryFiles = directoryFiles;
    }

    public String[] getDirectoryPaths() {
        return directoryPaths;
    }

    public void setDirectoryPaths(String[] directoryPaths) {
        this.directoryPaths = directoryPaths;
    }

    public boolean isRestartAfterUpdate() {
        return restartAfterUpdate;
    }

    public void setRestartAfterUpdate(boolean restartAfterUpdate) {
        this.restartAfterUpdate = restartAfterUpdate;
    }
}
