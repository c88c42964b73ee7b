package com.galrivio.ssm.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches service status information per application
 * with a configurable expiration time.
 */
public class ServiceStatusCache {
    private static final Logger logger = LoggerFactory.getLogger(ServiceStatusCache.class);
    
    private final Map<String, Boolean> statusCache = new HashMap<>();
    private final Map<String, Long> cacheTime = new HashMap<>();
    private final long cacheDurationMs;
    
    /**
     * Creates a cache with default duration of 10 seconds.
     */
    public ServiceStatusCache() {
        this(Constants.SERVICE_STATUS_CACHE_DURATION_MS);
    }
    
    /**
     * Creates a cache with custom duration.
     * 
     * @param cacheDurationMs Cache duration in milliseconds
     */
    public ServiceStatusCache(long cacheDurationMs) {
        this.cacheDurationMs = cacheDurationMs;
    }
    
    /**
     * Gets cached status if not expired.
     * 
     * @param applicationId Application ID
     * @return Cached status or null if not cached or expired
     */
    public Boolean getCachedStatus(String applicationId) {
        Boolean cachedStatus = statusCache.get(applicationId);
        Long cacheTime = this.cacheTime.get(applicationId);
        
        if (cachedStatus != null && cacheTime != null && 
            (System.currentTimeMillis() - cacheTime) < cacheDurationMs) {
            logger.debug("Using cached status for application {}: {}", applicationId, cachedStatus);
            return cachedStatus;
        }
        
        return null;
    }
    
    /**
     * Caches the status for an application.
     * 
     * @param applicationId Application ID
     * @param status Service status
     */
    public void cacheStatus(String applicationId, boolean status) {
        statusCache.put(applicationId, status);
        cacheTime.put(applicationId, System.currentTimeMillis());
        logger.debug("Cached status for application {}: {}", applicationId, status);
    }
    
    /**
     * Clears the cache for a specific application.
     * 
     * @param applicationId Application ID
     */
    public void clearCache(String applicationId) {
        statusCache.remove(applicationId);
        cacheTime.remove(applicationId);
        logger.debug("Cleared cache for application: {}", applicationId);
    }
    
    /**
     * Clears all cached statuses.
     */
    public void clearAllCache() {
        statusCache.clear();
        cacheTime.clear();
        logger.debug("Cleared all cached statuses");
    }
    
    /**
     * Gets the number of cached entries.
     * 
     * @return Number of cached entries
     */
    public int getCacheSize() {
        return statusCache.size();
    }
    
    /**
     * Gets the cache duration in milliseconds.
     * 
     * @return Cache duration in milliseconds
     */
    public long getCacheDurationMs() {
        return cacheDurationMs;
    }
}
