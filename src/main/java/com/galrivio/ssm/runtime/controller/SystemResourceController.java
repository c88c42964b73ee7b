/*
 * Serves GET /api/system/resources by returning the single SystemResourceInfo from
 * SystemResourceService directly as the response body. The controller holds no state beyond the
 * injected service.
 */
package com.galrivio.ssm.runtime.controller;

import com.galrivio.ssm.runtime.dto.SystemResourceInfo;
import com.galrivio.ssm.runtime.service.SystemResourceService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for system resource endpoints
 */
@RestController
@RequestMapping("/api/system")
public class SystemResourceController {
    
    private final SystemResourceService systemResourceService;
    
    public SystemResourceController(SystemResourceService systemResourceService) {
        this.systemResourceService = systemResourceService;
    }
    
    @GetMapping("/resources")
    public SystemResourceInfo getSystemResources() {
        return systemResourceService.getSystemResources();
    }
}
