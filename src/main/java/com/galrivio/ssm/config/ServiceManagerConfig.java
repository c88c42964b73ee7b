package com.galrivio.ssm.config;

import com.galrivio.ssm.util.Constants;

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
    private int startPollTimeoutSeconds = Constants.SERVICE_START_POLL_TIMEOUT_SECONDS;

    /** Maximum seconds to wait for a service to stop. */
    private int stopPollTimeoutSeconds = Constants.SERVICE_STOP_POLL_TIMEOUT_SECONDS;

    /** Interval in milliseconds between service state polls. */
    private int pollIntervalMs = Constants.SERVICE_POLL_INTERVAL_MS;

    /** How long in milliseconds to cache service status. */
    private int statusCacheDurationMs = Constants.SERVICE_STATUS_CACHE_DURATION_MS;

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
