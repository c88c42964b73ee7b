/*
 * Exposes the SSM management API under /api/ssm: reading and changing runtime feature flags,
 * writing application properties, uploading a new JAR or JRE, and shutting the application down.
 * The settings endpoints read from and write to four config objects. A PUT first persists the
 * flags through the properties service and only then copies them into those objects. The update
 * endpoints hand off to the update services, answering 200 when the result succeeds, 400 when it
 * fails, and 500 on an exception. completeSelfUpdate runs the properties, JAR and JRE steps in
 * that order, collects one message per step, and shuts down only when every supplied step
 * succeeded.
 */
package com.galrivio.ssm.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.certmanager.CertificateConfig;
import com.galrivio.ssm.dto.SsmCompleteSelfUpdateResponse;
import com.galrivio.ssm.dto.SsmJreUpdateResponse;
import com.galrivio.ssm.dto.SsmPropertiesUpdateRequest;
import com.galrivio.ssm.dto.SsmPropertiesUpdateResponse;
import com.galrivio.ssm.dto.UpdateResponse;
import com.galrivio.ssm.mysql.MySQLConfig;
import com.galrivio.ssm.service.ISoftwareUpdateService;
import com.galrivio.ssm.service.ISsmJreUpdateService;
import com.galrivio.ssm.service.ISsmPropertiesUpdateService;
import com.galrivio.ssm.ssms_mysql.SSMSMySQLConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST Controller for SSM configuration management.
 * Handles SSM settings, properties, JAR and JRE updates.
 */
@RestController
@RequestMapping("/api/ssm")
@CrossOrigin(origins = "*")
public class SsmConfigController {
    
    private static final Logger logger = LoggerFactory.getLogger(SsmConfigController.class);

    /**
     * The four config objects are read by getSettings and changed by applySettingsToMemory, so any
     * change made here is seen by every other holder of the same instances.
     */
    private final ISsmPropertiesUpdateService ssmPropertiesUpdateService;
    private final MultiApplicationConfig multiAppConfig;
    private final CertificateConfig certConfig;
    private final MySQLConfig mysqlConfig;
    private final SSMSMySQLConfig ssmsMySQLConfig;
    private final ISsmJreUpdateService ssmJreUpdateService;
    private final ISoftwareUpdateService softwareUpdateService;

    /**
     * All collaborators arrive through the constructor, so the final fields are set once and the
     * controller keeps no other state.
     */
    public SsmConfigController(ISsmPropertiesUpdateService ssmPropertiesUpdateService,
                              MultiApplicationConfig multiAppConfig,
                              CertificateConfig certConfig,
                              MySQLConfig mysqlConfig,
                              SSMSMySQLConfig ssmsMySQLConfig,
                              ISsmJreUpdateService ssmJreUpdateService,
                              ISoftwareUpdateService softwareUpdateService) {
        this.ssmPropertiesUpdateService = ssmPropertiesUpdateService;
        this.ssmJreUpdateService = ssmJreUpdateService;
        this.multiAppConfig = multiAppConfig;
        this.certConfig = certConfig;
        this.mysqlConfig = mysqlConfig;
        this.ssmsMySQLConfig = ssmsMySQLConfig;
        this.softwareUpdateService = softwareUpdateService;
    }

