package com.galrivio.ssm.dto;

/**
 * Response for application update, deploy and service operations.
 * The third value is the backup id for updates, or the application id or path where the caller
 * passes one.
 */
public class UpdateResponse {
    private boolean success;
    private String message;
    private String backupId;

    public UpdateResponse() {
    }

    public UpdateResponse(boolean success, String message, String backupId) {
        this.success = success;
        this.message = message;
        this.backupId = backupId;
    }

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

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String backupId) {
        this.backupId = backupId;
    }
}
