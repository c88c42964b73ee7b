/*
 * Replaces an application's executable with an uploaded file and records the change in the audit
 * log. The one-argument overload passes Constants.MEDIA_SERVER_APP_ID to the two-argument one.
 * That overload looks up the application's settings and joins its target application path with its
 * executable name to get the destination. It then copies the upload there and writes an audit
 * entry.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ExecutableUpdateService implements IExecutableUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(ExecutableUpdateService.class);

    private final MultiApplicationConfig multiAppConfig;
    private final AuditLogService auditLogService;

    @Autowired
    public ExecutableUpdateService(MultiApplicationConfig multiAppConfig, AuditLogService auditLogService) {
        this.multiAppConfig = multiAppConfig;
        this.auditLogService = auditLogService;
    }

    @Override
    public void updateExecutable(MultipartFile file) throws IOException {
        updateExecutable(Constants.MEDIA_SERVER_APP_ID, file);
    }

    @Override
    public void updateExecutable(String applicationId, MultipartFile file) throws IOException {
        ApplicationConfig appConfig = multiAppConfig.getApplication(applicationId);
        
        // Save the executable to the application's target path
        Path executablePath = Paths.get(appConfig.getTargetApplicationPath(), appConfig.getExecutableName());

        // The stream is closed by try-with-resources. REPLACE_EXISTING makes the copy overwrite a
        // file already at the path rather than fail. The target directory is not created here, so
        // it must already exist.
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, executablePath, StandardCopyOption.REPLACE_EXISTING);
        }

        // The audit entry is written only after the copy succeeds. An IOException from the copy
        // skips it.
        String user = auditLogService.getCurrentUser();
        String details = String.format("Updated executable for application %s: %s at %s", 
                applicationId, 
                file.getOriginalFilename(), 
                executablePath.toString());
        auditLogService.writeAuditLog(user, details, null);
    }
}
