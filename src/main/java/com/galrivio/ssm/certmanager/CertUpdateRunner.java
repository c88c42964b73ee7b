package com.galrivio.ssm.certmanager;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.service.IAuditLogService;
import com.galrivio.ssm.service.ISoftwareUpdateService;
import com.galrivio.ssm.util.HostEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * Updates certificates only when the cert properties file changed since the last successful
 * update. It then restarts the configured services and ends the process.
 */
@Component
public class CertUpdateRunner implements ApplicationListener<ContextClosedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(CertUpdateRunner.class);

    private final CertManager certManager;
    private final MultiApplicationConfig multiAppConfig;
    private final IAuditLogService auditLogService;
    private final ISoftwareUpdateService softwareUpdateService;
    private final HostEnvironment hostEnv;
    private volatile boolean isShuttingDown = false;
    /** The thread of the latest runIfModified call, interrupted when the context closes. */
    private volatile Thread updateThread;

    public CertUpdateRunner(CertManager certManager, MultiApplicationConfig multiAppConfig, 
                          IAuditLogService auditLogService, ISoftwareUpdateService softwareUpdateService,
                          HostEnvironment hostEnv) {
        this.certManager = certManager;
        this.multiAppConfig = multiAppConfig;
        this.auditLogService = auditLogService;
        this.softwareUpdateService = softwareUpdateService;
        this.hostEnv = hostEnv;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // Runs on the thread that closes the context. A refresh already running on a scheduler
        // thread notices isShuttingDown, which restartServiceGroup checks, and the interrupt.
        isShuttingDown = true;
        // Set the interrupted status on the thread of an update, not on the closing thread
        Thread thread = updateThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Public entry point – watch, process, and (if installed) controlled service restart. */
    public void runIfModified() {
        updateThread = Thread.currentThread();
        // Checked once on entry. A shutdown that begins later is seen only between service
        // restarts.
        if (isShuttingDown) {
            logger.info("Application is shutting down. Skipping certificate update.");
            return;
        }
        
        String user = auditLogService.getCurrentUser();
        String certProperties = certManager.getCertificateConfig().getCertPropertiesLocation();
        File certFile = new File(certProperties);
        long certRefreshIntervalMs = certManager.getCertificateConfig().getCertRefreshIntervalMs();

        // Keep waiting until the certFile exists ------------------------------------
        while (!certFile.exists()) {
            logger.error("Certificate properties file not found at path: {}. Retrying in {} seconds",
                    certFile.getAbsolutePath(), (certRefreshIntervalMs / 1000));
            try {
                Thread.sleep(certRefreshIntervalMs);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                logger.warn("Retry wait interrupted");
                return;
            }
        }
        if (!isCertFileModifiedSinceLastRun()) return;
        logger.info("Changes to cert properties detected. Running update.");
        auditLogService.writeAuditLog(user, "Scheduled certificate update started", null);

        try {
            // The marker is written right after updateCerts succeeds and before any restart. A
            // failed update leaves no new marker and is retried next run, but a failed restart is
            // not.
            certManager.updateCerts();
            writeProcessedTimestamp();
            // run this only if the certificate update was success
            restartIfInstalled();    // PA, EA, then MS
            auditLogService.writeAuditLog(user, "Scheduled certificate update completed successfully", null);
            
            // Shut down the application after successful certificate update and service restart
            logger.info("Certificate update and service restarts completed. Shutting down application...");
            // Passes exit code 1 on this success path, after a 1000 ms delay.
            softwareUpdateService.shutdownApplication(1000L, 1); // 1 second delay, exit code 1
        } catch (InterruptedException e) {
            // Shutdown stopped the service restarts: the thread keeps its interrupt status
            Thread.currentThread().interrupt();
            logger.warn("Certificate update interrupted: {}", e.getMessage());
            auditLogService.writeAuditLog(user, "Scheduled certificate update interrupted: " + e.getMessage(), null);
        } catch (Exception e) {
            logger.error("Certificate update failed: {}", e.getMessage(), e);
            auditLogService.writeAuditLog(user, "Scheduled certificate update failed: " + e.getMessage(), null);
        }
    }


    /** Restarts the enabled PA, EA and MS service groups, as the scheduled update does. */
    public void restartServicesIfEnabled() throws InterruptedException {
        restartIfInstalled();
    }

    /** Controlled, sequential stop-then-start for each declared service for PA, EA, and MS using injected config. */
    private void restartIfInstalled() throws InterruptedException {
        SystemServiceManager controller = new SystemServiceManager(multiAppConfig, hostEnv);
        // RUNNING/STOPPED on Windows, active/inactive on other systems, both compared by
        // waitForServiceStatus.
        String desiredStatus = multiAppConfig.isWindows() ? "RUNNING" : "active";
        
        // Get service names from configuration
        List<String> paServiceNames = List.of(multiAppConfig.getPaServiceNames().split(","));
        List<String> eaServiceNames = List.of(multiAppConfig.getEaServiceNames().split(","));
        List<String> msServiceNames = List.of(multiAppConfig.getMsServiceNames().split(","));
        
        logger.info("Services configured for restart - PA: {}, EA: {}, MS: {}", paServiceNames, eaServiceNames, msServiceNames);

        // A group restarts only when its install-dir variable is set and non-blank and its restart
        // flag is on. Groups always run in the order PA, EA, MS.
        String paInstall = System.getenv("PA_USER_INSTALL_DIR");
        if (paInstall != null && !paInstall.isBlank() && multiAppConfig.isPaRestartEnabled()) {
            logger.info("PA installation detected and restart enabled. Restarting PA services.");
            // Done only for PA, before any PA service is stopped.
            controller.replaceStartFlowsScriptIfExists(); // Replace the start flows script if present
            restartServiceGroup(paServiceNames, controller, desiredStatus);
        } else {
            if (paInstall != null && !paInstall.isBlank()) {
                logger.info("PA installation detected but restart disabled. Skipping PA services restart.");
            } else {
                logger.info("PA installation not detected.");
            }
        }

        String eaInstall = System.getenv("ENT_USER_INSTALL_DIR");
        if (eaInstall != null && !eaInstall.isBlank() && multiAppConfig.isEaRestartEnabled()) {
            logger.info("EA installation detected and restart enabled. Restarting EA services.");
            restartServiceGroup(eaServiceNames, controller, desiredStatus);
        } else {
            if (eaInstall != null && !eaInstall.isBlank()) {
                logger.info("EA installation detected but restart disabled. Skipping EA services restart.");
            } else {
                logger.info("EA installation not detected.");
            }
        }

        // Check MS installation for debugging
        String msInstall = System.getenv("MS_USER_INSTALL_DIR");
        if (msInstall != null && !msInstall.isBlank()) {
            logger.debug("MS_USER_INSTALL_DIR is set to: '{}'", msInstall);
        } else {
            logger.debug("MS_USER_INSTALL_DIR is not set or is blank.");
        }

        if (msInstall != null && !msInstall.isBlank() && multiAppConfig.isMsRestartEnabled()) {
            logger.info("MS installation detected and restart enabled. Restarting Media Server services.");
            restartServiceGroup(msServiceNames, controller, desiredStatus);
        } else {
            if (msInstall != null && !msInstall.isBlank()) {
                logger.info("MS installation detected but restart disabled. Skipping Media Server restart.");
            } else {
                logger.info("MS restart skipped - MS is not installed.");
            }
        }
    }

    private void restartServiceGroup(List<String> serviceNames, SystemServiceManager controller,
                                  String desiredStatus) throws InterruptedException {
        String user = auditLogService.getCurrentUser();
        for (String serviceName : serviceNames) {
            // A pending interrupt or shutdown aborts all remaining services by throwing.
            // runIfModified catches that and logs the update as failed, although the marker was
            // already written.
            if (Thread.currentThread().isInterrupted() || isShuttingDown) {
                logger.info("Service restart cancelled due to application shutdown.");
                auditLogService.writeAuditLog(user, "Service restart cancelled due to application shutdown", null);
                throw new InterruptedException("Service restart interrupted during shutdown");
            }
            
            logger.info("Restarting service '{}'", serviceName);
            // A stop, start or wait failure skips to the next service and never aborts the group.
            // runIfModified still logs success afterwards.
            if (!controller.stopService(serviceName)) {
                logger.error("Failed to stop service '{}'", serviceName);
                continue;
            }
            if (!controller.waitForServiceStatus(
                    serviceName, multiAppConfig.isWindows() ? "STOPPED" : "inactive", 60)) {
                logger.warn("Service '{}' did not stop in expected time.", serviceName);
                continue;
            }
            // Rechecked between stop and start, so aborting here leaves this service stopped.
            if (Thread.currentThread().isInterrupted() || isShuttingDown) {
                logger.info("Service restart cancelled due to application shutdown.");
                throw new InterruptedException("Service restart interrupted during shutdown");
            }
            
            if (!controller.startService(serviceName)) {
                logger.error("Failed to start service '{}'", serviceName);
                continue;
            }
            if (!controller.waitForServiceStatus(serviceName, desiredStatus, 60)) {
                logger.warn("Service '{}' did not reach desired status '{}'", serviceName, desiredStatus);
                continue;
            }
            logger.info("Service '{}' restarted successfully.", serviceName);
        }
    }

    private boolean isCertFileModifiedSinceLastRun() {
        String certProperties = certManager.getCertificateConfig().getCertPropertiesLocation();
        String originalFileName = new File(certProperties).getName();
        String processedFileName = originalFileName + ".processed";
        File markerFile = new File("cert_state", processedFileName);
        File certFile = new File(certProperties);

        // If the marker file doesn't exist, return true immediately to process the cert file
        if (!markerFile.exists()) {
            logger.info("No marker file found. Will process the properties file.");
            return true;
        }
    
        try (BufferedReader reader = new BufferedReader(new FileReader(markerFile))) {
            // Only the first line is read, and its text after the first "=" must parse as epoch
            // milliseconds.
            String lastProcessedTimestamp = reader.readLine(); // Read the stored timestamp
            logger.info("Last processed timestamp: {}", new Date(Long.parseLong(lastProcessedTimestamp.split("=")[1].trim())));
            
            // Get the last modified time of the certificate properties file
            long certFileLastModified = certFile.lastModified();
            long lastProcessed = Long.parseLong(lastProcessedTimestamp.split("=")[1].trim());
            
            // If the certificate file was modified after the last run, return true
            if (certFileLastModified > lastProcessed) {
                logger.info("Certificate file has been modified since last run.");
                return true;
            }
            logger.info("No changes to certificate properties file '{}' since last processed.", certFile.getAbsolutePath());
            return false; // No changes since last processed
            
        } catch (IOException | NumberFormatException e) {
            logger.error("Error reading processed marker file", e);
            // An unreadable marker blocks every future update. Only a successful update rewrites
            // the marker, so it must be removed by hand.
            return false; // In case of error, don't process again
        }
    }

    private void writeProcessedTimestamp() {
        try {
            // Get current timestamp as epoch milliseconds and human-readable date
            long currentTimestamp = System.currentTimeMillis();
            // For people reading the file only. Comparison uses the epoch timestamp.
            String humanReadableDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTimestamp));
            
            // Extract the original file name from the properties location
            String certPropertiesLocation = certManager.getCertificateConfig().getCertPropertiesLocation();
            String originalFileName = new File(certPropertiesLocation).getName(); // Get file name
            String processedFileName = originalFileName + ".processed";
            // Save the marker file with the processed suffix
            File markerFile = new File("cert_state", processedFileName);
            
            // Create a new PropertiesConfiguration
            PropertiesConfiguration config = new PropertiesConfiguration();
            
            // Set the timestamp (epoch milliseconds) and the human-readable date as properties
            config.setProperty("timestamp", currentTimestamp);
            config.setProperty("humanReadableDate", humanReadableDate);
            config.setProperty("originalFile", certPropertiesLocation);  // Store the original file location for reference
            
            // Save the config to the marker file
            FileHandler handler = new FileHandler(config);
            handler.save(markerFile);
            
            logger.info("Processed timestamp and human-readable info written to marker file.");
        } catch (ConfigurationException e) {
            // A failed write is only logged. The next run then finds the old marker or none and
            // updates the certificates again.
            logger.error("Error writing processed timestamp to marker file", e);
        }
    }

    
}
