/*
 * Checks a configured MySQL Windows service on a schedule and tries to bring it back when it is
 * stopped, unless an intentional stop by SSM has suppressed auto-recovery. When the service is
 * running, a nonzero innodb_force_recovery in my.ini is reset to 0, followed by a restart. When it
 * is stopped, the monitor starts it with sc start. If that start fails and recovery is enabled,
 * the monitor resolves the my.ini path and passes the work to MySQLRecoveryService.
 * MySQLAutoRecoverySuppression is checked again before each start, so a maintenance stop is not
 * undone.
 */
package com.galrivio.ssm.mysql;

import com.galrivio.ssm.config.ServiceManagerConfig;
import com.galrivio.ssm.util.Constants;
import com.galrivio.ssm.util.HostEnvironment;
import com.galrivio.ssm.util.ServiceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.configuration2.INIConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * MySQL monitor: check the service, try a direct start, and if that fails, hand over to the recovery service.
 */
@Component
public class MySQLMonitor {
    private static final Logger logger = LoggerFactory.getLogger(MySQLMonitor.class);

    private final MySQLConfig config;
    private final MySQLRecoveryService recoveryService;
    private final MySQLAutoRecoverySuppression autoRecoverySuppression;
    private final ServiceManager serviceManager;
    private final HostEnvironment hostEnv;
    private final MySQLPathResolver pathResolver;

    public MySQLMonitor(
            MySQLConfig config,
            MySQLRecoveryService recoveryService,
            MySQLAutoRecoverySuppression autoRecoverySuppression,
            ServiceManagerConfig serviceManagerConfig,
            HostEnvironment hostEnv
    ) {
        this.config = config;
        this.recoveryService = recoveryService;
        this.autoRecoverySuppression = autoRecoverySuppression;
        // The service manager and path resolver are created here rather than injected, so this
        // monitor owns its own instances.
        this.serviceManager = new ServiceManager(true, serviceManagerConfig);
        this.hostEnv = hostEnv;
        this.pathResolver = new MySQLPathResolver();
    }

    /**
     * The delay string appends 000 to the property value, turning seconds into milliseconds: the
     * default 60 gives 60000 ms, and a setting of 15 gives 15000 ms. Fixed delay counts from the
     * end of one run, so a run that waits up to 30 seconds for STOPPED pushes the next check back
     * by that much.
     */
    @Scheduled(fixedDelayString = "${ssm.mysql.monitor-interval-seconds:60}000")
    public void checkAndRecoverMySQL() {
        if (!config.isMonitorEnabled()) return;

        // Only support Windows service control for now
        String os = System.getProperty("os.name", "").toLowerCase();
        // The test is a substring match on the lowercased os.name. A missing property reads as an
        // empty string and ends the run here.
        if (!os.contains("win")) return;

        String mysqlService = config.getServiceName();
        
        boolean running;
        try {
            running = serviceManager.isServiceRunning(mysqlService);
        } catch (RuntimeException e) {
            // SSM cannot verify service state - do not start/stop blindly
            logger.warn("Could not determine if MySQL service '{}' is running: {}. Skipping recovery this cycle; will retry next interval.",
                    mysqlService, e.getMessage());
            return;
        }
        
        if (running) {
            // Service is running - check for problematic force_recovery configuration
            checkAndRevertForceRecovery(mysqlService);
            return;
        }

        // Checked before the STOPPING wait, so a stop made by SSM returns at once instead of
        // polling for up to 30 seconds.
        if (autoRecoverySuppression.isSuppressed()) {
            logger.debug("MySQL service '{}' is stopped; auto-recovery suppressed (intentional maintenance via SSM). Skipping start.",
                    mysqlService);
            return;
        }

        // Service is not running - check for STOPPING state before attempting start
        String serviceState = serviceManager.getServiceState(mysqlService);
        // Both state spellings trigger the wait. A null state or any other value skips the wait
        // and goes straight on to a start attempt.
        if (serviceState != null && (serviceState.equals("STOPPING") || serviceState.equals("STOP_PENDING"))) {
            logger.info("MySQL service '{}' is in {} state. Waiting for it to reach STOPPED state before attempting start...", 
                    mysqlService, serviceState);
            
            try {
                // Wait up to 30 seconds for service to reach STOPPED state
                boolean stopped = waitForServiceStopped(mysqlService, 30);
                
                // A timeout ends this run rather than starting a service that is still shutting
                // down; the next scheduled run looks again.
                if (!stopped) {
                    logger.warn("MySQL service '{}' did not reach STOPPED state within timeout. Current state: {}", 
                            mysqlService, serviceManager.getServiceState(mysqlService));
                    return;
                }
                
                logger.info("MySQL service '{}' has reached STOPPED state. Proceeding with start attempt...", mysqlService);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the scheduler
                // thread after the exception is caught here.
                Thread.currentThread().interrupt();
                logger.error("Interrupted while waiting for MySQL service '{}' to stop", mysqlService);
                return;
            }
        }

        // Checked again because the wait above can last up to 30 seconds, and an intentional stop
        // may have begun suppression during that time.
        if (autoRecoverySuppression.isSuppressed()) {
            logger.debug("MySQL service '{}' is stopped; re-check confirms auto-recovery still suppressed. Skipping start.",
                    mysqlService);
            return;
        }

        logger.warn("MySQL service '{}' is not running. Attempting start...", mysqlService);
        // The command is "sc start " followed by the service name, so a service named MySQL gives
        // "sc start MySQL".
        boolean started = serviceManager.startService("sc start " + mysqlService);
        if (started) {
            logger.info("MySQL service '{}' started successfully", mysqlService);
            return;
        }

        // Recovery only ever follows a failed direct start. With recovery disabled, the service
        // stays stopped until a later run's start succeeds.
        if (!config.isRecoveryEnabled()) {
            logger.warn("MySQL recovery is disabled. Skipping recovery attempts.");
            return;
        }

        logger.warn("MySQL start failed. Attempting recovery sequence as per policy...");
        String myIni = resolveMyIniPath(mysqlService);
        // Without a resolved my.ini path the run ends here, so attemptRecovery is never called
        // with a null path.
        if (myIni == null) {
            logger.warn("Could not resolve my.ini path for MySQL service '{}', skipping recovery", mysqlService);
            return;
        }
        // The configured list of other services is passed along with the service name and my.ini
        // path.
        recoveryService.attemptRecovery(mysqlService, myIni, config.getOtherServices());
    }

