package com.galrivio.ssm.util;

import com.galrivio.ssm.config.ServiceManagerConfig;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service management utility for starting and stopping Windows and Linux services.
 * Provides high-level service control operations with caching and retry logic.
 */
public class ServiceManager {
    private static final Logger logger = LoggerFactory.getLogger(ServiceManager.class);
    
    private final boolean isWindows;
    private final ServiceStatusCache statusCache;
    private final ServiceManagerConfig config;
    
    public ServiceManager(boolean isWindows) {
        this(isWindows, null);
    }
    
    public ServiceManager(boolean isWindows, ServiceManagerConfig config) {
        this.isWindows = isWindows;
        this.config = config;
        // A null config gives a 10000 ms status cache. Otherwise the configured duration is used.
        int cacheDuration = config != null ? config.getStatusCacheDurationMs() : Constants.SERVICE_STATUS_CACHE_DURATION_MS;
        this.statusCache = new ServiceStatusCache(cacheDuration);
    }
    
    /**
     * Checks if a service is currently running.
     * Executes the systemctl/sc query command to check the service status.
     * 
     * @param serviceName Name of the service to check
     * @return true if the service is running, false otherwise
     * @throws RuntimeException if the service status check times out or fails
     */
    public boolean isServiceRunning(String serviceName) {
        try {
            ProcessExecutor.ProcessResult result = ProcessExecutor.checkServiceStatus(serviceName, isWindows);
            
            if (result.isTimedOut()) {
                String errorMsg = "Service status check timed out for service: " + serviceName + ". Status is unknown.";
                logger.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }
            
            // Check if output contains "RUNNING" state or exit code 0
            if (isWindows) {
                // Windows sc query returns "STATE : 4 RUNNING" for running services
                // Exit code may vary, so check for "RUNNING" in the output
                return result.getOutput().contains("RUNNING");
            } else {
                // Linux systemctl is-active returns "active" for running services
                // Exit code 0 means the service is active
                return result.isSuccessful();
            }
        } catch (IOException e) {
            String errorMsg = "Failed to check if service is running: " + serviceName;
            logger.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
    }
    
    /**
     * Checks if any of multiple services are running.
     * Uses cached result if available, otherwise checks each service.
     * 
     * @param serviceNames List of service names to check
     * @param applicationId Application ID for caching
     * @return true if any service is running
     * @throws RuntimeException if no service is found running and a service status check timed out or failed
     */
    public boolean isAnyServiceRunning(List<String> serviceNames, String applicationId) {
        // This returns false without reading or writing the cache for applicationId.
        if (serviceNames == null || serviceNames.isEmpty()) {
            return false;
        }
        
        // Check cache first
        Boolean cachedStatus = statusCache.getCachedStatus(applicationId);
        if (cachedStatus != null) {
            return cachedStatus;
        }
        
        // Check each service until we find one that's running
        // Note: We track if any service status check timed out, but we continue checking other services
        // to see if any are running. If we never find a running service and had a timeout, we should fail.
        boolean hasTimeout = false;
        for (String serviceName : serviceNames) {
            try {
                if (isServiceRunning(serviceName)) {
                    // Cache the positive result
                    statusCache.cacheStatus(applicationId, true);
                    return true;
                }
            } catch (RuntimeException e) {
                // Service status check timed out or failed - log and continue to check other services
                logger.warn("Could not determine status for service '{}': {}. Continuing to check other services.", 
                    serviceName, e.getMessage());
                hasTimeout = true;
            }
        }
        
        // If we had a timeout and never found a running service, we don't know the status
        if (hasTimeout) {
            String errorMsg = "Could not determine service status for application '" + applicationId + 
                "'. One or more service status checks timed out or failed. Status is unknown.";
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }
        
        // No running services found, cache the negative result
        statusCache.cacheStatus(applicationId, false);
        return false;
    }
    
    /**
     * Starts a service using the appropriate start command and polls until service reaches RUNNING state.
     * 
     * @param startCommand Command to start the service
     * @return true if service was started successfully and reached RUNNING state
     */
    public boolean startService(String startCommand) {
        if (startCommand == null || startCommand.trim().isEmpty()) {
            logger.warn("No start command provided");
            return false;
        }
        
        // Extract service name from command for polling
        String serviceName = extractServiceName(startCommand);
        if (serviceName == null) {
            logger.warn("Could not extract service name from command: {}", startCommand);
            // Fall back to executing the command without polling
            return startServiceWithoutPolling(startCommand);
        }
        
        try {
            logger.info("Starting service with command: {}", startCommand);
            
            ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(startCommand, isWindows);
            
            if (result.isTimedOut()) {
                logger.warn("Service start command timed out: {}", startCommand);
                return false;
            }
            
            if (!result.isSuccessful()) {
                logger.error("Service start command failed with exit code {}: {}",
                    result.getExitCode(), startCommand);
                return false;
            }
            
            logger.info("Start command executed successfully, polling for RUNNING state...");
            
            // Wait for service to reach RUNNING state
            int timeout = config != null ? config.getStartPollTimeoutSeconds() : Constants.SERVICE_START_POLL_TIMEOUT_SECONDS;
            boolean reachedRunning = waitForServiceState(serviceName, "RUNNING", timeout, startCommand);
            
            if (reachedRunning) {
                // Verify service stability with a short wait (services may exit after starting)
                int stabilityWaitSeconds = 5;
                logger.info("Service '{}' reached RUNNING state. Verifying stability for {} seconds...",
                    serviceName, stabilityWaitSeconds);
                
                Thread.sleep(stabilityWaitSeconds * 1000L);
                
                // Re-check if service is still RUNNING
                String postCheckState = getServiceState(serviceName);
                if ("RUNNING".equalsIgnoreCase(postCheckState)) {
                    logger.info("Service '{}' started successfully and is stable (still RUNNING after {} seconds)", 
                        serviceName, stabilityWaitSeconds);
                    return true;
                } else {
                    logger.error("Service '{}' was RUNNING but crashed after {} seconds. Current state: '{}'", 
                        serviceName, stabilityWaitSeconds, postCheckState != null ? postCheckState : "UNKNOWN");
                    return false;
                }
            } else {
                logger.error("Service '{}' did not reach RUNNING state within {} seconds",
                    serviceName, timeout);
                return false;
            }
        } catch (IOException e) {
            logger.error("Failed to start service: {}", startCommand, e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while waiting for service to start: {}", startCommand);
            return false;
        }
    }
    
    /**
     * Starts a service without polling.
     * Used when service name cannot be extracted from command.
     * 
     * @param startCommand Command to start the service
     * @return true if command executed successfully
     */
    private boolean startServiceWithoutPolling(String startCommand) {
        try {
            logger.info("Starting service with command (no polling): {}", startCommand);
            
            ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(startCommand, isWindows);
            
            if (result.isTimedOut()) {
                logger.warn("Service start command timed out: {}", startCommand);
                return false;
            }
            
            boolean success = result.isSuccessful();
            if (success) {
                logger.info("Service start command executed successfully");
            } else {
                logger.error("Service start failed with exit code {}: {}",
                    result.getExitCode(), startCommand);
            }
            
            return success;
        } catch (IOException e) {
            logger.error("Failed to start service: {}", startCommand, e);
            return false;
        }
    }
    
    /**
     * Stops a service using the appropriate stop command and polls until service reaches STOPPED state.
     * Does not force kill a stuck service.
     * 
     * @param stopCommand Command to stop the service
     * @return true if service was stopped successfully and reached STOPPED state
     */
    public boolean stopService(String stopCommand) {
        return stopService(stopCommand, false);
    }
    
    /**
     * Stops a service using the appropriate stop command and polls until service reaches STOPPED state.
     * If service gets stuck (STOP_PENDING or STOPPING), attempts force kill on timeout.
     * 
     * @param stopCommand Command to stop the service
     * @param forceKillIfStuck If true, will force kill the service if it gets stuck in STOP_PENDING/STOPPING state
     * @return true if service was stopped successfully and reached STOPPED state
     */
    public boolean stopService(String stopCommand, boolean forceKillIfStuck) {
        if (stopCommand == null || stopCommand.trim().isEmpty()) {
            logger.warn("No stop command provided");
            return false;
        }
        
        // Extract service name from command for polling
        String serviceName = extractServiceName(stopCommand);
        if (serviceName == null) {
            logger.warn("Could not extract service name from command: {}", stopCommand);
            // Fall back to executing the command without polling
            return stopServiceWithoutPolling(stopCommand);
        }
        
        try {
            logger.info("Stopping service with command: {}", stopCommand);
            
            ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(stopCommand, isWindows);
            
            if (result.isTimedOut()) {
                logger.warn("Service stop command timed out: {}", stopCommand);
                return false;
            }
            
            if (!result.isSuccessful()) {
                logger.error("Service stop command failed with exit code {}: {}",
                    result.getExitCode(), stopCommand);
                return false;
            }
            
            logger.info("Stop command executed successfully, polling for STOPPED state...");
            
            // Wait for service to reach STOPPED state
            int timeout = config != null ? config.getStopPollTimeoutSeconds() : Constants.SERVICE_STOP_POLL_TIMEOUT_SECONDS;
            boolean reachedStopped = waitForServiceState(serviceName, "STOPPED", timeout);
            
            if (reachedStopped) {
                logger.info("Service '{}' stopped successfully and reached STOPPED state", serviceName);
                return true;
            }
            
            // Service didn't reach STOPPED state - check if it's stuck
            String currentState = getServiceState(serviceName);
            logger.warn("Service '{}' did not reach STOPPED state within {} seconds. Current state: '{}'",
                serviceName, timeout, currentState != null ? currentState : "UNKNOWN");
            
            // If force kill is enabled and service is stuck, attempt force kill
            if (forceKillIfStuck && currentState != null && 
                (currentState.equals("STOP_PENDING") || currentState.equals("STOPPING"))) {
                
                logger.warn("Service '{}' is stuck in '{}' state, attempting force kill", 
                    serviceName, currentState);
                
                boolean killSuccess = forceKillService(serviceName);
                if (killSuccess) {
                    // Poll again after kill
                    boolean stoppedAfterKill = waitForServiceState(serviceName, "STOPPED", 30);
                    if (stoppedAfterKill) {
                        logger.info("Service '{}' successfully stopped after force kill", serviceName);
                        return true;
                    } else {
                        logger.warn("Service '{}' did not reach STOPPED state after force kill", serviceName);
                        return false;
                    }
                } else {
                    return false;
                }
            }
            
            return false;
        } catch (IOException e) {
            logger.error("Failed to stop service: {}", stopCommand, e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while waiting for service to stop: {}", stopCommand);
            return false;
        }
    }
    
    /**
     * Stops a service without polling.
     * Used when service name cannot be extracted from command.
     * 
     * @param stopCommand Command to stop the service
     * @return true if command executed successfully
     */
    private boolean stopServiceWithoutPolling(String stopCommand) {
        try {
            logger.info("Stopping service with command (no polling): {}", stopCommand);
            
            ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(stopCommand, isWindows);
            
            if (result.isTimedOut()) {
                logger.warn("Service stop command timed out: {}", stopCommand);
                return false;
            }
            
            boolean success = result.isSuccessful();
            if (success) {
                logger.info("Service stop command executed successfully");
            } else {
                logger.error("Service stop failed with exit code {}: {}",
                    result.getExitCode(), stopCommand);
            }
            
            return success;
        } catch (IOException e) {
            logger.error("Failed to stop service: {}", stopCommand, e);
            return false;
        }
    }
    
    /**
     * Restarts a service (stop followed by start).
     * 
     * @param stopCommand Command to stop the service
     * @param startCommand Command to start the service
     * @return true if service was restarted successfully
     */
    public boolean restartService(String stopCommand, String startCommand) {
        logger.info("Restarting service");
        
        // Stop the service first
        if (!stopService(stopCommand)) {
            logger.warn("Failed to stop service, attempting restart anyway");
        }
        
        // Start the service
        return startService(startCommand);
    }
    
    /**
     * Clears the service status cache for a specific application.
     */
    public void clearStatusCache(String applicationId) {
        statusCache.clearCache(applicationId);
    }
    
    /**
     * Clears all cached service status information.
     */
    public void clearAllStatusCaches() {
        statusCache.clearAllCache();
    }
    
    /**
     * Extracts service name from systemctl/sc command.
     * 
     * @param command Service management command (e.g., "systemctl start nginx" or "sc start Apache2.4")
     * @return Service name or null if not found
     */
    private String extractServiceName(String command) {
        if (command == null || command.trim().isEmpty()) {
            return null;
        }
        
        // Pattern for sc commands: "sc start ServiceName" or "sc stop ServiceName" or "sc query ServiceName"
        Pattern pattern = Pattern.compile("sc\\s+(?:start|stop|query)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(command);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        // Pattern for systemctl commands: "systemctl start nginx", "systemctl stop nginx" or "systemctl status nginx"
        pattern = Pattern.compile("systemctl\\s+(?:start|stop|status)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(command);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        return null;
    }
    
    /**
     * Gets the current state of a service.
     * 
     * @param serviceName Name of the service
     * @return Service state (e.g., "RUNNING", "STOPPED", "START_PENDING", "STOP_PENDING") or null if unable to determine
     */
    public String getServiceState(String serviceName) {
        try {
            ProcessExecutor.ProcessResult result = ProcessExecutor.checkServiceStatus(serviceName, isWindows);
            
            // systemctl is-active exits non-zero for every state but active, so only a Windows
            // query's non-zero exit means the state is unknown.
            if (result.isTimedOut() || (isWindows && !result.isSuccessful())) {
                return null;
            }
            
            String output = result.getOutput();
            
            if (isWindows) {
                // Windows sc query returns: "STATE : 4  RUNNING" or "STATE : 1  STOPPED"
                Pattern pattern = Pattern.compile("STATE\\s*:\\s*\\d+\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(output);
                if (matcher.find()) {
                    return matcher.group(1).toUpperCase();
                }
                return null;
            } else {
                // Linux systemctl is-active returns: "active" or "inactive" or "failed" etc.
                String status = output.trim().toLowerCase();
                if (status.equals("active") || status.equals("running")) {
                    return "RUNNING";
                } else if (status.equals("inactive") || status.equals("stopped")) {
                    return "STOPPED";
                } else if (status.equals("activating")) {
                    return "START_PENDING";
                } else if (status.equals("deactivating")) {
                    return "STOP_PENDING";
                } else {
                    return status.toUpperCase();
                }
            }
        } catch (IOException e) {
            logger.debug("Failed to get service state for {}: {}", serviceName, e.getMessage());
            return null;
        }
    }
    
    /**
     * Waits for a service to reach the desired state, polling at regular intervals.
     * 
     * @param serviceName Name of the service
     * @param desiredState Desired state (e.g., "RUNNING", "STOPPED")
     * @param timeoutSeconds Maximum time to wait in seconds
     * @return true if service reached desired state, false if timeout
     */
    private boolean waitForServiceState(String serviceName, String desiredState, int timeoutSeconds) 
        throws InterruptedException {
        return waitForServiceState(serviceName, desiredState, timeoutSeconds, null);
    }
    
    /**
     * Waits for a service to reach the desired state, polling at regular intervals.
     * For RUNNING state: if service gets stuck in STOPPED state for 2+ seconds, retries the start command (up to 2 times).
     * 
     * @param serviceName Name of the service
     * @param desiredState Desired state (e.g., "RUNNING", "STOPPED")
     * @param timeoutSeconds Maximum time to wait in seconds
     * @param startCommand Start command to retry if service is stuck in STOPPED (only used when desiredState is "RUNNING")
     * @return true if service reached desired state, false if timeout
     */
    private boolean waitForServiceState(String serviceName, String desiredState, 
        int timeoutSeconds, String startCommand) throws InterruptedException {
        // With the default 1000 ms poll, a service that stays STOPPED is retried about 2 s after
        // it is first seen STOPPED. Each successful retry resets the window, so the second retry
        // lands about 2 s after the next STOPPED poll. The loop then gives up once that most
        // recent window reaches 10 s, about 16 s in total, even if timeoutSeconds is far larger.
        long startTime = System.currentTimeMillis();
        // The value is computed as long so that large timeouts cannot overflow int arithmetic; 120
        // s becomes 120000 ms.
        long timeoutMs = timeoutSeconds * 1000L;
        
        // Track consecutive STOPPED states for retry logic
        Long stoppedStateDetectedTime = null;
        long retryWaitTimeMs = 2000; // 2 seconds
        int maxRetries = 2;
        int retryCount = 0;
        
        logger.debug("Waiting for service '{}' to reach state '{}' (timeout: {}s)", 
            serviceName, desiredState, timeoutSeconds);
        
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            String currentState = getServiceState(serviceName);
            
            if (currentState != null && currentState.equalsIgnoreCase(desiredState)) {
                long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                logger.info("Service '{}' reached state '{}' after {} seconds", serviceName, desiredState, elapsed);
                return true;
            }
            
            // If waiting for RUNNING and service gets stuck in STOPPED, retry start command
            if ("RUNNING".equalsIgnoreCase(desiredState) && startCommand != null && currentState != null 
                && "STOPPED".equalsIgnoreCase(currentState)) {
                
                if (stoppedStateDetectedTime == null) {
                    // First time detecting STOPPED state
                    stoppedStateDetectedTime = System.currentTimeMillis();
                    logger.debug("Service '{}' detected in STOPPED state while waiting for RUNNING", serviceName);
                } else {
                    // Already detected STOPPED state, check if we should retry
                    long timeInStoppedState = System.currentTimeMillis() - stoppedStateDetectedTime;
                    
                    if (timeInStoppedState >= retryWaitTimeMs && retryCount < maxRetries) {
                        retryCount++;
                        logger.warn("Service '{}' has been in STOPPED state for {} seconds. Retrying start command (attempt {}/{})",
                            serviceName, timeInStoppedState / 1000, retryCount, maxRetries);
                        
                        try {
                            ProcessExecutor.ProcessResult retryResult = ProcessExecutor.executeCommand(startCommand, isWindows);
                            if (retryResult.isSuccessful()) {
                                logger.info("Retry start command executed successfully for service '{}'", serviceName);
                                // Reset the timer after retry
                                stoppedStateDetectedTime = null;
                            } else {
                                logger.warn("Retry start command failed with exit code {} for service '{}'",
                                    retryResult.getExitCode(), serviceName);
                            }
                        } catch (IOException e) {
                            logger.error("Failed to execute retry start command for service '{}': {}", 
                                serviceName, e.getMessage());
                        }
                    } else if (retryCount >= maxRetries && timeInStoppedState >= 10000) {
                        // If we've retried max times and still stuck in STOPPED for 10+ seconds, give up
                        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                        logger.error("Service '{}' has been in STOPPED state for {} seconds after {} retry attempts. Giving up after {} seconds total. Service likely failed to start.",
                            serviceName, timeInStoppedState / 1000, retryCount, elapsed);
                        return false; // Return false to trigger failure handling
                    }
                }
            } else {
                // Reset stopped state tracking if we see a different state
                if (stoppedStateDetectedTime != null) {
                    stoppedStateDetectedTime = null;
                    retryCount = 0;
                }
            }
            
            if (currentState != null && !currentState.equalsIgnoreCase(desiredState)) {
                logger.debug("Service '{}' current state: '{}', waiting for '{}'", 
                    serviceName, currentState, desiredState);
            }
            
            // Wait before next poll
            int pollInterval = config != null ? config.getPollIntervalMs() : Constants.SERVICE_POLL_INTERVAL_MS;
            Thread.sleep(pollInterval);
            
            // Check if thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Service state polling interrupted");
            }
        }
        
        // Timeout reached
        String finalState = getServiceState(serviceName);
        logger.warn("Timeout waiting for service '{}' to reach state '{}'. Final state: '{}'", 
            serviceName, desiredState, finalState != null ? finalState : "UNKNOWN");
        return false;
    }
    
    /**
     * Attempts to force kill a stuck service.
     * 
     * @param serviceName Name of the service to force kill
     * @return true if kill command executed successfully
     */
    public boolean forceKillService(String serviceName) {
        if (serviceName == null || serviceName.trim().isEmpty()) {
            logger.warn("No service name provided for force kill");
            return false;
        }
        
        logger.warn("Attempting to force kill stuck service: {}", serviceName);
        
        try {
            String killCommand;
            if (isWindows) {
                // Windows: Get PID and force kill
                // First get the PID
                String queryCommand = "sc queryex " + serviceName;
                ProcessExecutor.ProcessResult queryResult = ProcessExecutor.executeCommand(queryCommand, true);
                
                if (queryResult.isSuccessful()) {
                    Pattern pidPattern = Pattern.compile("PID\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pidPattern.matcher(queryResult.getOutput());
                    if (matcher.find()) {
                        String pid = matcher.group(1);
                        killCommand = "taskkill /F /PID " + pid;
                        logger.info("Found PID {} for service {}, attempting to kill", pid, serviceName);
                    } else {
                        // Fallback: kill by service name (may not work for all services)
                        killCommand = "taskkill /F /FI \"SERVICES eq " + serviceName + "\"";
                        logger.info("PID not found, attempting to kill by service name");
                    }
                } else {
                    // Fallback: kill by service name
                    killCommand = "taskkill /F /FI \"SERVICES eq " + serviceName + "\"";
                    logger.info("Query failed, attempting to kill by service name");
                }
            } else {
                // Linux: Force kill using systemctl
                killCommand = "systemctl kill --kill-who=all --signal=KILL " + serviceName;
            }
            
            ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(killCommand, isWindows);
            
            if (result.isSuccessful()) {
                logger.warn("Force kill command executed successfully for service: {}", serviceName);
                return true;
            } else {
                logger.error("Force kill failed for service '{}' with exit code {}", 
                    serviceName, result.getExitCode());
                return false;
            }
        } catch (IOException e) {
            logger.error("Failed to execute force kill command for service '{}': {}", 
                serviceName, e.getMessage(), e);
            return false;
        }
    }
}
