/*
 * Takes ZIP update packages for media servers under /api/ms-update. One endpoint has
 * MsUpdatePackageService parse a package into metadata. Another has MsUpdateProxyService send it
 * to a list of targets and returns per-target results, and an async variant instead returns a job
 * id that clients poll through the status endpoint. The upload endpoints run the same checks in
 * the same order: a non-empty file, a .zip name, then targets from an optional JSON string that
 * defaults to one localhost target. IllegalArgumentException maps to 400 and any other exception
 * to 500, each with the message in an error field.
 */
package com.galrivio.ssm.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.dto.MsUpdateJobStartResponse;
import com.galrivio.ssm.dto.MsUpdateJobStatusResponse;
import com.galrivio.ssm.dto.MsUpdatePackageInfo;
import com.galrivio.ssm.dto.MsUpdateProxyResponse;
import com.galrivio.ssm.dto.MsUpdateTargetRequest;
import com.galrivio.ssm.service.MsUpdatePackageService;
import com.galrivio.ssm.service.MsUpdateProxyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST API for Media Server Update Service operations.
 * Provides endpoints for parsing update packages and applying batch updates.
 */
@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/ms-update")
public class MsUpdateController {

    private static final Logger logger = LoggerFactory.getLogger(MsUpdateController.class);

    private final MsUpdatePackageService packageService;
    private final MsUpdateProxyService proxyService;
    /**
     * Built here rather than injected, so it has Jackson defaults. Only parseTargets uses it.
     */
    private final ObjectMapper objectMapper;