    /**
     * Check if MySQL is running with force_recovery enabled and revert it to 0,
     * restarting the service unless auto-recovery is suppressed.
     */
    private void checkAndRevertForceRecovery(String mysqlService) {
        // The outer catch logs and swallows every exception from path resolution, loading, saving
        // or service calls, so a broken my.ini never escapes into the scheduled run.
        try {
            String myIni = resolveMyIniPath(mysqlService);
            if (myIni == null) {
                logger.debug("Could not resolve my.ini path, skipping force_recovery check");
                return;
            }
            
            Path configPath = Paths.get(myIni);
            // A resolved path that does not exist is treated like no path: nothing is changed and
            // nothing is restarted.
            if (!Files.exists(configPath)) {
                logger.debug("MySQL config file not found at {}, skipping force_recovery check", myIni);
                return;
            }
            
            // Read the my.ini file
            INIConfiguration cfg = MySQLIniUtil.loadIni(configPath);
            // INIConfiguration addresses keys as section.key, so this reads innodb_force_recovery
            // from the mysqld section. An absent key yields the null default and ends the check
            // below.
            String forceRecoveryValue = cfg.getString("mysqld.innodb_force_recovery", null);
            
            if (forceRecoveryValue == null || forceRecoveryValue.trim().isEmpty()) {
                // No force_recovery configured - normal operation
                return;
            }
            
            // Parse the force_recovery value
            try {
                // The value is trimmed before parsing, so " 3 " reads as 3 and leads to a revert.
                // A non-number such as "high" goes to the NumberFormatException branch and leaves
                // the file untouched.
                int recoveryLevel = Integer.parseInt(forceRecoveryValue.trim());
                if (recoveryLevel <= 0) {
                    // Already 0 (or negative) - nothing to revert
                    return;
                }
                
                logger.info("MySQL is running with force_recovery={}, reverting to 0", recoveryLevel);
                
                // Set force_recovery to 0 in my.ini
                cfg.setProperty("mysqld.innodb_force_recovery", "0");
                // The file is saved before any restart decision. Even when the restart is skipped,
                // MySQL runs with force_recovery=0 the next time it starts.
                MySQLIniUtil.saveIni(cfg, configPath);

                // Suppression means SSM stopped MySQL on purpose, and stopping and starting it
                // here would undo that stop.
                if (autoRecoverySuppression.isSuppressed()) {
                    logger.info("Auto-recovery suppressed (intentional stop via SSM). force_recovery reverted to 0 in my.ini; restart deferred until MySQL is next started.");
                    return;
                }

                logger.info("Restarting MySQL service to apply force_recovery=0");
                
                // Stop and restart MySQL service
                boolean stopped = serviceManager.stopService("sc stop " + mysqlService);
                // Checked again after the stop because stopService can take time, and suppression
                // may begin during it.
                if (autoRecoverySuppression.isSuppressed()) {
                    logger.info("Auto-recovery suppressed after stop phase. Skipping start to honour intentional stop.");
                    return;
                }
                // The start happens only after this code's own stop succeeded, so this path never
                // starts a service it did not itself stop.
                if (stopped) {
                    boolean started = serviceManager.startService("sc start " + mysqlService);
                    if (started) {
                        logger.info("MySQL restarted successfully with force_recovery=0");
                    } else {
                        logger.warn("MySQL failed to restart after reverting force_recovery");
                    }
                } else {
                    logger.warn("MySQL stop failed or service already stopped. Skipping start to avoid unintended restart.");
                }
                
            } catch (NumberFormatException e) {
                logger.warn("Invalid force_recovery value '{}' in my.ini", forceRecoveryValue);
            }
            
        } catch (Exception e) {
            logger.warn("Failed to check/revert force_recovery parameter: {}", e.getMessage());
        }
    }

