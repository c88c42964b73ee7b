/*
 * Immutable result of registering a PA installation's components as managed applications: a flag,
 * a message, counts of new and updated registrations, and the application ids involved.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * Result of registering the components of a PA installation as managed applications
 */
public class PaRegisterResponse {
    private final boolean success;
    private final String message;
    /**
     * The counts are stored as given; nothing ties them to the size of applicationIds.
     */
    private final int registered;
    private final int updated;
    private final List<String> applicationIds;

    public PaRegisterResponse(boolean success, String message, int registered, int updated, List<String> applicationIds) {
        this.success = success;
        this.message = message;
        this.registered = registered;
        this.updated = updated;
        this.applicationIds = applicationIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getRegistered() {
        return registered;
    }

    public int getUpdated() {
        return updated;
    }

    public List<String> getApplicationIds() {
        return applicationIds;
    }
}
