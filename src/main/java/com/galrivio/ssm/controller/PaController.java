/*
 * Exposes two POST endpoints under /api/pa, scan and register. Each passes its JSON body to the
 * matching service and relays the service's response object. The response's own success flag picks
 * 200 or 400, and any exception is logged with its stack trace and turned into a 500 whose failure
 * response is built here. @CrossOrigin with origin * lets browser pages from any origin call both
 * endpoints.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ssm.dto.PaRegisterRequest;
import com.galrivio.ssm.dto.PaRegisterResponse;
import com.galrivio.ssm.dto.PaScanRequest;
import com.galrivio.ssm.dto.PaScanResponse;
import com.galrivio.ssm.service.IPaRegisterService;
import com.galrivio.ssm.service.IPaScanService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * PA scan and register endpoints.
 */
@RestController
@RequestMapping("/api/pa")
@CrossOrigin(origins = "*")
public class PaController {

    private static final Logger logger = LoggerFactory.getLogger(PaController.class);

    private final IPaScanService scanService;
    private final IPaRegisterService registerService;

    public PaController(IPaScanService scanService, IPaRegisterService registerService) {
        this.scanService = scanService;
        this.registerService = registerService;
    }

    /**
     * Runs a PA scan; a missing body is treated as an empty request.
     */
    @PostMapping("/scan")
    public ResponseEntity<PaScanResponse> scan(@RequestBody(required = false) PaScanRequest request) {
        try {
            PaScanResponse response = scanService.scan(request != null ? request : new PaScanRequest());
            // The service can report failure inside the response instead of throwing; such a
            // response is returned unchanged with status 400.
            if (response.isSuccess()) {
                return ResponseEntity.ok(response);
            }
            return ResponseEntity.badRequest().body(response);
        } catch (Exception e) {
            logger.error("PA scan failed: {}", e.getMessage(), e);
            // The fallback response has null in both remaining fields, and its message is prefixed
            // with "Scan failed:".
            return ResponseEntity.internalServerError()
                    .body(new PaScanResponse(false, "Scan failed: " + e.getMessage(), null, null));
        }
    }

    /**
     * Runs a PA register; a missing body is treated as an empty request.
     */
    @PostMapping("/register")
    public ResponseEntity<PaRegisterResponse> register(@RequestBody(required = false) PaRegisterRequest request) {
        try {
            PaRegisterResponse response = registerService.register(request != null ? request : new PaRegisterRequest());
            // Same rule as scan: the response's success flag chooses between 200 and 400 with the
            // same body.
            if (response.isSuccess()) {
                return ResponseEntity.ok(response);
            }
            return ResponseEntity.badRequest().body(response);
        } catch (Exception e) {
            logger.error("PA register failed: {}", e.getMessage(), e);
            // The fallback response has zero in both numeric fields and null in the last one.
            return ResponseEntity.internalServerError()
                    .body(new PaRegisterResponse(false, "Register failed: " + e.getMessage(), 0, 0, null));
        }
    }
}
