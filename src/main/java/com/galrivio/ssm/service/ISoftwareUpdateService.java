package com.galrivio.ssm.service;

import org.springframework.web.multipart.MultipartFile;

/**
 * Every method that declares an exception declares plain Exception, so callers must catch or
 * rethrow Exception rather than a narrower type.
 */
public interface ISoftwareUpdateService {
    
    /**
     * Uploads SSM JAR file and shuts down the application
     * @param file The uploaded JAR file
     * @return Status message
     */
    String uploadSSMJarAndShutdown(MultipartFile file) throws Exception;
    
    /**
     * Creates the software updates folder
     * @return Path to the software updates folder
     */
    String createSoftwareUpdatesFolder() throws Exception;
    
    /**
     * Uploads SSM JAR file
     * @param file The uploaded JAR file
     * @return Path of the uploaded file
     */
    String uploadSSMJarFile(MultipartFile file) throws Exception;
    
    /**
     * Shuts down the SSM application
     */
    void shutdownApplication() throws Exception;
    
    /**
     * Shuts down the SSM application with a delay and exit code
     * @param sleepMillis Delay before shutdown, in milliseconds
     * @param exitCode Exit code for the shutdown process
     */
    void shutdownApplication(long sleepMillis, int exitCode) throws Exception;
}
