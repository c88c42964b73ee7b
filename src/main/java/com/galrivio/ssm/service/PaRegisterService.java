/*
 * Registers the components found by the scan service as managed applications. register runs a
 * scan, skips absent components and, unless optional registration is on, the optional types, turns
 * each remaining component into an ApplicationConfig through toApplicationConfig, then updates or
 * adds it in the multi-application service depending on whether the config already holds that id.
 * buildApplicationConfigs applies the same filtering and mapping to an existing scan result
 * without registering anything. Backup directories are derived per component from one base path
 * chosen per call.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.PaComponentInfo;
import com.galrivio.ssm.dto.PaRegisterRequest;
import com.galrivio.ssm.dto.PaRegisterResponse;
import com.galrivio.ssm.dto.PaScanRequest;
import com.galrivio.ssm.dto.PaScanResponse;
import com.galrivio.ssm.util.Constants;
import com.galrivio.ssm.util.PathStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * PA Register Service: invokes scan, builds {@link ApplicationConfig} list, and registers into {@link IMultiApplicationUpdateService}.
 */
@Service
public class PaRegisterService implements IPaRegisterService {

    private static final Logger logger = LoggerFactory.getLogger(PaRegisterService.class);

    /** Components that are optional when registerOptionalIfPresent is false. */
    private static final List<String> OPTIONAL_COMPONENT_TYPES = Arrays.asList(
        "sick-media-server", "node-red", "artemis", "lda-dd", "influxdb"
    );

    private final IPaScanService scanService;
    private final IMultiApplicationUpdateService multiAppService;
    private final MultiApplicationConfig multiAppConfig;

    public PaRegisterService(IPaScanService scanService,
                             IMultiApplicationUpdateService multiAppService,
                             MultiApplicationConfig multiAppConfig) {
        this.scanService = scanService;
        this.multiAppService = multiAppService;
        this.multiAppConfig = multiAppConfig;
    }

    @Override
    public PaRegisterResponse register(PaRegisterRequest request) {
        // A null request, or one without a path, leaves the scan request's path unset, so the scan
        // service resolves the root from its other sources.
        PaScanRequest scanReq = new PaScanRequest();
        if (request != null && request.getInstallationPath() != null) {
            scanReq.setInstallationPath(request.getInstallationPath());
        }
        PaScanResponse scanResp = scanService.scan(scanReq);
        // Only a failed scan yields success=false; once the scan succeeds the response is
        // successful even if every component then fails to register.
        if (!scanResp.isSuccess()) {
            return new PaRegisterResponse(false,
                "Scan failed: " + scanResp.getMessage(), 0, 0, new ArrayList<>());
        }

        // A null request registers optional components; otherwise the request flag decides.
        boolean registerOptional = request == null || request.isRegisterOptionalIfPresent();
        String backupBase = request != null ? request.getBackupDirectoryBase() : null;
        String globalBackup = multiAppConfig.getGlobalBackupDirectory();
        if (globalBackup == null || globalBackup.isEmpty()) {
            globalBackup = Constants.DEFAULT_BACKUP_DIRECTORY;
        }
        // A non-empty request base wins and is normalized; otherwise the global backup directory,
        // or the default constant when that is null or empty, gets a PA subfolder. Each component
        // later appends its own id, e.g. base B and id lda-aap give B joined with lda-aap.
        String backupBaseToUse = (backupBase != null && !backupBase.isEmpty()) ? PathStrings.normalizeForProperties(backupBase) : PathStrings.joinForProperties(globalBackup, "PA");

        int registered = 0;
        int updated = 0;
        List<String> applicationIds = new ArrayList<>();

        for (PaComponentInfo comp : scanResp.getComponents()) {
            if (!comp.isPresent()) {
                continue;
            }
            if (!registerOptional && OPTIONAL_COMPONENT_TYPES.contains(comp.getComponentType())) {
                continue;
            }
            ApplicationConfig app = toApplicationConfig(comp, backupBaseToUse);
            if (app == null) {
                continue;
            }
            try {
                // Ids already known to the config are updated in place and counted as updated; new
                // ids are added and counted as registered.
                if (multiAppConfig.hasApplication(app.getApplicationId())) {
                    multiAppService.updateApplication(app.getApplicationId(), app);
                    updated++;
                } else {
                    multiAppService.addApplication(app);
                    registered++;
                }
                applicationIds.add(app.getApplicationId());
            } catch (Exception e) {
                logger.warn("Failed to register application {}: {}", app.getApplicationId(), e.getMessage());
            }
        }

        String message = String.format("Registered %d new, updated %d existing applications.", registered, updated);
        return new PaRegisterResponse(true, message, registered, updated, applicationIds);
    }

    @Override
    public List<ApplicationConfig> buildApplicationConfigs(PaScanResponse scanResponse, String backupBase, boolean includeOptional) {
        List<ApplicationConfig> result = new ArrayList<>();
        for (PaComponentInfo comp : scanResponse.getComponents()) {
            if (!comp.isPresent()) {
                continue;
            }
            if (!includeOptional && OPTIONAL_COMPONENT_TYPES.contains(comp.getComponentType())) {
                continue;
            }
            ApplicationConfig app = toApplicationConfig(comp, backupBase);
            if (app != null) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * Returns null when the component has no target path; callers skip such components.
     */
    private ApplicationConfig toApplicationConfig(PaComponentInfo c, String backupBase) {
        if (c.getTargetApplicationPath() == null || c.getTargetApplicationPath().isEmpty()) {
            return null;
        }
        ApplicationConfig app = new ApplicationConfig();
        app.setApplicationId(c.getApplicationId());
        // The display name falls back to the application id when the scan gave none.
        app.setApplicationName(c.getApplicationName() != null ? c.getApplicationName() : c.getApplicationId());
        String target = PathStrings.normalizeForProperties(c.getTargetApplicationPath());
        // For the database application id the server folder is appended, because the scan reports
        // the installation root itself as that component's target path.
        if (Constants.MYSQL_LDA_APPLICATION_ID.equals(c.getApplicationId())) {
            target = PathStrings.joinForProperties(target, Constants.MYSQL_SERVER_FOLDER_NAME);
        }
        app.setTargetApplicationPath(target);
        app.setExecutableName(c.getExecutableName());
        app.setConfigFileName(PathStrings.normalizeForProperties(c.getConfigFileName()));
        app.setDescription(c.getDescription());
        app.setEnabled(true);
        // Backup directory is the chosen base joined with the application id, so each application
        // gets its own folder.
        app.setBackupDirectory(PathStrings.joinForProperties(backupBase, c.getApplicationId()));
        // Service names and the sc stop/start commands are set only when a non-empty service name
        // exists; otherwise those fields keep ApplicationConfig's defaults.
        if (c.getServiceName() != null && !c.getServiceName().isEmpty()) {
            app.setServiceNames(Arrays.asList(c.getServiceName()));
            app.setStopServiceCommand("sc stop " + c.getServiceName());
            app.setStartServiceCommand("sc start " + c.getServiceName());
        }
        return app;
    }
}
