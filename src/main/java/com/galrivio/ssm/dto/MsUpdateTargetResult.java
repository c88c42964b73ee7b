/*
 * Immutable result of sending an update package to one target: the target's name and IP, a numeric
 * status, a success flag and a message.
 */
package com.galrivio.ssm.dto;

/**
 * Result of sending an update package to one target system
 */
public class MsUpdateTargetResult {
    private final String targetName;
    private final String ip;
    /**
     * The status and the success flag are stored separately; the class doesn't derive one from the
     * other.
     */
    private final int status;
    private final boolean success;
    private final String message;

    public MsUpdateTargetResult(String targetName, String ip, int status, boolean success, String message) {
        this.targetName = targetName;
        this.ip = ip;
        this.status = status;
        this.success = success;
        this.message = message;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getIp() {
        return ip;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
