/*
 * Runs a per-application shell command to stop or start a service, and turns failures into
 * RuntimeExceptions. Each id-based call gets the command from multiAppConfig and returns quietly
 * when it is null or empty. Otherwise it runs the command through cmd.exe /c on Windows or bash -c
 * elsewhere, waits for it to exit, and reads standard error from a temp file. The no-argument
 * overloads pass Constants.MEDIA_SERVER_APP_ID. Stopping maps some Windows exit codes to named
 * outcomes and pauses three seconds after success, while starting treats any nonzero exit as
 * failure.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceManagementService implements IServiceManagementService {
    private static final Logger logger = LoggerFactory.getLogger(ServiceManagementService.class);
    /**
     * Supplies both the per-application stop and start commands and the isWindows flag that picks
     * the shell and how exit codes are read.
     */
    private final MultiApplicationConfig multiAppConfig;

    @Autowired
    public ServiceManagementService(MultiApplicationConfig multiAppConfig) {
        this.multiAppConfig = multiAppConfig;
    }

    @Override
    public void stopService() {
        // Defaults to the media-server service
        stopService(Constants.MEDIA_SERVER_APP_ID);
    }

    @Override
    public void stopService(String applicationId) {
        try {
            // The lookup sits inside the try, but only IOException and InterruptedException are
            // caught below, so a runtime exception from the lookup reaches the caller unchanged.
            ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
            String command = appConfig.getStopServiceCommand();
            
            // Check if service stop command is configured
            if (command == null || command.isEmpty()) {
                logger.info("No stop service command configured for application: {}. Skipping service stop.", applicationId);
                return;
            }

            logger.info("Stopping service for application {} with command: {}", applicationId, command);
            ProcessBuilder pb = new ProcessBuilder();
            
            // The whole configured string goes to the shell as one argument, so the shell handles
            // its quoting, pipes and chained commands.
            if (multiAppConfig.isWindows()) {
                pb.command("cmd.exe", "/c", command);
            } else {
                pb.command("bash", "-c", command);
            }
            
            // Output goes to a file, not a pipe that nothing reads while waiting, so a command that
            // writes much or leaves a child running cannot block; standard output is not used
            Path errorFile = Files.createTempFile("ssm-service-", ".err");
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(errorFile.toFile());
            Process process = pb.start();
            // waitFor has no timeout, so this call returns only after the command exits.
            int exitCode = process.waitFor();
            // The error text must be read before the file is deleted on the next line, because the
            // file holds its only copy; bytes are decoded with the platform default charset.
            String errorText = new String(Files.readAllBytes(errorFile), Charset.defaultCharset());
            errorFile.toFile().delete();
            
            // The platform is checked again here so that exit codes are read for the same shell
            // chosen above; only the success paths reach the three-second sleep after this block.
            if (multiAppConfig.isWindows()) {
                // Windows: Check specific exit codes
                switch (exitCode) {
                    case 0:
                        logger.info("Service stopped successfully for application: {}", applicationId);
                        break;
                    // Exit code 5 is treated as a permission failure: it is logged and thrown
                    // without reading the error text.
                    case 5:
                        logger.error("Access denied when stopping service for application: {}. Please run the application as Administrator or check service permissions.", applicationId);
                        throw new RuntimeException("Access denied when stopping service for application: " + applicationId + ". Exit code: " + exitCode + ". Please run as Administrator.");
                    case 1060:
                        logger.error("Service does not exist for application: {}. Exit code: {}", applicationId, exitCode);
                        throw new RuntimeException("Service does not exist for application: " + applicationId + ". Exit code: " + exitCode);
                    // Exit code 1062 counts as success, so it falls through to the sleep just as 0
                    // does.
                    case 1062:
                        logger.info("Service was not running for application: {} (exit code: 1062)", applicationId);
                        break;
                    // Any other code fails, and the error text is logged first; for example, exit
                    // code 2 with stderr "a\r\nb" logs "a\nb" and then throws.
                    default:
                        // Get error output for any other exit code
                        try (BufferedReader reader = new BufferedReader(new StringReader(errorText))) {
                            // lines() splits on \n, \r or \r\n, and joining with "\n" evens out
                            // the line endings; empty stderr gives an empty string.
                            String errorOutput = reader.lines().collect(Collectors.joining("\n"));
                            logger.error("Error stopping service for application: {}. Exit code: {}, Error output: {}", applicationId, exitCode, errorOutput);
                        }
                        throw new RuntimeException("Failed to stop service for application: " + applicationId + ". Exit code: " + exitCode);
                }
            } else {
                // Unix: Standard exit codes
                if (exitCode != 0) {
                    // If stopping fails, try to get error output
                    try (BufferedReader reader = new BufferedReader(new StringReader(errorText))) {
                        String errorOutput = reader.lines().collect(Collectors.joining("\n"));
                        logger.error("Error stopping service for application: {}. Exit code: {}, Error output: {}", applicationId, exitCode, errorOutput);
                    }
                    // On Unix-like systems any nonzero exit fails, with no special codes.
                    throw new RuntimeException("Failed to stop service for application: " + applicationId + ". Exit code: " + exitCode);
                }
            }
            
            // Wait a moment for the service to fully stop
            Thread.sleep(3000);
        } catch (IOException | InterruptedException e) {
            // The RuntimeExceptions thrown inside the switch or the Unix branch are not caught
            // here, so they reach the caller as thrown; this wraps only temp-file, start, read,
            // wait and sleep failures.
            logger.error("Error stopping service for application: {}", applicationId, e);
            throw new RuntimeException("Failed to stop service for application: " + applicationId, e);
        }
    }

    @Override
    public void startService() {
        // Defaults to the media-server service
        startService(Constants.MEDIA_SERVER_APP_ID);
    }

    @Override
    public void startService(String applicationId) {
        // Unlike stopService, the lookup here sits before the try, so an exception from it skips
        // the "Error starting" log.
        ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
        String command = appConfig.getStartServiceCommand();
        
        // Check if service start command is configured
        if (command == null || command.isEmpty()) {
            logger.info("No start service command configured for application: {}. Skipping service start.", applicationId);
            return;
        }

        try {
            logger.info("Starting service for application {} with command: {}", applicationId, command);
            ProcessBuilder pb = new ProcessBuilder();
            
            if (multiAppConfig.isWindows()) {
                pb.command("cmd.exe", "/c", command);
            } else {
                pb.command("bash", "-c", command);
            }
            
            // Output goes to a file, not a pipe that nothing reads while waiting, so a command that
            // writes much or leaves a child running cannot block; standard output is not used
            Path errorFile = Files.createTempFile("ssm-service-", ".err");
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(errorFile.toFile());
            Process process = pb.start();
            int exitCode = process.waitFor();
            String errorText = new String(Files.readAllBytes(errorFile), Charset.defaultCharset());
            errorFile.toFile().delete();
            
            // The platform does not matter here: any nonzero exit fails, Windows code 1062
            // included, and success returns at once with no wait.
            if (exitCode != 0) {
                // If starting fails, try to get error output
                try (BufferedReader reader = new BufferedReader(new StringReader(errorText))) {
                    String errorOutput = reader.lines().collect(Collectors.joining("\n"));
                    logger.error("Error starting service for application: {}. Exit code: {}, Error output: {}", applicationId, exitCode, errorOutput);
                }
                throw new RuntimeException("Failed to start service for application: " + applicationId + ". Exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Error starting service for application: {}", applicationId, e);
            throw new RuntimeException("Failed to start service for application: " + applicationId, e);
        }
    }
}
