/*
 * Reports the result of a properties update: a success flag, a message, the backup file path and
 * the configuration map in effect. It is set once in the constructor and exposes only getters.
 */
package com.galrivio.ssm.dto;

import java.util.Map;

/**
 * Response for SSM properties update operations
 */
public class SsmPropertiesUpdateResponse {
    private boolean success;
    private String message;
    private String backupPath;
    /**
     * Holds the map reference passed in, not a copy.
     */
    private Map<String, String> currentConfig;
    
    public SsmPropertiesUpdateResponse(boolean success, String message, String backupPath, Map<String, String> currentConfig) {
        this.success = success;
        this.message = message;
        this.backupPath = backupPath;
        this.currentConfig = currentConfig;
    }
    
    // Getters
    public boolean isSuccess() {
        return success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getBackupPath() {
        return backupPath;
    }
    
    public Map<String, String> getCurrentConfig() {
        return currentConfig;
    }
}