    /**
     * Builds a nested JSON object with the groups dashboard, serviceRestart, certificate and
     * mysql, in that order because LinkedHashMap keeps insertion order. The inner keys are the
     * same keys updateSettings accepts, but PUT takes them as one flat map, for example
     * {"monitorEnabled": false}.
     */
    @GetMapping("/settings")
    public ResponseEntity<Map<String, Object>> getSettings() {
        Map<String, Object> settings = new LinkedHashMap<>();

        // Dashboard
        Map<String, Object> dashboard = new LinkedHashMap<>();
        // Values are read live on each call, so a successful PUT shows up here right away, without
        // a restart.
        dashboard.put("serviceControlsEnabled", multiAppConfig.isServiceControlsEnabled());
        settings.put("dashboard", dashboard);

        // Service Restart
        Map<String, Object> serviceRestart = new LinkedHashMap<>();
        serviceRestart.put("enableServiceRestart", multiAppConfig.isEnableServiceRestart());
        serviceRestart.put("paRestartEnabled", multiAppConfig.isPaRestartEnabled());
        serviceRestart.put("eaRestartEnabled", multiAppConfig.isEaRestartEnabled());
        serviceRestart.put("msRestartEnabled", multiAppConfig.isMsRestartEnabled());
        settings.put("serviceRestart", serviceRestart);

        // Certificate
        Map<String, Object> certificate = new LinkedHashMap<>();
        certificate.put("updateMsCert", certConfig.isUpdateMsCert());
        settings.put("certificate", certificate);

        // MySQL
        Map<String, Object> mysql = new LinkedHashMap<>();
        mysql.put("monitorEnabled", mysqlConfig.isMonitorEnabled());
        mysql.put("recoveryEnabled", mysqlConfig.isRecoveryEnabled());
        // runnerEnabled is grouped under mysql but is read from the separate SSMSMySQLConfig
        // object, not from mysqlConfig.
        mysql.put("runnerEnabled", ssmsMySQLConfig.isEnabled());
        settings.put("mysql", mysql);

        return ResponseEntity.ok(settings);
    }

    /**
     * Accepts a flat map of setting name to Boolean, persists the known keys as properties, then
     * mirrors them into memory.
     */
    @PutMapping("/settings")
    public ResponseEntity<SsmPropertiesUpdateResponse> updateSettings(@RequestBody Map<String, Boolean> settings) {
        // A missing or empty body is rejected with 400 before anything is written.
        if (settings == null || settings.isEmpty()) {
            return ResponseEntity.badRequest().body(
                    new SsmPropertiesUpdateResponse(false, "No settings provided", null, null));
        }

        // Map setting keys to property file keys
        Map<String, String> propertyMap = new LinkedHashMap<>();
        // Each friendly key is translated to its property key. Unknown keys are logged and skipped
        // rather than rejected. For example, {"monitorEnabled": true, "foo": false} gives a
        // one-entry map ssm.mysql.monitor-enabled = "true".
        for (Map.Entry<String, Boolean> entry : settings.entrySet()) {
            String propKey = mapSettingToPropertyKey(entry.getKey());
            if (propKey != null) {
                // String.valueOf turns a JSON null value into the text "null".
                // applySettingsToMemory, by contrast, skips null values.
                propertyMap.put(propKey, String.valueOf(entry.getValue()));
            } else {
                logger.warn("Unknown setting key ignored: {}", entry.getKey());
            }
        }

        // Reached when every supplied key was unknown, so there is nothing to write and the
        // request gets 400.
        if (propertyMap.isEmpty()) {
            return ResponseEntity.badRequest().body(
                    new SsmPropertiesUpdateResponse(false, "No valid settings to update", null, null));
        }

        // Write to properties file and update in-memory config
        SsmPropertiesUpdateRequest request = new SsmPropertiesUpdateRequest();
        request.setProperties(propertyMap);
        // The restart flag is forced off, so changing a setting through this endpoint never asks
        // the properties service for a restart.
        request.setRestartAfterUpdate(false);

        try {
            // The file is written first, and in-memory state changes only afterwards.
            SsmPropertiesUpdateResponse response = ssmPropertiesUpdateService.updateProperties(request);
            if (response.isSuccess()) {
                // Memory is updated only after the properties service reports success, so a failed
                // write leaves the running flags as they were. The original friendly-key map is
                // passed in, not propertyMap.
                applySettingsToMemory(settings);
            }
            // A failure reported by the service becomes 400 with the service's own response as the
            // body.
            return response.isSuccess() ? ResponseEntity.ok(response) : ResponseEntity.badRequest().body(response);
        } catch (Exception e) {
            // If the service throws, nothing has been applied to memory and the caller gets 500
            // with null backup path and config.
            logger.error("Error updating settings: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError().body(
                    new SsmPropertiesUpdateResponse(false, "Failed to update settings: " + e.getMessage(), null, null));
        }
    }

