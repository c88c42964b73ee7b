/*
 * Request to change properties of this service's own application.properties, with an optional
 * restart afterwards.
 */
package com.galrivio.ssm.dto;

import java.util.Map;

/**
 * Request to update SSM's own application.properties
 */
public class SsmPropertiesUpdateRequest {
    /**
     * Null until set; the map is kept as given, so later changes to it by the caller show through
     * the getter.
     */
    private Map<String, String> properties;
    /**
     * false unless the request sets it.
     */
    private boolean restartAfterUpdate;

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isRestartAfterUpdate() {
        return restartAfterUpdate;
    }

    public void setRestartAfterUpdate(boolean restartAfterUpdate) {
        this.restartAfterUpdate = restartAfterUpdate;
    }
}
