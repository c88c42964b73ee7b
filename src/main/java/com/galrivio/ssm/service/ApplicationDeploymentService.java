package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationDeployRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ApplicationDeploymentService implements IApplicationDeploymentService {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationDeploymentService.class);

    private final MultiApplicationConfig multiAppConfig;
    private final IMultiApplicationUpdateService multiAppService;
    private final IAuditLogService auditLogService;

    @Autowired
    public ApplicationDeploymentService(MultiApplicationConfig multiAppConfig,
                                        IMultiApplicationUpdateService multiAppService,
                                        IAuditLogService auditLogService) {
        this.multiAppConfig = multiAppConfig;
        this.multiAppService = multiAppService;
        this.auditLogService = auditLogService;
    }

    /**
     * Deploy a new application from a zip file.
     */
    @Override
    public String deployApplication(ApplicationDeployRequest deployRequest, MultipartFile zipFile) throws Exception {
        logger.info("Starting deployment of application: {}", deployRequest.getApplicationId());

        // Validate the deployment request
        validateDeployRequest(deployRequest);

        // Create target directory
        Path targetPath = Paths.get(deployRequest.getTargetApplicationPath());
        if (Files.exists(targetPath)) {
            throw new IllegalArgumentException("Target directory already exists: " + targetPath);
        }
        Files.createDirectories(targetPath);
        logger.info("Created target directory: {}", targetPath);

        try {
            // Extract zip file to target directory
            extractZipFile(zipFile, targetPath);
            logger.info("Extracted zip file to: {}", targetPath);

            // Add application to multi-application configuration
            multiAppService.addApplication(deployRequest.toApplicationConfig());
            logger.info("Added application to configuration: {}", deployRequest.getApplicationId());

            // Install Windows service if executable path is provided
            if (deployRequest.getServiceExecutablePath() != null && !deployRequest.getServiceExecutablePath().isEmpty()) {
                String serviceName = deployRequest.getApplicationId();
                String serviceExecutablePath = Paths.get(deployRequest.getTargetApplicationPath(), deployRequest.getServiceExecutablePath()).toString();
                String serviceDisplayName = deployRequest.getServiceDisplayName() != null ? 
                    deployRequest.getServiceDisplayName() : deployRequest.getApplicationName() + " Service";
                String serviceDescription = deployRequest.getServiceDescription() != null ? 
                    deployRequest.getServiceDescription() : "Service for " + deployRequest.getApplicationName();

                installWindowsService(
                    serviceName,
                    serviceExecutablePath,
                    serviceDisplayName,
                    serviceDescription,
                    deployRequest.isAutoRestart(),
                    deployRequest.getServiceAccount(),
                    deployRequest.getServicePassword()
                );
                logger.info("Installed Windows service: {}", serviceName);
            }
        } catch (Exception e) {
            // Undo the partial deployment, so that a corrected request can be deployed again
            if (multiAppConfig.hasApplication(deployRequest.getApplicationId())) {
                multiAppService.removeApplication(deployRequest.getApplicationId());
            }
            FileSystemUtils.deleteRecursively(targetPath);
            throw e;
        }

        // Log the deployment action
        String user = auditLogService.getCurrentUser();
        String details = String.format("Deployed application: %s (%s) to %s", 
            deployRequest.getApplicationName(), deployRequest.getApplicationId(), targetPath);
        auditLogService.writeAuditLog(user, details, null);

        return "Application deployed successfully: " + deployRequest.getApplicationId();
    }

    /**
     * Install the application as a Windows service.
     */
    @Override
    public String installWindowsService(String serviceName, String serviceExecutablePath, 
                                       String serviceDisplayName, String serviceDescription, 
                                       boolean autoRestart, String serviceAccount, String servicePassword) throws Exception {
        return installWindowsServiceInternal(serviceName, serviceExecutablePath, 
                                           serviceDisplayName, serviceDescription, 
                                           autoRestart, serviceAccount, servicePassword);
    }

    private String installWindowsServiceInternal(String serviceName, String serviceExecutablePath, 
                                               String serviceDisplayName, String serviceDescription, 
                                               boolean autoRestart, String serviceAccount, 
                                               String servicePassword) throws Exception {
        logger.info("Installing Windows service: {}", serviceName);

        // Check if service already exists
        if (isWindowsServiceExists(serviceName)) {
            throw new IllegalArgumentException("Service already exists: " + serviceName);
        }

        // Verify the service executable exists
        File executableFile = new File(serviceExecutablePath);
        if (!executableFile.exists()) {
            throw new IllegalArgumentException("Service executable not found: " + serviceExecutablePath);
        }

        // Create service using SC.exe; each option ("binPath=") and its value are separate arguments
        String scCommand = "sc.exe";
        String create = "create";
        String binPath = "\"\"\"" + serviceExecutablePath.replace("\\", "\\\\") + "\"\"\"";
        // Run the service as the given account, else as LocalSystem
        String account = serviceAccount != null && !serviceAccount.isEmpty() ? serviceAccount : "LocalSystem";
        // Use auto start for the service
        String start = "auto";
        
        logger.info("Executing service creation command: {}", String.join(" ", scCommand, create, serviceName,
                "binPath=", binPath, "DisplayName=", serviceDisplayName, "obj=", account, "start=", start));
        
        List<String> command = new ArrayList<>(List.of(scCommand, create, serviceName, "binPath=", binPath,
                "DisplayName=", serviceDisplayName, "obj=", account, "start=", start));
        if (!account.equals("LocalSystem") && servicePassword != null) {
            command.addAll(List.of("password=", servicePassword));
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process process = pb.start();

        // Read the output to check for errors
        String output = readProcessOutput(process);
        int exitCode = process.waitFor();
        
        if (exitCode != 0) {
            throw new RuntimeException("Failed to create service. Exit code: " + exitCode + ", Output: " + output);
        }

        // Set the service's description, when one is given
        if (serviceDescription != null) {
            try {
                executeCommandAndGetOutput("sc.exe", "description", serviceName, serviceDescription);
            } catch (RuntimeException e) {
                logger.warn("Failed to set the description of service {}. Error: {}", serviceName, e.getMessage());
            }
        }

        // Configure failure actions if auto restart is enabled
        if (autoRestart) {
            configureAutoRestart(serviceName);
        }

        // Start the service
        startService(serviceName);

        logger.info("Windows service installed successfully: {}", serviceName);
        return "Service installed successfully: " + serviceName;
    }

    /**
     * Uninstall the Windows service.
     */
    @Override
    public String uninstallWindowsService(String serviceName) throws Exception {
        logger.info("Uninstalling Windows service: {}", serviceName);

        // Stop the service if it's running
        stopService(serviceName);

        try {
            executeCommandAndGetOutput("sc.exe", "delete", serviceName);
            logger.info("Windows service uninstalled successfully: {}", serviceName);
            return "Service uninstalled successfully: " + serviceName;
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed to delete service: " + e.getMessage());
        }
    }

    /**
     * Check if a Windows service exists.
     */
    @Override
    public boolean isWindowsServiceExists(String serviceName) {
        try {
            Process process = executeCommand("sc.exe", "query", serviceName);
            String output = readProcessOutput(process);
            int exitCode = process.waitFor();

            // If exit code is 0 and output doesn't contain "SERVICE_NAME: [serviceName]\r\n", the service exists
            return exitCode == 0 && !output.contains("SERVICE_NAME: " + serviceName + "\r\n");
        } catch (Exception e) {
            logger.warn("Error checking if service exists: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Validate the deployment request.
     */
    private void validateDeployRequest(ApplicationDeployRequest request) {
        if (request.getApplicationId() == null || request.getApplicationId().isEmpty()) {
            throw new IllegalArgumentException("Application ID is required");
        }

        if (request.getApplicationName() == null || request.getApplicationName().isEmpty()) {
            throw new IllegalArgumentException("Application name is required");
        }

        if (request.getTargetApplicationPath() == null || request.getTargetApplicationPath().isEmpty()) {
            throw new IllegalArgumentException("Target application path is required");
        }

        if (request.getBackupDirectory() == null || request.getBackupDirectory().isEmpty()) {
            throw new IllegalArgumentException("Backup directory is required for application: " + request.getApplicationId());
        }

        if (request.getServiceExecutablePath() != null && !request.getServiceExecutablePath().isEmpty()) {
            Path applicationRoot = Paths.get(request.getTargetApplicationPath()).toAbsolutePath().normalize();
            Path executablePath = Paths.get(request.getTargetApplicationPath(), request.getServiceExecutablePath())
                    .toAbsolutePath().normalize();
            if (!executablePath.startsWith(applicationRoot)) {
                throw new IllegalArgumentException("Service executable path must be inside the target application path: "
                        + request.getServiceExecutablePath());
            }
        }

        if (multiAppConfig.hasApplication(request.getApplicationId())) {
            throw new IllegalArgumentException("Application already exists: " + request.getApplicationId());
        }
    }

    /**
     * Extract zip file to the target directory.
     */
    private void extractZipFile(MultipartFile zipFile, Path targetPath) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(zipFile.getInputStream())) {
            ZipEntry entry;
            
            // First, check if the zip contains a single root directory
            String rootDirectory = null;
            
            // Open a second stream to check the zip structure
            try (ZipInputStream checkZis = new ZipInputStream(zipFile.getInputStream())) {
                ZipEntry checkEntry;
                while ((checkEntry = checkZis.getNextEntry()) != null) {
                    String entryName = checkEntry.getName();
                    
                    // If this is the first entry and it ends with a slash, it's likely a root directory
                    if (rootDirectory == null) {
                        if (entryName.endsWith("/") && entryName.indexOf("/") == entryName.length() - 1) {
                            rootDirectory = entryName;
                        } else if (entryName.contains("/")) {
                            rootDirectory = null; // Don't strip directories if we don't have a consistent root
                            break;
                        } else {
                            // If there are files at root level, don't strip anything
                            rootDirectory = null;
                            break;
                        }
                    } else {
                        // Check if all entries start with the same root directory
                        if (!entryName.startsWith(rootDirectory)) {
                            rootDirectory = null;
                            break;
                        }
                    }
                    checkZis.closeEntry();
                }
            }
            
            // Process and extract all entries
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                
                // If we found a root directory, remove it from the path
                if (rootDirectory != null && entryName.startsWith(rootDirectory)) {
                    entryName = entryName.substring(rootDirectory.length());
                    if (entryName.isEmpty()) {
                        zis.closeEntry();
                        continue;
                    }
                }

                // Create the file in the target directory
                Path filePath = targetPath.resolve(entryName).normalize();
                // Reject entries that would be written outside the target directory
                if (!filePath.startsWith(targetPath.normalize())) {
                    throw new IOException("Zip entry is outside the target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(filePath);
                } else {
                    Files.createDirectories(filePath.getParent());
                    Files.copy(zis, filePath, StandardCopyOption.REPLACE_EXISTING);
                }

                zis.closeEntry();
            }
        }
    }

    /**
     * Configure auto-restart for a Windows service.
     */
    private void configureAutoRestart(String serviceName) throws Exception {
        // Configure the service to restart on failure
        try {
            executeCommandAndGetOutput("sc.exe", "failure", serviceName, "reset=", "86400",
                    "actions=", "restart/60000/restart/60000/restart/60000");
            logger.info("Configured auto-restart for service: {}", serviceName);
        } catch (RuntimeException e) {
            logger.warn("Failed to configure auto-restart for service {}. Error: {}", serviceName, e.getMessage());
            // Don't throw exception here to avoid blocking service installation
        }
    }

    /**
     * Start a Windows service.
     */
    private void startService(String serviceName) throws Exception {
        try {
            executeCommandAndGetOutput("sc.exe", "start", serviceName);
            logger.info("Started service: {}", serviceName);
        } catch (RuntimeException e) {
            logger.warn("Failed to start service {}. Error: {}", serviceName, e.getMessage());
            // Don't throw exception here to avoid blocking service installation
        }
    }

    /**
     * Stop a Windows service.
     */
    private void stopService(String serviceName) throws Exception {
        try {
            Process process = executeCommand("sc.exe", "stop", serviceName);
            String output = readProcessOutput(process);
            int exitCode = process.waitFor();

            // It's okay if the service is already stopped (exit code 1062: The service has not been started)
            if (exitCode != 0 && exitCode != 1062) {
                logger.warn("Failed to stop service {}. Exit code: {}, Output: {}", serviceName, exitCode, output);
            } else {
                logger.info("Stopped service: {}", serviceName);
            }
        } catch (Exception e) {
            logger.warn("Error stopping service {}. Error: {}", serviceName, e.getMessage());
        }
    }

    /**
     * Read the output of a process.
     */
    private String readProcessOutput(Process process) throws IOException {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }
        return output.toString();
    }

    /**
     * Execute a command and return the process.
     */
    private Process executeCommand(String... command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /**
     * Execute a command and return the output as a string.
     */
    private String executeCommandAndGetOutput(String... command) throws IOException, InterruptedException {
        Process process = executeCommand(command);
        String output = readProcessOutput(process);
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            throw new RuntimeException("Command failed with exit code " + exitCode + ": " + String.join(" ", command) + "\nOutput: " + output);
        }

        return output;
    }
}