    /**
     * Translates a setting name from the API into its property-file key. This switch,
     * applySettingsToMemory and getSettings must list the same names, so adding a setting means
     * changing all three.
     */
    private String mapSettingToPropertyKey(String settingKey) {
        return switch (settingKey) {
            case "serviceControlsEnabled" -> "ssm.app-manager.service-controls-enabled";
            case "enableServiceRestart" -> "ssm.app-manager.enable-service-restart";
            case "paRestartEnabled" -> "ssm.app-manager.pa-restart-enabled";
            case "eaRestartEnabled" -> "ssm.app-manager.ea-restart-enabled";
            case "msRestartEnabled" -> "ssm.app-manager.ms-restart-enabled";
            case "updateMsCert" -> "ssm.cert-manager.updateMsCert";
            case "monitorEnabled" -> "ssm.mysql.monitor-enabled";
            case "recoveryEnabled" -> "ssm.mysql.recovery-enabled";
            case "runnerEnabled" -> "ssm.mysql.runner.enabled";
            // null tells updateSettings that the key is unknown, so it is logged and dropped.
            default -> null;
        };
    }

    /**
     * Copies each accepted setting onto the matching config object so the change takes effect
     * without reloading the properties file.
     */
    private void applySettingsToMemory(Map<String, Boolean> settings) {
        settings.forEach((key, value) -> {
            // A null value is skipped, so no setter is called with a missing value.
            if (value == null) return;
            // Keys that match no case, such as names the mapping above ignored, fall through
            // without any action.
            switch (key) {
                case "serviceControlsEnabled" -> multiAppConfig.setServiceControlsEnabled(value);
                case "enableServiceRestart" -> multiAppConfig.setEnableServiceRestart(value);
                case "paRestartEnabled" -> multiAppConfig.setPaRestartEnabled(value);
                case "eaRestartEnabled" -> multiAppConfig.setEaRestartEnabled(value);
                case "msRestartEnabled" -> multiAppConfig.setMsRestartEnabled(value);
                case "updateMsCert" -> certConfig.setUpdateMsCert(value);
                case "monitorEnabled" -> mysqlConfig.setMonitorEnabled(value);
                case "recoveryEnabled" -> mysqlConfig.setRecoveryEnabled(value);
                case "runnerEnabled" -> ssmsMySQLConfig.setEnabled(value);
            }
        });
    }

    /**
     * Updates SSM application properties.
     * 
     * @param request Contains properties map and restart flag
     * @return Response with status, backup path, and current configuration
     */
    @PostMapping("/update-properties")
    public ResponseEntity<SsmPropertiesUpdateResponse> updateProperties(
            @RequestBody SsmPropertiesUpdateRequest request) {
        
        try {
            // The logged count falls back to 0 and the flag to false when the request or its map
            // is null, so the log line itself cannot throw.
            logger.info("Received SSM properties update request (properties count: {}, restartAfterUpdate: {})",
                    request != null && request.getProperties() != null ? request.getProperties().size() : 0,
                    request != null && request.isRestartAfterUpdate());
            
            // The request is passed on unchanged, including the caller's restartAfterUpdate flag,
            // unlike updateSettings, which forces it off.
            SsmPropertiesUpdateResponse response = ssmPropertiesUpdateService.updateProperties(request);
            
            if (response.isSuccess()) {
                return ResponseEntity.ok(response);
            } else {
                // A failed result is returned with 400 so the caller still sees the service's
                // message and any fields it filled in.
                return ResponseEntity.badRequest().body(response);
            }
            
        } catch (Exception e) {
            logger.error("Error during SSM properties update: {}", e.getMessage(), e);
            // An exception from the service becomes 500, with null for the backup path and current
            // configuration.
            return ResponseEntity.internalServerError()
                    .body(new SsmPropertiesUpdateResponse(
                            false,
                            "Failed to update properties: " + e.getMessage(),
                            null,
                            null
                    ));
        }
    }
    
