package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.ApplicationDeployRequest;

import org.springframework.web.multipart.MultipartFile;

/**
 * Service interface for deploying new applications
 */
public interface IApplicationDeploymentService {
    
    /**
     * Deploy a new application
     * @param request Deployment request
     * @param executableFile Executable file
     * @return Deployment result message
     */
    String deployApplication(ApplicationDeployRequest request, MultipartFile executableFile) throws Exception;
    
    /**
     * Install application as Windows service
     * @param serviceName Service name
     * @param serviceDisplayName Service display name
     * @param serviceDescription Service description
     * @param executablePath Path to executable
     * @param autoStart Whether to auto-start the service
     * @param nssmExePath Path to nssm.exe
     * @param javaExePath Path to java executable
     * @return Installation result message
     */
    String installWindowsService(String serviceName, String serviceDisplayName, String serviceDescription, 
                               String executablePath, boolean autoStart, String nssmExePath, String javaExePath) throws Exception;
    
    /**
     * Uninstall Windows service
     * @param serviceName Service name
     * @return Uninstallation result message
     */
    String uninstallWindowsService(String serviceName) throws Exception;
    
    /**
     * Check if Windows service exists
     * @param serviceName Service name
     * @return true if service exists, false otherwise
     */
    boolean isWindowsServiceExists(String serviceName);
}
