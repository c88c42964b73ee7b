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
     * @param zipFile Zip file holding the application
     * @return Deployment result message
     */
    String deployApplication(ApplicationDeployRequest request, MultipartFile zipFile) throws Exception;
    
    /**
     * Install application as Windows service
     * @param serviceName Service name
     * @param serviceExecutablePath Path to the service executable
     * @param serviceDisplayName Service display name
     * @param serviceDescription Service description
     * @param autoRestart Whether to restart the service on failure
     * @param serviceAccount Account the service runs as
     * @param servicePassword Password of that account
     * @return Installation result message
     */
    String installWindowsService(String serviceName, String serviceExecutablePath, String serviceDisplayName, 
                               String serviceDescription, boolean autoRestart, String serviceAccount, String servicePassword) throws Exception;
    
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