    /**
     * Uploads and processes an SSM JRE update from a zip file.
     * 
     * @param jreZipFile The JRE zip file to upload
     * @param restartAfterUpdate Passed on to the JRE update service
     * @return Response with status, paths, and update information
     */
    @PostMapping("/updateJre")
    public ResponseEntity<SsmJreUpdateResponse> updateSsmJre(
            @RequestParam("jreZipFile") MultipartFile jreZipFile,
            @RequestParam(value = "restartAfterUpdate", defaultValue = "false") boolean restartAfterUpdate) {
        
        try {
            // Logs the uploaded file's name, or the text "null" when no file object was bound.
            logger.info("Received SSM JRE update request (file: {}, restartAfterUpdate: {})",
                    jreZipFile != null ? jreZipFile.getOriginalFilename() : "null",
                    restartAfterUpdate);
            
            // The restart flag from the form is passed straight to the JRE service, which decides
            // what a restart means.
            SsmJreUpdateResponse response = ssmJreUpdateService.updateJre(jreZipFile, restartAfterUpdate);
            
            if (response.isSuccess()) {
                return ResponseEntity.ok(response);
            } else {
                return ResponseEntity.badRequest().body(response);
            }
            
        } catch (Exception e) {
            logger.error("Error during SSM JRE update: {}", e.getMessage(), e);
            // An exception becomes 500 with null paths in the response.
            return ResponseEntity.internalServerError()
                    .body(new SsmJreUpdateResponse(
                            false,
                            "Failed to update JRE: " + e.getMessage(),
                            null,
                            null
                    ));
        }
    }

