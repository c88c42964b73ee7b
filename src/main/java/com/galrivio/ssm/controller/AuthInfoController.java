/*
 * Serves GET /api/auth/oidc-status, which reports whether OidcSettingsConfig has OIDC sign-in
 * enabled. Only when it is enabled, the response also gives the relative path a browser should
 * open to start single sign-on.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ssm.security.OidcSettingsConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/auth")
public class AuthInfoController {

    private final OidcSettingsConfig oidcSettingsConfig;

    public AuthInfoController(OidcSettingsConfig oidcSettingsConfig) {
        this.oidcSettingsConfig = oidcSettingsConfig;
    }

    @GetMapping("/oidc-status")
    public ResponseEntity<Map<String, Object>> getOidcStatus() {
        // The LinkedHashMap keeps oidcEnabled first in the JSON, and when OIDC is disabled it is
        // the only key.
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("oidcEnabled", oidcSettingsConfig.isOidcEnabled());
        if (oidcSettingsConfig.isOidcEnabled()) {
            // Spring Security's /oauth2/authorization/{registrationId} entry point, here with the
            // client registration id ssm-oidc.
            status.put("ssoLoginUrl", "/oauth2/authorization/ssm-oidc");
        }
        return ResponseEntity.ok(status);
    }
}
