/*
 * Exposes GET /api/applications/runtime, which returns the list produced by
 * ApplicationRuntimeService for all applications directly as the response body. The request takes
 * no parameters, and the list is not filtered or transformed.
 */
package com.galrivio.ssm.runtime.controller;

import com.galrivio.ssm.runtime.dto.ApplicationRuntimeInfo;
import com.galrivio.ssm.runtime.service.ApplicationRuntimeService;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for application runtime endpoints
 */
@RestController
@RequestMapping("/api/applications")
public class ApplicationRuntimeController {
    
    private final ApplicationRuntimeService applicationRuntimeService;
    
    public ApplicationRuntimeController(ApplicationRuntimeService applicationRuntimeService) {
        this.applicationRuntimeService = applicationRuntimeService;
    }
    
    @GetMapping("/runtime")
    public List<ApplicationRuntimeInfo> getRuntime() {
        return applicationRuntimeService.getRuntimeForAllApplications();
    }
}