    /**
     * Completes a full SSM self-update by optionally updating properties,
     * uploading a new JAR, and/or staging a new JRE — all in a single call.
     * After completing the requested updates, optionally shuts the app down.
     *
     * Form-data fields:
     *   - propertiesJson    (optional) — JSON string of key-value pairs to update
     *   - jarFile           (optional) — New SSM JAR to upload
     *   - jreZipFile        (optional) — New JRE zip to stage
     *   - restartAfterUpdate (default false) — Shutdown after all updates succeed
     *
     * At least one of propertiesJson, jarFile, or jreZipFile must be provided.
     *
     * @return Combined result for each update step
     */
    @PostMapping("/completeSelfUpdate")
    public ResponseEntity<SsmCompleteSelfUpdateResponse> completeSelfUpdate(
            @RequestParam(value = "propertiesJson", required = false) String propertiesJson,
            @RequestParam(value = "jarFile", required = false) MultipartFile jarFile,
            @RequestParam(value = "jreZipFile", required = false) MultipartFile jreZipFile,
            @RequestParam(value = "restartAfterUpdate", defaultValue = "false") boolean restartAfterUpdate) {

        // The properties flag is logged as propertiesJson != null, while hasProperties below also
        // requires non-blank text, so a blank string logs as true but is treated as absent.
        logger.info("Received complete self-update request (properties={}, jar={}, jre={}, restart={})",
                propertiesJson != null, (jarFile != null && !jarFile.isEmpty()),
                (jreZipFile != null && !jreZipFile.isEmpty()), restartAfterUpdate);

        // Validate that at least one update item is provided
        boolean hasProperties = propertiesJson != null && !propertiesJson.isBlank();
        // An uploaded part with no content counts as absent, just like a missing part.
        boolean hasJar = jarFile != null && !jarFile.isEmpty();
        boolean hasJre = jreZipFile != null && !jreZipFile.isEmpty();

        // If none of the three inputs is usable, the request gets 400 and no step runs.
        if (!hasProperties && !hasJar && !hasJre) {
            return ResponseEntity.badRequest().body(
                    new SsmCompleteSelfUpdateResponse(false, "No updates provided. Supply at least one of: propertiesJson, jarFile, jreZipFile"));
        }

        // The success flag set here is provisional and is overwritten from overallSuccess before
        // returning.
        SsmCompleteSelfUpdateResponse result = new SsmCompleteSelfUpdateResponse(true, null);
        List<String> messages = new ArrayList<>();
        // Any failing step clears overallSuccess, but later steps still run, so a failed
        // properties step does not stop the JAR or JRE upload.
        boolean overallSuccess = true;

        // ── Step 1: Properties update ──
        if (hasProperties) {
            try {
                // The JSON text is parsed into a string-to-string map. Malformed JSON throws here
                // and is reported by the catch below as a properties error.
                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> propMap = mapper.readValue(propertiesJson,
                        new TypeReference<Map<String, String>>() {});
                SsmPropertiesUpdateRequest propRequest = new SsmPropertiesUpdateRequest();
                propRequest.setProperties(propMap);
                // Restart is off for this step because the shutdown decision is made once, in step
                // 4.
                propRequest.setRestartAfterUpdate(false);

                SsmPropertiesUpdateResponse propResponse = ssmPropertiesUpdateService.updateProperties(propRequest);
                result.setPropertiesUpdated(propResponse.isSuccess());
                // The backup path and current config are copied even when the update failed, so
                // whatever the service returned reaches the caller.
                result.setPropertiesBackupPath(propResponse.getBackupPath());
                result.setCurrentConfig(propResponse.getCurrentConfig());

                if (propResponse.isSuccess()) {
                    logger.info("completeSelfUpdate — Properties updated successfully (backup: {})",
                            propResponse.getBackupPath());
                    messages.add("Properties updated successfully");
                } else {
                    overallSuccess = false;
                    messages.add("Properties update failed: " + propResponse.getMessage());
                }
            } catch (Exception e) {
                // On an exception, propertiesUpdated is set false and the backup path and config
                // fields are left unset.
                overallSuccess = false;
                result.setPropertiesUpdated(false);
                messages.add("Properties update error: " + e.getMessage());
                logger.error("Properties update failed during completeSelfUpdate: {}", e.getMessage(), e);
            }
        }

        // ── Step 2: JAR update ──
        if (hasJar) {
            try {
                // The upload service returns only a path. Success is assumed when it returns, and
                // any exception counts as failure.
                String uploadedPath = softwareUpdateService.uploadSSMJarFile(jarFile);
                result.setJarUpdated(true);
                result.setJarUploadPath(uploadedPath);
                logger.info("completeSelfUpdate — JAR uploaded successfully to {}", uploadedPath);
                messages.add("JAR uploaded to " + uploadedPath);
            } catch (Exception e) {
                overallSuccess = false;
                result.setJarUpdated(false);
                messages.add("JAR upload failed: " + e.getMessage());
                logger.error("JAR upload failed during completeSelfUpdate: {}", e.getMessage(), e);
            }
        }

        // ── Step 3: JRE update ──
        if (hasJre) {
            try {
                // Pass restartAfterUpdate=false here because we handle shutdown ourselves at the end
                SsmJreUpdateResponse jreResponse = ssmJreUpdateService.updateJre(jreZipFile, false);
                // The JRE service's own success flag and staged path are copied across, whether or
                // not it succeeded.
                result.setJreUpdated(jreResponse.isSuccess());
                result.setJreStagedPath(jreResponse.getJrePath());

                if (jreResponse.isSuccess()) {
                    logger.info("completeSelfUpdate — JRE staged successfully (staged: {})",
                            jreResponse.getJrePath());
                    messages.add("JRE staged for update");
                } else {
                    overallSuccess = false;
                    messages.add("JRE update failed: " + jreResponse.getMessage());
                }
            } catch (Exception e) {
                overallSuccess = false;
                result.setJreUpdated(false);
                messages.add("JRE update error: " + e.getMessage());
                logger.error("JRE update failed during completeSelfUpdate: {}", e.getMessage(), e);
            }
        }

        // ── Step 4: Shutdown if requested ──
        if (restartAfterUpdate && overallSuccess) {
            // Shutdown runs only when it was requested and every supplied step succeeded. A failed
            // shutdown adds a message but leaves overallSuccess true, so the reply can be 200 with
            // restartInitiated unset.
            try {
                logger.info("restartAfterUpdate=true — initiating application shutdown");
                softwareUpdateService.shutdownApplication();
                result.setRestartInitiated(true);
                messages.add("Application shutdown initiated");
            } catch (Exception e) {
                messages.add("Shutdown failed: " + e.getMessage());
                logger.error("Shutdown failed during completeSelfUpdate: {}", e.getMessage(), e);
            }
        }

        result.setSuccess(overallSuccess);
        // Step messages are joined with "; ". For example, a good properties step and a failed JAR
        // upload give "Properties updated successfully; JAR upload failed: …" together with a 400
        // status.
        result.setMessage(String.join("; ", messages));

        // The status reflects the steps only: 200 when all supplied steps succeeded, otherwise 400
        // with the per-step detail in the body.
        return overallSuccess
                ? ResponseEntity.ok(result)
                : ResponseEntity.badRequest().body(result);
    }

