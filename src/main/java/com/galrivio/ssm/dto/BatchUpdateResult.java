/*
 * Carries the fixed outcome of one batch update: whether it succeeded, a message, the id of the
 * backup taken and whether the changes were rolled back. All four fields are final and set once
 * through the constructor.
 */
package com.galrivio.ssm.dto;

/**
 * Result of a batch update operation
 */
public class BatchUpdateResult {
    private final boolean success;
    private final String message;
    private final String backupId;
    private final boolean rolledBack;
    
    public BatchUpdateResult(boolean success, String message, String backupId, boolean rolledBack) {
        this.success = success;
        this.message = message;
        this.backupId = backupId;
        this.rolledBack = rolledBack;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getBackupId() {
        return backupId;
    }
    
    public boolean isRolledBack() {
        return rolledBack;
    }
}
