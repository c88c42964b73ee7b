/*
 * On ApplicationReadyEvent, unless SSMS mode is explicitly off, schedules one run of
 * SSMSMySQLCommandRunner on the shared TaskScheduler after the configured delay. The scheduled
 * task deletes an empty mysql-commands.log, then builds a runner in SSMS mode and runs its
 * commands synchronously on the scheduler thread. A volatile isRunning flag skips a run that
 * starts while another is marked active, and isRunning() exposes it. stop() cancels the pending or
 * executing task. The bean is created only when ssm.mysql.runner.enabled is true or absent.
 */
package com.galrivio.ssm.ssms_mysql.command;

import com.galrivio.ssm.ssms_mysql.SSMSMySQLConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(prefix = "ssm.mysql.runner", name = "enabled", havingValue = "true", matchIfMissing = true)
public class SSMSMySQLCommandRunnerService {
    
    private static final Logger logger = LoggerFactory.getLogger(SSMSMySQLCommandRunnerService.class);
    
    @Autowired
    private TaskScheduler taskScheduler;
    
    @Autowired
    private SSMSMySQLConfig mysqlConfig;
    
    private ScheduledFuture<?> scheduledTask;
    private volatile boolean isRunning = false;
    
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // Check if MySQL runner should run in SSMS mode
        if (mysqlConfig.getSsms() != null && !mysqlConfig.getSsms().isModeEnabled()) {
            logger.info("MySQL Command Runner is disabled (ssm.mysql.runner.ssms.mode-enabled=false)");
            return;
        }
        
        logger.info("SSMS application ready - starting MySQL Command Runner service");
        startCountdownAndMySQLCommandRunner();
    }
    
    private void startCountdownAndMySQLCommandRunner() {
        // The delay is read once, when the run is scheduled. Changing the configuration afterwards
        // does not move the instant already scheduled.
        int delaySeconds = mysqlConfig.getCommandRunnerDelaySeconds();
        logger.info("MySQL Command Runner starting in {} seconds... (config value: {})", delaySeconds, mysqlConfig.getCommandRunnerDelaySeconds());
        System.out.println("MySQL Command Runner starting in " + delaySeconds + " seconds...");
        
        // Schedule the actual execution after delay
        scheduledTask = taskScheduler.schedule(
            this::startMySQLCommandRunner,
            Instant.now().plusSeconds(delaySeconds)
        );
    }
    
    private void startMySQLCommandRunner() {
        if (isRunning) {
            logger.warn("MySQL Command Runner is already running");
            return;
        }
        
        try {
            // The flag is set inside the try, so the finally block clears it even when the runner
            // throws.
            isRunning = true;
            logger.info("Starting MySQL Command Runner service...");
            System.out.println("Starting MySQL Command Runner service...");
            
            // Delete existing mysql-commands.log if it's empty
            deleteEmptyMySQLLogFile();
            
            // Start the MySQL command runner with config
            SSMSMySQLCommandRunner runner = new SSMSMySQLCommandRunner(true, mysqlConfig); // SSMS mode
            // Blocks the scheduler thread until all commands finish. An exception is only logged
            // below, and there is no retry or second schedule.
            runner.runCommands();
            
            logger.info("MySQL Command Runner service completed successfully");
            System.out.println("MySQL Command Runner service completed successfully");
            
        } catch (Exception e) {
            logger.error("Error running MySQL Command Runner: {}", e.getMessage(), e);
        } finally {
            isRunning = false;
        }
    }
    
    /**
     * Delete existing mysql-commands.log file if it exists and is empty
     */
    private void deleteEmptyMySQLLogFile() {
        try {
            // A fixed relative path, resolved against the process working directory.
            Path mysqlLogFile = Paths.get("ssms-mysql-logs", "mysql-commands.log");
            if (Files.exists(mysqlLogFile)) {
                long fileSize = Files.size(mysqlLogFile);
                // A log file with any content is left in place. Only a zero-byte file is removed.
                if (fileSize == 0) {
                    Files.delete(mysqlLogFile);
                    logger.info("Deleted empty mysql-commands.log file");
                    System.out.println("Deleted empty mysql-commands.log file");
                }
            }
        } catch (Exception e) {
            // A failed delete is only logged, so the runner still starts.
            logger.warn("Could not delete empty mysql-commands.log file: {}", e.getMessage());
        }
    }
    
    /**
     * Check if MySQL Command Runner is currently running
     */
    public boolean isRunning() {
        return isRunning;
    }
    
    /**
     * Stop the MySQL Command Runner service if it's running
     */
    public void stop() {
        if (scheduledTask != null && !scheduledTask.isDone()) {
            // cancel(true) interrupts the scheduler thread if the run is already executing.
            // Nothing is cancelled when the task has completed or was never scheduled.
            scheduledTask.cancel(true);
            logger.info("MySQL Command Runner service stopped");
        }
        // The flag is cleared unconditionally, so isRunning() reports false even if an interrupted
        // run has not yet stopped.
        isRunning = false;
    }
}
