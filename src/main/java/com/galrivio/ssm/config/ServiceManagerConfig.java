package com.galrivio.ssm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration properties for service management.
 * Bound from the ssm.service-manager.* properties.
 */
@Component
@ConfigurationProperties(prefix = "ssm.service-manager")
public class ServiceManagerConfig {

    /** Maximum seconds to wait for a service to start. */
    private int startPollTimeoutSeconds = 120;

    /** Maximum seconds to wait for a service to stop. */
    private int stopPollTimeoutSeconds = 90;

    /** Interval in milliseconds between service state polls. */
    private int pollIntervalMs = 1000;

    /** How long in milliseconds to cache service status. */
    private int statusCacheDurationMs = 10000;

    public int getStartPollTimeoutSeconds() {
        return startPollTimeoutSeconds;
    }

    /**
     * Spring binds ssm.service-manager.* through these setters, mapping kebab-case keys such as
     * start-poll-timeout-seconds to the camelCase fields. No range check is made, so zero or
     * negative values are stored as given. Timeouts are in seconds but the interval and cache
     * duration are in milliseconds.
     */
    public void setStartPollTimeoutSeconds(int startPollTimeoutSeconds) {
        this.startPollTimeoutSeconds = startPollTimeoutSeconds;
    }

    public int getStopPollTimeoutSeconds() {
        return stopPollTimeoutSeconds;
    }

    public void setStopPollTimeoutSeconds(int stopPollTimeoutSeconds) {
        this.stopPollTimeoutSeconds = stopPollTimeoutSeconds;
    }

    public int getPollIntervalMs() {
        return pollIntervalMs;
    }

    public void setPollIntervalMs(int pollIntervalMs) {
        this.pollIntervalMs = pollIntervalMs;
    }

    public int getStatusCacheDurationMs() {
        return statusCacheDurationMs;
    }

    public void setStatusCacheDurationMs(int statusCacheDurationMs) {
        this.statusCacheDurationMs = statusCacheDurationMs;
    }
}