    /**
     * Returns the first source that yields a path: a non-blank explicit config path, then any
     * non-null path from HostEnvironment, then MySQLPathResolver's result for the service name.
     * Callers treat a null result as no path.
     */
    private String resolveMyIniPath(String mysqlService) {
        // Prefer explicit config if provided
        String explicit = config.getConfigPath();
        if (explicit != null && !explicit.isBlank()) return explicit;
        // Then environment helper
        String fromEnv = hostEnv.getMySQLConfigPath();
        if (fromEnv != null) return fromEnv;
        // Then resolve from the service name
        return pathResolver.resolveMyIniPath(mysqlService);
    }
    
    /**
     * Wait for MySQL service to reach STOPPED state
     * Polls once per second until the timeout
     * 
     * @param serviceName MySQL service name
     * @param timeoutSeconds Maximum seconds to wait
     * @return true if service reached STOPPED state, false otherwise
     * @throws InterruptedException if polling thread is interrupted
     */
    private boolean waitForServiceStopped(String serviceName, int timeoutSeconds) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        // With timeoutSeconds 30, timeoutMs is 30000, and polling stops once 30000 ms of
        // wall-clock time have passed since startTime.
        long timeoutMs = timeoutSeconds * 1000L;
        logger.debug("Waiting for service '{}' to reach STOPPED state (timeout: {}s)", serviceName, timeoutSeconds);
        
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            String currentState = serviceManager.getServiceState(serviceName);
            
            // A null state counts neither as success nor as a reason to give up, so polling goes
            // on until the timeout.
            if (currentState != null && currentState.equals("STOPPED")) {
                long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                logger.info("Service '{}' reached STOPPED state after {} seconds", serviceName, elapsed);
                return true;
            }
            
            if (currentState != null && !currentState.equals("STOPPED")) {
                logger.debug("Service '{}' current state: '{}', waiting for 'STOPPED'", serviceName, currentState);
            }
            
            // Sleep before next poll
            Thread.sleep(Constants.SERVICE_POLL_INTERVAL_MS);
            
            // Check if thread was interrupted
            if (Thread.currentThread().isInterrupted()) {
                // Reaching this throw passes control to the caller's catch, which restores the
                // flag and ends the run.
                throw new InterruptedException("Service state polling interrupted");
            }
        }
        
        // This read after the deadline only feeds the warning; the method returns false here
        // whatever state it reports.
        String finalState = serviceManager.getServiceState(serviceName);
        logger.warn("Timeout waiting for service '{}' to reach STOPPED state. Final state: '{}'", 
                serviceName, finalState != null ? finalState : "UNKNOWN");
        return false;
    }
}
