/*
 * Carries the inputs for deploying an application as a Windows service: the first group of fields
 * says where the application lives, which executable and config file it uses, how its service is
 * stopped and started, and where backups go, while the second group describes the service to be
 * created. Only the first group is passed on by toApplicationConfig, so code that needs the
 * service-creation fields must read them from this request.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * DTO for deploying an application with Windows service integration.
 */
public class ApplicationDeployRequest {
    
    // Basic application information
    private String applicationId;
    private String applicationName;
    private String targetApplicationPath;
    private String executableName;
    private String configFileName;
    private String stopServiceCommand;
    private String startServiceCommand;
    private String backupDirectory;
    /**
     * Starts as true, so a request that never calls setEnabled converts to an enabled config.
     */
    private boolean enabled = true;
    /**
     * Holds whatever list the setter was given; it stays null when none was set.
     */
    private List<String> serviceNames;
    private String description;
    
    // Windows service creation information
    private String serviceExecutablePath;
    private String serviceDisplayName;
    private String serviceDescription;
    /**
     * Defaults to true when the request leaves it unset.
     */
    private boolean autoRestart = true;
    /**
     * Preset to LocalSystem, but setServiceAccount with null replaces it, so the default holds
     * only when the setter is never called.
     */
    private String serviceAccount = "LocalSystem";
    /**
     * Kept as a plain String and left out of both toString and toApplicationConfig.
     */
    private String servicePassword;
    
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
        // Stores the caller's list itself rather than a copy, so later changes the caller makes to
        // that list show through getServiceNames.
        this.serviceNames = serviceNames;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getServiceExecutablePath() {
        return serviceExecutablePath;
    }
    
    public void setServiceExecutablePath(String serviceExecutablePath) {
        this.serviceExecutablePath = serviceExecutablePath;
    }
    
    public String getServiceDisplayName() {
        return serviceDisplayName;
    }
    
    public void setServiceDisplayName(String serviceDisplayName) {
        this.serviceDisplayName = serviceDisplayName;
    }
    
    public String getServiceDescription() {
        return serviceDescription;
    }
    
    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }
    
    public boolean isAutoRestart() {
        return autoRestart;
    }
    
    public void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }
    
    public String getServiceAccount() {
        return serviceAccount;
    }
    
    public void setServiceAccount(String serviceAccount) {
        this.serviceAccount = serviceAccount;
    }
    
    public String getServicePassword() {
        return servicePassword;
    }
    
    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
    }
    
    /**
     * Convert to ApplicationConfig object
     */
    public ApplicationConfig toApplicationConfig() {
        // Builds a fresh config from the eleven basic fields only; serviceExecutablePath,
        // serviceDisplayName, serviceDescription, autoRestart, serviceAccount and servicePassword
        // are not carried over, so a new field that must survive the conversion has to be copied
        // here as well.
        ApplicationConfig config = new ApplicationConfig();
        config.setApplicationId(this.applicationId);
        config.setApplicationName(this.applicationName);
        config.setTargetApplicationPath(this.targetApplicationPath);
        config.setExecutableName(this.executableName);
        config.setConfigFileName(this.configFileName);
        config.setStopServiceCommand(this.stopServiceCommand);
        config.setStartServiceCommand(this.startServiceCommand);
        config.setBackupDirectory(this.backupDirectory);
        config.setEnabled(this.enabled);
        config.setServiceNames(this.serviceNames);
        config.setDescription(this.description);
        return config;
    }
    
    @Override
    public String toString() {
        // Prints only seven fields, leaving out the password, the account, the command strings,
        // the backup directory and the rest; unset strings appear as the text null, for example
        // applicationId='null' on a request built with no setters called.
        return "ApplicationDeployRequest{" +
                "applicationId='" + applicationId + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", targetApplicationPath='" + targetApplicationPath + '\'' +
                ", serviceExecutablePath='" + serviceExecutablePath + '\'' +
                ", serviceDisplayName='" + serviceDisplayName + '\'' +
                ", autoRestart=" + autoRestart +
                ", enabled=" + enabled +
                '}';
    }
}