    /**
     * Uploads a new SSM jar file and triggers a shutdown.
     * 
     * @param jarFile The new SSM jar file to upload
     * @return Result message from the software update service
     */
    @PostMapping("/jar-update/update-and-shutdown")
    public ResponseEntity<UpdateResponse> uploadSSMJarAndShutdown(@RequestParam("jarFile") MultipartFile jarFile) {
        try {
            logger.info("Received SSM jar upload request. File name: {}", 
                jarFile != null ? jarFile.getOriginalFilename() : "null");
            
            // The service does both the upload and the shutdown and returns a message, which is
            // echoed back with the fixed tag SSM_UPDATE.
            String result = softwareUpdateService.uploadSSMJarAndShutdown(jarFile);
            
            return ResponseEntity.ok(new UpdateResponse(true, result, "SSM_UPDATE"));
            
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid request for SSM jar upload: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, e.getMessage(), "SSM_UPDATE"));
                    
        } catch (Exception e) {
            logger.error("Error during SSM jar upload and shutdown: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError()
                    .body(new UpdateResponse(
                            false, 
                            "Failed to upload SSM jar and shutdown: " + e.getMessage(), 
                            "SSM_UPDATE"));
        }
    }
    
    /**
     * Creates the SoftwareUpdates folder, or verifies that it exists.
     * 
     * @return The path where the SoftwareUpdates folder is located.
     */
    @PostMapping("/jar-update/create-folder")
    public ResponseEntity<UpdateResponse> createSoftwareUpdatesFolder() {
        try {
            // The returned folder path appears twice in the reply: inside the message and in the
            // third field.
            String folderPath = softwareUpdateService.createSoftwareUpdatesFolder();
            
            return ResponseEntity.ok(new UpdateResponse(
                    true,
                    "SoftwareUpdates folder created/verified at: " + folderPath,
                    folderPath
            ));
            
        } catch (Exception e) {
            // Failures are returned as 500 with a null third field and, unlike the other handlers,
            // are not logged here.
            return ResponseEntity.internalServerError()
                    .body(new UpdateResponse(
                            false,
                            "Failed to create SoftwareUpdates folder: " + e.getMessage(),
                            null
                    ));
        }
    }
    
    /**
     * Uploads a new SSM jar file without shutting down.
     * 
     * Use this endpoint when you want to upload the file and handle the shutdown separately.
     * 
     * @param jarFile The new SSM jar file to upload
     * @return Success message with the full path where the file was saved
     */
    @PostMapping("/jar-update/upload-jar")
    public ResponseEntity<UpdateResponse> uploadSSMJarFileOnly(@RequestParam("jarFile") MultipartFile jarFile) {
        try {
            // Same upload call as step 2 of completeSelfUpdate, but no shutdown follows.
            String uploadedFilePath = softwareUpdateService.uploadSSMJarFile(jarFile);
            
            return ResponseEntity.ok(new UpdateResponse(
                    true,
                    "SSM jar file uploaded successfully to: " + uploadedFilePath,
                    uploadedFilePath
            ));
            
        } catch (IllegalArgumentException e) {
            // The exception message is passed to the caller unchanged as the 400 body text.
            return ResponseEntity.badRequest()
                    .body(new UpdateResponse(false, e.getMessage(), null));
                    
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(new UpdateResponse(
                            false,
                            "Failed to upload SSM jar file: " + e.getMessage(),
                            null
                    ));
        }
    }
    
    /**
     * Triggers a shutdown of the SSM application.
     * This endpoint can be called independently to initiate a shutdown.
     * 
     * @return Success message indicating that shutdown has been initiated
     */
    @PostMapping("/jar-update/shutdown")
    public ResponseEntity<UpdateResponse> shutdownApplication() {
        try {
            // The success reply is built only after shutdownApplication returns without throwing.
            // Any exception gives 500 with the tag SHUTDOWN.
            softwareUpdateService.shutdownApplication();
            
            return ResponseEntity.ok(new UpdateResponse(
                    true,
                    "Application shutdown initiated successfully",
                    "SHUTDOWN"
            ));
            
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(new UpdateResponse(
                            false,
                            "Failed to shutdown application: " + e.getMessage(),
                            "SHUTDOWN"
                    ));
        }
    }

}
