package com.galrivio.ssm.dto;

/**
 * Data Transfer Object for configuration updates
 * 
 * This class holds the target application path and backup directory
 * to be applied to the configuration.
 */
public class UpdateConfigRequest {
    
    /**
     * Target application root path for file updates
     */
    private String targetApplicationPath;
    
    /**
     * Backup directory path for storing old files during updates
     */
    private String backupDirectory;
    
    /**
     * Default constructor
     */
    public UpdateConfigRequest() {
    }
    
    /**
     * Constructor with all fields
     * 
     * @param targetApplicationPath The target application root path
     * @param backupDirectory The backup directory path
     */
    public UpdateConfigRequest(String targetApplicationPath, String backupDirectory) {
        // Neither argument is checked. Null or blank paths are stored as given and are left for
        // the code applying the request to handle.
        this.targetApplicationPath = targetApplicationPath;
        this.backupDirectory = backupDirectory;
    }
    
    // Getters and Setters
    
    public String getTargetApplicationPath() {
        return targetApplicationPath;
    }
    
    public void setTargetApplicationPath(String targetApplicationPath) {
        this.targetApplicationPath = targetApplicationPath;
    }
    
    public String getBackupDirectory() {
        return backupDirectory;
    }
    
    public void setBackupDirectory(String backupDirectory) {
        this.backupDirectory = backupDirectory;
    }
}
