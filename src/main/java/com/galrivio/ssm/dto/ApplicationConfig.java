/*
 * Holds the settings for one managed application: its identity, target path, executable and config
 * file names, start and stop commands, backup directory, enabled flag, service names and
 * description. All fields are plain mutable properties behind getters and setters.
 * copyWithNormalizedPaths builds an independent copy in which the path-like strings have passed
 * through PathStrings, and toString gives a short text form for logs.
 */
package com.galrivio.ssm.dto;

import com.galrivio.ssm.util.PathStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a managed application
 */
public class ApplicationConfig {
    private String applicationId;
    private String applicationName;
    private String targetApplicationPath;
    private String executableName;
    private String configFileName;
    private String stopServiceCommand;
    private String startServiceCommand;
    private String backupDirectory;
    private boolean enabled;
    /**
     * May be null. The getter returns this same list and the setter stores the given list as is,
     * so a caller that changes it changes this object.
     */
    private List<String> serviceNames;
    private String description;
    
    public ApplicationConfig() {
    }
    
    /**
     * This constructor sets enabled to true, while the no-arg constructor leaves it at the boolean
     * default of false. All fields other than the three given stay null here.
     */
    public ApplicationConfig(String applicationId, String applicationName, String targetApplicationPath) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.targetApplicationPath = targetApplicationPath;
        this.enabled = true;
    }
    
    // Getters and Setters
    public String getApplicationId() {
        return applicationId;
    }
    
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    
    public String getTargetApplicationPath() {
        return targetApplicationPath;
    }
    
    public void setTargetApplicationPath(String targetApplicationPath) {
        this.targetApplicationPath = targetApplicationPath;
    }
    
    public String getExecutableName() {
        return executableName;
    }
    
    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }
    
    public String getConfigFileName() {
        return configFileName;
    }
    
    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }
    
    public String getStopServiceCommand() {
        return stopServiceCommand;
    }
    
    public void setStopServiceCommand(String stopServiceCommand) {
        this.stopServiceCommand = stopServiceCommand;
    }
    
    public String getStartServiceCommand() {
        return startServiceCommand;
    }
    
    public void setStartServiceCommand(String startServiceCommand) {
        this.startServiceCommand = startServiceCommand;
    }
    
    public String getBackupDirectory() {
        return backupDirectory;
    }
    
    public void setBackupDirectory(String backupDirectory) {
        this.backupDirectory = backupDirectory;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public List<String> getServiceNames() {
        return serviceNames;
    }
    
    public void setServiceNames(List<String> serviceNames) {
        this.serviceNames = serviceNames;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copy with normalized path/backup strings and a detached {@link #serviceNames} list.
     */
    public ApplicationConfig copyWithNormalizedPaths() {
        // The copy is filled through setters on a fresh instance, so later changes to the copy's
        // fields do not touch this object.
        ApplicationConfig c = new ApplicationConfig();
        c.setApplicationId(applicationId);
        c.setApplicationName(applicationName);
        // Only the target path, executable name, config file name and backup directory go through
        // normalizeDisplayPath; every other field is copied as it stands.
        c.setTargetApplicationPath(PathStrings.normalizeDisplayPath(targetApplicationPath));
        c.setExecutableName(PathStrings.normalizeDisplayPath(executableName));
        c.setConfigFileName(PathStrings.normalizeDisplayPath(configFileName));
        // The start and stop commands are copied unchanged even though they may contain paths.
        c.setStopServiceCommand(stopServiceCommand);
        c.setStartServiceCommand(startServiceCommand);
        c.setBackupDirectory(PathStrings.normalizeDisplayPath(backupDirectory));
        c.setEnabled(enabled);
        // A null list stays null in the copy. Otherwise the copy gets its own ArrayList with the
        // same names, so adding or removing a name on either side does not affect the other.
        if (serviceNames != null) {
            c.setServiceNames(new ArrayList<>(serviceNames));
        }
        c.setDescription(description);
        return c;
    }

    @Override
    public String toString() {
        // Leaves out the start and stop commands, the backup directory and the service names, so
        // these never show up in a logged toString.
        return "ApplicationConfig{" +
                "applicationId='" + applicationId + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", targetApplicationPath='" + targetApplicationPath + '\'' +
                ", executableName='" + executableName + '\'' +
                ", configFileName='" + configFileName + '\'' +
                ", enabled=" + enabled +
                ", description='" + description + '\'' +
                '}';
    }
}
