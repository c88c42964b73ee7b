/*
 * Gathers the outcome of a combined self-update of configuration, JAR and JRE into one response. A
 * caller creates it with the overall success and message, then uses setters to record which parts
 * were updated, where the properties backup, uploaded JAR and staged JRE were written, the current
 * configuration, and whether a restart was started.
 */
package com.galrivio.ssm.dto;

import java.util.Map;

/**
 * Response for complete SSM self-update operations (configuration, JAR and JRE)
 */
public class SsmCompleteSelfUpdateResponse {
    /**
     * Success and message come from the constructor but stay mutable, so the overall result can be
     * changed after the parts are recorded.
     */
    private boolean success;
    private String message;
    private boolean propertiesUpdated;
    private String propertiesBackupPath;
    /**
     * Stored as the caller passed it, with no copy, and null until setCurrentConfig is called.
     */
    private Map<String, String> currentConfig;
    private boolean jarUpdated;
    private String jarUploadPath;
    private boolean jreUpdated;
    private String jreStagedPath;
    private boolean restartInitiated;
    
    /**
     * Only success and message are set here. Every update flag and restart flag starts false, and
     * every path and the config map start null, until its setter is called.
     */
    public SsmCompleteSelfUpdateResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
    
    // Getters and Setters
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public boolean isPropertiesUpdated() {
        return propertiesUpdated;
    }
    
    public void setPropertiesUpdated(boolean propertiesUpdated) {
        this.propertiesUpdated = propertiesUpdated;
    }
    
    public String getPropertiesBackupPath() {
        return propertiesBackupPath;
    }
    
    public void setPropertiesBackupPath(String propertiesBackupPath) {
        this.propertiesBackupPath = propertiesBackupPath;
    }
    
    public Map<String, String> getCurrentConfig() {
        return currentConfig;
    }
    
    public void setCurrentConfig(Map<String, String> currentConfig) {
        this.currentConfig = currentConfig;
    }
    
    public boolean isJarUpdated() {
        return jarUpdated;
    }
    
    public void setJarUpdated(boolean jarUpdated) {
        this.jarUpdated = jarUpdated;
    }
    
    public String getJarUploadPath() {
        return jarUploadPath;
    }
    
    public void setJarUploadPath(String jarUploadPath) {
        this.jarUploadPath = jarUploadPath;
    }

    public boolean isJreUpdated() {
        return jreUpdated;
    }

    public void setJreUpdated(boolean jreUpdated) {
        this.jreUpdated = jreUpdated;
    }

    public String getJreStagedPath() {
        return jreStagedPath;
    }

    public void setJreStagedPath(String jreStagedPath) {
        this.jreStagedPath = jreStagedPath;
    }
    
    public boolean isRestartInitiated() {
        return restartInitiated;
    }
    
    public void setRestartInitiated(boolean restartInitiated) {
        this.restartInitiated = restartInitiated;
    }
}
