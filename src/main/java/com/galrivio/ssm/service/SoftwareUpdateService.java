/*
 * Accepts an uploaded application JAR, stores it under a timestamped name in a SoftwareUpdates
 * folder relative to the working directory, then ends the running process. uploadSSMJarAndShutdown
 * chains folder creation, uploadSSMJarFile and shutdownApplication in that order. uploadSSMJarFile
 * checks the extension, size and archive structure, deleting rejected copies. Upload and shutdown
 * each write an audit entry. The shutdown runs on a background thread after a delay, so the
 * calling method returns before the JVM is halted.
 */
package com.galrivio.ssm.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class SoftwareUpdateService implements ISoftwareUpdateService {
    
    private static final Logger logger = LoggerFactory.getLogger(SoftwareUpdateService.class);
    /**
     * A relative path, so the folder is resolved against the JVM's current working directory.
     */
    private static final String SOFTWARE_UPDATES_FOLDER = "SoftwareUpdates";
    private static final String SSM_JAR_PREFIX = "sick-support-and-maintenance-";
    private static final String JAR_EXTENSION = ".jar";
    
    private final IAuditLogService auditLogService;

    public SoftwareUpdateService(IAuditLogService auditLogService) {
        this.auditLogService = auditLogService;
    }

    @Override
    public String uploadSSMJarAndShutdown(MultipartFile jarFile) throws Exception {
        // Errors from any step are logged and rethrown unchanged, so shutdown is scheduled only
        // after a successful upload.
        try {
            // Step 1: Create SoftwareUpdates folder
            String folderPath = createSoftwareUpdatesFolder();
            logger.info("SoftwareUpdates folder created/verified at: {}", folderPath);
            
            // Step 2: Upload the jar file
            String uploadedFilePath = uploadSSMJarFile(jarFile);
            logger.info("SSM jar file uploaded successfully to: {}", uploadedFilePath);
            
            // Step 3: Trigger application shutdown
            shutdownApplication();
            
            return "SSM jar file uploaded successfully to " + uploadedFilePath + ". Application shutdown initiated.";
            
        } catch (Exception e) {
            logger.error("Error during SSM jar upload and shutdown: {}", e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public String createSoftwareUpdatesFolder() throws Exception {
        try {
            Path softwareUpdatesPath = Paths.get(SOFTWARE_UPDATES_FOLDER);
            
            // createDirectories also creates missing parents; an existing folder is reused and the
            // same absolute path returned.
            if (!Files.exists(softwareUpdatesPath)) {
                Files.createDirectories(softwareUpdatesPath);
                logger.info("Created SoftwareUpdates folder at: {}", softwareUpdatesPath.toAbsolutePath());
            } else {
                logger.debug("SoftwareUpdates folder already exists at: {}", softwareUpdatesPath.toAbsolutePath());
            }
            
            return softwareUpdatesPath.toAbsolutePath().toString();
            
        } catch (Exception e) {
            logger.error("Error creating SoftwareUpdates folder: {}", e.getMessage(), e);
            throw new Exception("Failed to create SoftwareUpdates folder: " + e.getMessage(), e);
        }
    }

    @Override
    public String uploadSSMJarFile(MultipartFile jarFile) throws Exception {
        try {
            // Rejects a missing or zero-byte upload before anything is written to disk.
            if (jarFile == null || jarFile.isEmpty()) {
                throw new IllegalArgumentException("No file was uploaded or file is empty");
            }
            
            // Validate file extension
            String originalFilename = jarFile.getOriginalFilename();
            // The extension check is case-insensitive, e.g. X.JAR passes; it looks only at the
            // name, and the content is checked after copying.
            if (originalFilename == null || !originalFilename.toLowerCase().endsWith(JAR_EXTENSION)) {
                throw new IllegalArgumentException("Uploaded file must be a JAR file");
            }
            
            // Create SoftwareUpdates folder path
            String folderPath = createSoftwareUpdatesFolder();
            Path targetFolder = Paths.get(folderPath);
            
            // Generate target filename with timestamp
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            String targetFilename = SSM_JAR_PREFIX + timestamp + JAR_EXTENSION;
            Path targetPath = targetFolder.resolve(targetFilename);
            
            // Copy the uploaded file
            try (InputStream in = jarFile.getInputStream()) {
                Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
            
            // Validate the uploaded file size
            long fileSize = Files.size(targetPath);
            logger.info("Uploaded JAR size: {} bytes ({} MB)", fileSize, fileSize / (1024 * 1024));
            // The threshold is 1,000,000 bytes while the log divides by 1,048,576, so a
            // 1,500,000-byte file logs 1 MB and passes, and a 900,000-byte file is deleted and
            // rejected.
            if (fileSize < 1_000_000) {
                Files.deleteIfExists(targetPath);
                throw new IllegalArgumentException(
                    "Uploaded file is too small (" + fileSize + " bytes). " +
                    "A valid SSM JAR should be at least 1 MB."
                );
            }
            // Validate it is a real JAR archive
            try (JarFile jar = new JarFile(targetPath.toFile())) {
                logger.info("JAR integrity check passed — {} entries", jar.size());
            } catch (Exception e) {
                Files.deleteIfExists(targetPath);
                throw new IllegalArgumentException("Uploaded file is not a valid JAR archive: " + e.getMessage());
            }
            
            logger.info("SSM jar file uploaded successfully: {}", targetPath.toAbsolutePath());
            
            // Log audit entry
            String auditDetails = String.format("SSM jar file uploaded successfully. Original file: %s, Target file: %s", 
                                               originalFilename, targetFilename);
            // The audit entry is written only after every validation has passed.
            auditLogService.writeAuditLog(auditLogService.getCurrentUser(), auditDetails, targetFilename);
            
            return targetPath.toAbsolutePath().toString();
            
        } catch (IOException e) {
            logger.error("Error uploading SSM jar file: {}", e.getMessage(), e);
            throw new Exception("Failed to upload SSM jar file: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid jar file upload attempt: {}", e.getMessage());
            throw e;
        }
    }

    @Override
    public void shutdownApplication() throws Exception {
        // The default waits 2000 ms and exits with code 998.
        shutdownApplication(2000L, 998);
    }

    @Override
    public void shutdownApplication(long sleepMillis, int exitCode) throws Exception {
        try {
            logger.info("Initiating application shutdown...");
            
            // Get current process ID
            String pid = String.valueOf(ProcessHandle.current().pid());
            logger.info("Current process ID: {}", pid);
            
            logger.info("Sending shutdown signal to the application...");
            
            // Log the shutdown attempt
            String auditDetails = "Application shutdown initiated via software update API";
            // The audit entry is written before the thread starts; if it throws, no shutdown is
            // scheduled and the error is wrapped.
            auditLogService.writeAuditLog(auditLogService.getCurrentUser(), auditDetails, "SHUTDOWN");
            
            // Terminate the current process from a background thread after a delay
            new Thread(() -> {
                try {
                    Thread.sleep(sleepMillis);
                    logger.info("Shutting down application with exit code: {}...", exitCode);
                    // Use Runtime.halt to force termination without running shutdown hooks.
                    Runtime.getRuntime().halt(exitCode);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).start();
            
        } catch (Exception e) {
            logger.error("Error during application shutdown: {}", e.getMessage(), e);
            throw new Exception("Failed to shutdown application: " + e.getMessage(), e);
        }
    }
}
