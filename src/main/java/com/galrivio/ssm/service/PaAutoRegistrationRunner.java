/*
 * Registers PA components once at startup. It scans with a request it leaves unchanged and stops
 * if the scan is not successful. It then picks a backup base from the global backup directory, or
 * a fixed fallback when that is null or empty, and joins "PA" onto it. It builds configs that
 * include the optional components, puts each into the shared applications map, and persists them
 * once through the update service. Every exception is caught and logged as a warning, so a failed
 * registration does not stop bean creation.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.PaScanRequest;
import com.galrivio.ssm.dto.PaScanResponse;
import com.galrivio.ssm.util.PathStrings;

import java.util.List;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * On startup, scans the PA installation path (from PA_USER_INSTALL_DIR or ssm.pa.installation-path)
 * and registers all found components into application.properties so they appear in the SSM app list.
 * Runs at @PostConstruct.
 */
@Component
@DependsOn("multiApplicationUpdateService")
public class PaAutoRegistrationRunner {

    private static final Logger logger = LoggerFactory.getLogger(PaAutoRegistrationRunner.class);

    private final IPaScanService paScanService;
    private final IPaRegisterService paRegisterService;
    private final MultiApplicationConfig multiAppConfig;
    private final IMultiApplicationUpdateService multiAppService;

    @Autowired
    public PaAutoRegistrationRunner(IPaScanService paScanService,
                                    IPaRegisterService paRegisterService,
                                    MultiApplicationConfig multiAppConfig,
                                    IMultiApplicationUpdateService multiAppService) {
        this.paScanService = paScanService;
        this.paRegisterService = paRegisterService;
        this.multiAppConfig = multiAppConfig;
        this.multiAppService = multiAppService;
    }

    @PostConstruct
    public void ensurePAComponentsFromEnv() {
        try {
            // The request is passed exactly as constructed; nothing is set on it here.
            PaScanRequest scanRequest = new PaScanRequest();
            PaScanResponse scanResponse = paScanService.scan(scanRequest);
            if (!scanResponse.isSuccess()) {
                logger.info("PA auto-registration skipped: {}. Set PA_USER_INSTALL_DIR or ssm.pa.installation-path to register PA components.", scanResponse.getMessage());
                return;
            }
            // A null or empty global directory is replaced, so the "PA" join below never starts
            // from an empty base.
            String globalBackup = multiAppConfig.getGlobalBackupDirectory();
            String fallback = "C:/Acme/backups";
            if (globalBackup == null || globalBackup.isEmpty()) {
                globalBackup = fallback;
            }
            String backupBase = PathStrings.joinForProperties(globalBackup, "PA");
            // true includes the optional components that are present.
            List<ApplicationConfig> configs = paRegisterService.buildApplicationConfigs(scanResponse, backupBase, true);
            // An empty list returns before anything is put or saved.
            if (configs.isEmpty()) {
                logger.info("PA scan completed but no components found at the installation path (or path does not exist).");
                return;
            }
            // Map.put replaces any existing entry with the same application ID, so running again
            // at a later startup overwrites earlier components rather than adding duplicates.
            for (ApplicationConfig app : configs) {
                multiAppConfig.getApplications().put(app.getApplicationId(), app);
            }
            // Saved once after all puts; if this throws, the entries already put stay in the map,
            // and the catch below only logs.
            multiAppService.saveApplicationConfigurations();
            logger.info("Auto-registered {} PA components and saved to application.properties", configs.size());
        } catch (Exception e) {
            logger.warn("Failed to auto-register PA components from environment: {}", e.getMessage());
        }
    }
}
