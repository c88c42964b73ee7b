/*
 * Exposes a REST API under /api/applications for a set of configured applications. It lists, adds,
 * updates and removes their configurations, takes uploads of executables, config files, other
 * files and batches, starts, stops, restarts and checks status, creates and restores backups, and
 * saves or reloads the configuration set, plus deployment and Windows service endpoints. Each
 * handler delegates to one injected service and turns the outcome into a ResponseEntity, mostly an
 * UpdateResponse of success flag, message and an id that is a backup id, application id or service
 * name depending on the endpoint. Every ApplicationConfig sent back first passes through
 * copyWithNormalizedPaths. Each handler catches its own exceptions and maps them to 400, 404 or
 * 500, and that mapping differs from endpoint to endpoint. The controller holds no mutable state;
 * everything it reads or changes lives behind the services.
 */
package com.galrivio.ssm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.ApplicationDeployRequest;
import com.galrivio.ssm.dto.ApplicationUpdateRequest;
import com.galrivio.ssm.dto.BackupInfo;
import com.galrivio.ssm.dto.BatchUpdateResult;
import com.galrivio.ssm.dto.UpdateResponse;
import com.galrivio.ssm.service.IApplicationDeploymentService;
import com.galrivio.ssm.service.IMultiApplicationUpdateService;
import com.galrivio.ssm.service.ISoftwareUpdateService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/applications")
public class MultiApplicationController {
    
    private static final Logger logger = LoggerFactory.getLogger(MultiApplicationController.class);
    
    /**
     * Backs most endpoints: configuration CRUD, file updates, lifecycle control, backups, and
     * saving or reloading configurations.
     */
    private final IMultiApplicationUpdateService multiAppService;
    /**
     * Used by the deploy endpoint and the three Windows service endpoints only.
     */
    private final IApplicationDeploymentService deploymentService;
    private final ISoftwareUpdateService softwareUpdateService;
    /**
     * Read only by getDashboardConfig.
     */
    private final MultiApplicationConfig multiAppConfig;
    
    /**
     * Constructor injection lets all collaborators be final fields that are set once here and
     * never reassigned.
     */
    @Autowired
    public MultiApplicationController(IMultiApplicationUpdateService multiAppService,
                                    IApplicationDeploymentService deploymentService,
                                    ISoftwareUpdateService softwareUpdateService,
                                    MultiApplicationConfig multiAppConfig) {
        this.multiAppService = multiAppService;
        this.deploymentService = deploymentService;
        this.softwareUpdateService = softwareUpdateService;
        this.multiAppConfig = multiAppConfig;
    }

    @GetMapping("/dashboard-config")
    public ResponseEntity<Map<String, Object>> getDashboardConfig() {
        // Produces a one-key JSON object such as {"serviceControlsEnabled": true}, so a client can
        // learn the setting without loading any application data.
        return ResponseEntity.ok(Map.of(
            "serviceControlsEnabled", multiAppConfig.isServiceControlsEnabled()
        ));
    }
  @GetMapping
    public ResponseEntity<List<ApplicationConfig>> getAllApplications() {
        try {
            // Any exception here or below, including one from a null list reaching size(), ends in
            // the catch as an empty 400 rather than a 500.
            List<ApplicationConfig> applications = multiAppService.getAllApplications();
            logger.info("Retrieved {} applications from service", applications.size());
            
            // Log each application for debugging
            for (ApplicationConfig app : applications) {
                // Per-entry detail goes to debug level, so it appears only when this logger is set
                // to debug; the count above is always logged at info.
                logger.debug("Application: {} - {} (path: {}, backup: {})", 
                    app.getApplicationId(), 
                    app.getApplicationName(), 
                    app.getTargetApplicationPath(), 
                    app.getBackupDirectory());
            }
            
            // Each configuration is mapped through copyWithNormalizedPaths before serialization;
            // Stream.toList yields an unmodifiable list.
            return ResponseEntity.ok(applications.stream()
                    .map(ApplicationConfig::copyWithNormalizedPaths)
                    .toList());
        } catch (Exception e) {
            logger.error("Error retrieving applications: {}", e.getMessage(), e);
            return ResponseEntity.badRequest().build();
        }
    }

