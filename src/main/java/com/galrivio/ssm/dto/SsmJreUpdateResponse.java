/*
 * Reports the result of a JRE update: a success flag, a message, the backup path and the JRE path.
 * It is filled once through the constructor and exposes only getters.
 */
package com.galrivio.ssm.dto;

/**
 * Response for SSM JRE update operation
 */
public class SsmJreUpdateResponse {
    private boolean success;
    private String message;
    private String backupPath;
    private String jrePath;
    
    public SsmJreUpdateResponse(boolean success, String message, String backupPath, String jrePath) {
        this.success = success;
        this.message = message;
        this.backupPath = backupPath;
        this.jrePath = jrePath;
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
    
    public String getJrePath() {
        return jrePath;
    }
}
