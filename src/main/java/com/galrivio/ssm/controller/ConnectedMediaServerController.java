/*
 * Exposes connected media-server data from ConnectedMediaServerService under
 * /api/connected-media-servers. The GET only reads the current state, while POST /refresh first
 * asks the service to enable and refresh and then reads the same state. Both return one JSON
 * object with applicable, servers and error keys in that order, so a client can parse either reply
 * the same way.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ssm.service.ConnectedMediaServerService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/connected-media-servers")
public class ConnectedMediaServerController {

    private final ConnectedMediaServerService connectedMsService;

    public ConnectedMediaServerController(ConnectedMediaServerService connectedMsService) {
        this.connectedMsService = connectedMsService;
    }

    @GetMapping
    public ResponseEntity<Map<String, Object>> getConnectedMediaServers() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("applicable", connectedMsService.isApplicable());
        result.put("servers", connectedMsService.getConnectedMediaServers());
        // The reply is 200 even when the service reports an error, so callers must inspect the
        // error key themselves.
        result.put("error", connectedMsService.getLastError());
        return ResponseEntity.ok(result);
    }

    @PostMapping("/refresh")
    public ResponseEntity<Map<String, Object>> refreshConnectedMediaServers() {
        // The refresh runs before the three reads, so the response shows its outcome. If this call
        // throws, no body is built here.
        connectedMsService.enableAndRefreshConnectedMediaServers();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("applicable", connectedMsService.isApplicable());
        result.put("servers", connectedMsService.getConnectedMediaServers());
        result.put("error", connectedMsService.getLastError());
        return ResponseEntity.ok(result);
    }
}