    @GetMapping("/{applicationId}")
    public ResponseEntity<ApplicationConfig> getApplication(@PathVariable String applicationId) {
        try {
            ApplicationConfig config = multiAppService.getApplication(applicationId);
            // An IllegalArgumentException from the service becomes an empty 404; other exceptions
            // are not caught here and go to Spring's default error handling.
            return ResponseEntity.ok(config.copyWithNormalizedPaths());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping
    public ResponseEntity<ApplicationConfig> addApplication(@RequestBody ApplicationConfig config) {
        try {
            // The response carries whatever configuration the service reports as added, not the
            // request body.
            ApplicationConfig addedConfig = multiAppService.addApplication(config);
            return ResponseEntity.ok(addedConfig.copyWithNormalizedPaths());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().build();
        } catch (Exception e) {
            return ResponseEntity.internalServerError().build();
        }
    }
    
    /**
     * The multipart request carries the deploy request as a JSON string in the deployRequest part
     * and the archive in zipFile. The JSON is parsed here rather than bound by Spring. On success
     * the service's result string becomes the message and the request's application id becomes the
     * response id.
     */
    @PostMapping("/deploy")
    public ResponseEntity<UpdateResponse> deployApplication(
            @RequestParam("deployRequest") String deployRequestJson,
            @RequestParam("zipFile") MultipartFile zipFile) {
        try {
            // Parse JSON into ApplicationDeployRequest
            ObjectMapper objectMapper = new ObjectMapper();
            ApplicationDeployRequest deployRequest = objectMapper.readValue(deployRequestJson, ApplicationDeployRequest.class);
            
            String result = deploymentService.deployApplication(deployRequest, zipFile);
            return ResponseEntity.ok(new UpdateResponse(true, result, deployRequest.getApplicationId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body(new UpdateResponse(false, "Deployment failed: " + e.getMessage(), null));
        }
    }
    
    @PutMapping("/{applicationId}")
    public ResponseEntity<ApplicationConfig> updateApplication(@PathVariable String applicationId, 
                                                               @RequestBody ApplicationConfig config) {
        try {
            ApplicationConfig updatedConfig = multiAppService.updateApplication(applicationId, config);
            return ResponseEntity.ok(updatedConfig.copyWithNormalizedPaths());
        } catch (IllegalArgumentException e) {
            // The service's exception message alone decides the status: any message containing
            // "not found" gives an empty 404, any other IllegalArgumentException an empty 400.
            // Rewording that message in the service therefore changes the HTTP status.
            if (e.getMessage().contains("not found") || e.getMessage().contains("Application not found")) {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.badRequest().build();
        } catch (Exception e) {
            // Errors other than IllegalArgumentException give an empty 500.
            return ResponseEntity.internalServerError().build();
        }
    }
    
    @DeleteMapping("/{applicationId}")
    public ResponseEntity<UpdateResponse> removeApplication(@PathVariable String applicationId) {
        try {
            // A false return gives an empty 404 and true a 200 echoing the id. Exceptions give 500
            // with the message in the body.
            boolean removed = multiAppService.removeApplication(applicationId);
            if (removed) {
                return ResponseEntity.ok(new UpdateResponse(true, "Application removed successfully", applicationId));
            } else {
                return ResponseEntity.notFound().build();
            }
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body(new UpdateResponse(false, "Failed to remove application: " + e.getMessage(), applicationId));
        }
    }
    
    @PostMapping("/{applicationId}/update/executable")
    public ResponseEntity<UpdateResponse> updateExecutable(@PathVariable String applicationId, 
                                                           @RequestParam("file") MultipartFile file,
                                                           @RequestParam(value = "force", defaultValue = "false") boolean force) {
        try {
            // force defaults to false when omitted and is passed straight to the service. The
            // returned string is a backup id, placed in the response id.
            String backupId = multiAppService.updateExecutable(applicationId, file, force);
            return ResponseEntity.ok(new UpdateResponse(true, "Executable updated successfully", backupId));
        } catch (IllegalArgumentException e) {
            // Both catch branches produce the same 400 with the exception message, so every
            // failure of this upload reaches the client as a bad request.
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @PostMapping("/{applicationId}/update/config")
    public ResponseEntity<UpdateResponse> updateConfig(@PathVariable String applicationId, 
                                                      @RequestParam("file") MultipartFile file) {
        // Placed before the try so the request is logged even when the check below rejects it.
        logger.info("updateConfig request for applicationId={}, file present={}", applicationId, file != null && !file.isEmpty());
        try {
            // Missing or zero-length uploads are rejected before the service is called, with a
            // message that tells the client the expected content type and part name.
            if (file == null || file.isEmpty()) {
                return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, "Missing or empty file. Use POST with Content-Type: multipart/form-data and a form part named 'file'.", null));
            }
            String backupId = multiAppService.updateConfig(applicationId, file);
            return ResponseEntity.ok(new UpdateResponse(true, "Configuration updated successfully", backupId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @PostMapping("/{applicationId}/update/config/merge-by-name")
    public ResponseEntity<UpdateResponse> mergeConfigByName(@PathVariable String applicationId,
                                                             @RequestParam("file") MultipartFile file) {
        try {
            // Same response contract as updateConfig, but with no empty-file check here, so an
            // empty upload goes straight to mergeConfigByName.
            String backupId = multiAppService.mergeConfigByName(applicationId, file);
            return ResponseEntity.ok(new UpdateResponse(true, "Configuration merged successfully", backupId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @PostMapping("/{applicationId}/update/file")
    public ResponseEntity<UpdateResponse> updateOtherFile(@PathVariable String applicationId,
                                                          @RequestParam("file") MultipartFile file,
                                                          @RequestParam("targetPath") String targetPath) {
        try {
            // targetPath is a required form field passed to the service unchanged; the single
            // catch maps every exception to 400 with its message.
            String backupId = multiAppService.updateOtherFile(applicationId, file, targetPath);
            return ResponseEntity.ok(new UpdateResponse(true, "File updated successfully", backupId));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @PostMapping("/{applicationId}/update/batch")
    public ResponseEntity<UpdateResponse> performBatchUpdate(@PathVariable String applicationId,
                                                             @RequestParam(value = "executable", required = false) MultipartFile executable,
                                                             @RequestParam(value = "additionalFiles", required = false) MultipartFile[] additionalFiles,
                                                             @RequestParam(value = "additionalFilePaths", required = false) String[] additionalFilePaths,
                                                             @RequestParam(value = "directories", required = false) MultipartFile[] directories,
                                                             @RequestParam(value = "directoryPaths", required = false) String[] directoryPaths,
                                                             @RequestParam(value = "configFiles", required = false) MultipartFile[] mergeConfigFiles,
                                                             @RequestParam(value = "stopServiceBeforeUpdate", defaultValue = "true") boolean stopServiceBeforeUpdate) {
        try {
            // Omitted optional parts stay null in the request. The arrays are stored as sent, with
            // no check here that additionalFilePaths matches additionalFiles, or directoryPaths
            // matches directories, in length.
            ApplicationUpdateRequest request = new ApplicationUpdateRequest(applicationId);
            request.setExecutable(executable);
            request.setAdditionalFiles(additionalFiles);
            request.setAdditionalFilePaths(additionalFilePaths);
            // The form part is named configFiles but is stored as the merge config files of the
            // request.
            request.setMergeConfigFiles(mergeConfigFiles);
            request.setRestartAfterUpdate(stopServiceBeforeUpdate);
            request.setDirectoryFiles(directories);
            request.setDirectoryPaths(directoryPaths);
            BatchUpdateResult result = multiAppService.performBatchUpdate(applicationId, request);
            // The status follows result.isSuccess: 200 when true, otherwise 400 with the same
            // body, so a failed result still carries whatever backup id the service set.
            UpdateResponse response = new UpdateResponse(result.isSuccess(), result.getMessage(), result.getBackupId());
            if (result.isSuccess()) {
                return ResponseEntity.ok(response);
            } else {
                return ResponseEntity.badRequest().body(response);
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @PostMapping("/{applicationId}/stop")
    public ResponseEntity<UpdateResponse> stopApplication(@PathVariable String applicationId) {
        try {
            // A false return and a thrown exception both give 400; the response id is the
            // application id, not a backup id.
            boolean stopped = multiAppService.stopApplication(applicationId);
            if (stopped) {
                return ResponseEntity.ok(new UpdateResponse(true, "Application stopped successfully", applicationId));
            } else {
                return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, "Failed to stop application", applicationId));
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), applicationId));
        }
    }
    
    @PostMapping("/{applicationId}/start")
    public ResponseEntity<UpdateResponse> startApplication(@PathVariable String applicationId) {
        try {
            // Same mapping as stopApplication: false or an exception gives 400, true gives 200.
            boolean started = multiAppService.startApplication(applicationId);
            if (started) {
                return ResponseEntity.ok(new UpdateResponse(true, "Application started successfully", applicationId));
            } else {
                return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, "Failed to start application", applicationId));
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), applicationId));
        }
    }
    
    @PostMapping("/{applicationId}/restart")
    public ResponseEntity<UpdateResponse> restartApplication(@PathVariable String applicationId) {
        try {
            // Same mapping as stopApplication and startApplication.
            boolean restarted = multiAppService.restartApplication(applicationId);
            if (restarted) {
                return ResponseEntity.ok(new UpdateResponse(true, "Application restarted successfully", applicationId));
            } else {
                return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, "Failed to restart application", applicationId));
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), applicationId));
        }
    }
    
    @GetMapping("/{applicationId}/status")
    public ResponseEntity<UpdateResponse> getApplicationStatus(@PathVariable String applicationId) {
        try {
            // The call returns 200 with success=true whenever the check itself succeeds. The state
            // appears only in the message text, "Application status: RUNNING" or "Application
            // status: STOPPED", so a client reads it from there.
            boolean isRunning = multiAppService.isApplicationRunning(applicationId);
            String status = isRunning ? "RUNNING" : "STOPPED";
            return ResponseEntity.ok(new UpdateResponse(true, "Application status: " + status, applicationId));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), applicationId));
        }
    }
    
    @PostMapping("/{applicationId}/restore")
    public ResponseEntity<UpdateResponse> restoreBackup(@PathVariable String applicationId, 
                                                        @RequestParam("backupId") String backupId) {
        try {
            ApplicationConfig config = multiAppService.getApplication(applicationId);
            // A null configuration gives 400 with "Application not found:" and the requested
            // backup id.
            if (config == null) {
                return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, "Application not found: " + applicationId, backupId));
            }
            // The state is read before restoring, so the suffix describes the application as it
            // was beforehand, e.g. "Backup restored successfully (application was running)".
            boolean wasRunning = multiAppService.isApplicationRunning(applicationId);
            String statusMessage = wasRunning ? " (application was running)" : " (application was stopped)";
            // A false return gives 400 with the same state suffix; both outcomes use the backup id
            // as the response id.
            boolean restored = multiAppService.restoreBackup(applicationId, backupId);
            if (restored) {
                String message = "Backup restored successfully" + statusMessage;
                return ResponseEntity.ok(new UpdateResponse(true, message, backupId));
            } else {
                return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, "Failed to restore backup" + statusMessage, backupId));
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), backupId));
        }
    }
    
    @PostMapping("/{applicationId}/backup")
    public ResponseEntity<UpdateResponse> createBackup(@PathVariable String applicationId) {
        try {
            logger.info("Creating backup for application: {}", applicationId);
            // The new backup id becomes the response id. Any failure is logged with its stack
            // trace and returned as 400 with the message.
            String backupId = multiAppService.createBackup(applicationId);
            logger.info("Backup created successfully with ID: {}", backupId);
            return ResponseEntity.ok(new UpdateResponse(true, "Backup created successfully", backupId));
        } catch (Exception e) {
            logger.error("Error creating backup for application {}: {}", applicationId, e.getMessage(), e);
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @GetMapping("/{applicationId}/backups")
    public ResponseEntity<List<BackupInfo>> getAvailableBackups(@PathVariable String applicationId) {
        try {
            // The service's list is returned as is; any exception gives an empty 400.
            List<BackupInfo> backups = multiAppService.getAvailableBackups(applicationId);
            return ResponseEntity.ok(backups);
        } catch (Exception e) {
            return ResponseEntity.badRequest().build();
        }
    }
    
    @PostMapping("/config/save")
    public ResponseEntity<UpdateResponse> saveConfigurations() {
        try {
            // Reports only success or the exception message; the response id is null.
            multiAppService.saveApplicationConfigurations();
            return ResponseEntity.ok(new UpdateResponse(true, "Application configurations saved successfully", null));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    @PostMapping("/config/reload")
    public ResponseEntity<UpdateResponse> reloadConfigurations() {
        try {
            // Same response shape as saveConfigurations, calling reloadApplicationConfigurations.
            multiAppService.reloadApplicationConfigurations();
            return ResponseEntity.ok(new UpdateResponse(true, "Application configurations reloaded successfully", null));
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), null));
        }
    }
    
    // Windows Service Management Endpoints
    
    @PostMapping("/services/{serviceName}/install")
    public ResponseEntity<UpdateResponse> installService(@PathVariable String serviceName,
                                                         @RequestParam("executablePath") String executablePath,
                                                         @RequestParam("displayName") String displayName,
                                                         @RequestParam(value = "description", required = false) String description,
                                                         @RequestParam(value = "autoRestart", defaultValue = "true") boolean autoRestart,
                                                         @RequestParam(value = "serviceAccount", defaultValue = "LocalSystem") String serviceAccount,
                                                         @RequestParam(value = "servicePassword", required = false) String servicePassword) {
        // serviceAccount defaults to LocalSystem and autoRestart to true when omitted; description
        // and servicePassword stay null if not sent. IllegalArgumentException gives 400 and any
        // other exception 500, with the service name as response id.
        try {
            String result = deploymentService.installWindowsService(serviceName, executablePath, displayName, 
                                                                   description, autoRestart, serviceAccount, servicePassword);
            return ResponseEntity.ok(new UpdateResponse(true, result, serviceName));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                .body(new UpdateResponse(false, e.getMessage(), serviceName));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body(new UpdateResponse(false, "Service installation failed: " + e.getMessage(), serviceName));
        }
    }
    
    @DeleteMapping("/services/{serviceName}")
    public ResponseEntity<UpdateResponse> uninstallService(@PathVariable String serviceName) {
        try {
            // Every exception gives 500; on success the service's result string is the message.
            String result = deploymentService.uninstallWindowsService(serviceName);
            return ResponseEntity.ok(new UpdateResponse(true, result, serviceName));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body(new UpdateResponse(false, "Service uninstallation failed: " + e.getMessage(), serviceName));
        }
    }
    
    @GetMapping("/services/{serviceName}/exists")
    public ResponseEntity<UpdateResponse> checkServiceExists(@PathVariable String serviceName) {
        try {
            boolean exists = deploymentService.isWindowsServiceExists(serviceName);
            // The answer travels in the success flag itself: a missing service yields 200 with
            // success=false, while a failed check yields 500.
            return ResponseEntity.ok(new UpdateResponse(exists, 
                exists ? "Service exists" : "Service does not exist", serviceName));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body(new UpdateResponse(false, "Failed to check service: " + e.getMessage(), serviceName));
        }
    }
}