    public MsUpdateController(MsUpdatePackageService packageService, MsUpdateProxyService proxyService) {
        this.packageService = packageService;
        this.proxyService = proxyService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * POST /api/ms-update/parse-package
     * Parse an uploaded ZIP update package and return its metadata.
     */
    @PostMapping("/parse-package")
    public ResponseEntity<?> parsePackage(@RequestParam("file") MultipartFile file) {
        // An empty upload is rejected before the name check, and the same two checks repeat in
        // each upload endpoint.
        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "No file provided"));
        }

        String originalName = file.getOriginalFilename();
        // Only the client-supplied name is checked, case-insensitively, so "PKG.ZIP" passes. The
        // file content is not inspected here.
        if (originalName == null || !originalName.toLowerCase().endsWith(".zip")) {
            return ResponseEntity.badRequest().body(Map.of("error", "Only ZIP files are supported"));
        }

        try {
            MsUpdatePackageInfo info = packageService.parseUpdatePackage(file);
            return ResponseEntity.ok(info);
        } catch (IllegalArgumentException e) {
            logger.warn("MS update package parse error: {}", e.getMessage());
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            // Logged with the stack trace at error level, whereas the 400 path logs only the
            // message as a warning.
            logger.error("MS update package parse failed: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError()
                    .body(Map.of("error", "Failed to parse package: " + e.getMessage()));
        }
    }

    /**
     * POST /api/ms-update/apply-batch-proxy
     * Forward the update package to each target via the proxy service and return per-target results.
     *
     * @param file    the ZIP update package (multipart file)
     * @param targets JSON array of {@code { "name": "...", "ip": "...", "ssmPort": 9443 }} objects
     */
    @PostMapping("/apply-batch-proxy")
    public ResponseEntity<?> applyBatchProxy(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "targets", required = false) String targetsJson) {

        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "No file provided"));
        }

        String originalName = file.getOriginalFilename();
        if (originalName == null || !originalName.toLowerCase().endsWith(".zip")) {
            return ResponseEntity.badRequest().body(Map.of("error", "Only ZIP files are supported"));
        }

        try {
            // Parsing happens inside the try, so JSON errors reach the catch blocks. Malformed
            // JSON raises a Jackson exception, which is not an IllegalArgumentException, so it is
            // answered with 500.
            List<MsUpdateTargetRequest> targets = parseTargets(targetsJson);
            // Reached when the JSON array is empty or every entry lacked an ip. An absent or blank
            // parameter never gets here, because it yields the localhost default.
            if (targets.isEmpty()) {
                return ResponseEntity.badRequest().body(Map.of("error", "No target systems provided"));
            }

            // The HTTP reply is sent only after this call returns with the per-target results.
            MsUpdateProxyResponse response = proxyService.proxyBatchUpdate(file, targets);
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException e) {
            logger.warn("MS update proxy validation failed: {}", e.getMessage());
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            logger.error("MS update proxy failed: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError()
                    .body(Map.of("error", "Failed to apply updates via proxy: " + e.getMessage()));
        }
    }

    /**
     * POST /api/ms-update/apply-batch-proxy-async
     * Starts an asynchronous proxy update job and returns a jobId so the client can poll status.
     */
    @PostMapping("/apply-batch-proxy-async")
    public ResponseEntity<?> applyBatchProxyAsync(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "targets", required = false) String targetsJson) {

        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "No file provided"));
        }

        String originalName = file.getOriginalFilename();
        if (originalName == null || !originalName.toLowerCase().endsWith(".zip")) {
            return ResponseEntity.badRequest().body(Map.of("error", "Only ZIP files are supported"));
        }

        try {
            List<MsUpdateTargetRequest> targets = parseTargets(targetsJson);
            if (targets.isEmpty()) {
                return ResponseEntity.badRequest().body(Map.of("error", "No target systems provided"));
            }

            // Returns as soon as the service hands back a job id. The count echoed to the client
            // is the number of targets left after filtering.
            String jobId = proxyService.startProxyBatchUpdateJob(file, targets);
            MsUpdateJobStartResponse response = new MsUpdateJobStartResponse(
                    true,
                    "Batch update job started",
                    jobId,
                    targets.size()
            );
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException e) {
            logger.warn("MS async update validation failed: {}", e.getMessage());
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            logger.error("MS async update failed to start: {}", e.getMessage(), e);
            return ResponseEntity.internalServerError()
                    .body(Map.of("error", "Failed to start async update: " + e.getMessage()));
        }
    }

    /**
     * GET /api/ms-update/apply-batch-proxy-async/{jobId}
     * Returns the current status of an async job.
     */
    @GetMapping("/apply-batch-proxy-async/{jobId}")
    public ResponseEntity<?> getAsyncBatchJobStatus(@PathVariable("jobId") String jobId) {
        // A null status means the service does not know the id, and that is answered with 400
        // rather than 404.
        MsUpdateJobStatusResponse status = proxyService.getJobStatus(jobId);
        if (status == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "Unknown jobId: " + jobId));
        }
        return ResponseEntity.ok(status);
    }

    /** Parse the targets JSON parameter into a list of target descriptors; defaults to localhost. */
    private List<MsUpdateTargetRequest> parseTargets(String targetsJson) throws Exception {
        // Null or blank input gives a single target whose name and ip are both localhost, on port
        // 9443.
        if (targetsJson == null || targetsJson.isBlank()) {
            return List.of(new MsUpdateTargetRequest("localhost", "localhost", 9443));
        }
        List<MsUpdateTargetRequest> parsed = objectMapper.readValue(targetsJson,
                new TypeReference<List<MsUpdateTargetRequest>>() {});
        List<MsUpdateTargetRequest> valid = new ArrayList<>();
        // Null entries and entries with no ip are skipped without error. A missing, zero or
        // negative ssmPort is replaced with 9443 on the parsed object itself. For example,
        // [{"ip":"host-a","ssmPort":0},{"name":"x"}] yields one target, host-a on port 9443.
        for (MsUpdateTargetRequest t : parsed) {
            if (t == null || t.getIp() == null || t.getIp().isBlank()) continue;
            if (t.getSsmPort() == null || t.getSsmPort() <= 0) t.setSsmPort(9443);
            valid.add(t);
        }
        return valid;
    }
}
