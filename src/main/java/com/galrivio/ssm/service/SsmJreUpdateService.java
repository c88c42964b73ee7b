/*
 * Checks an uploaded zip, unpacks it into a new temporary folder inside the software-updates
 * folder, and swaps that folder in as "jre" only when the extraction produced at least one entry.
 * Any existing "jre" folder is first moved into a timestamped backup folder. An audit entry is
 * then written, and an application shutdown follows if the caller asked for one. Every outcome,
 * including exceptions, comes back as a SsmJreUpdateResponse holding a success flag, a message,
 * the backup path and the staged path; nothing is thrown to the caller.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.SsmJreUpdateResponse;
import com.galrivio.ssm.util.BackupUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stages an uploaded JRE zip under the SoftwareUpdates folder, where the host's wrapper picks it
 * up at the next start. A JRE staged before is kept as a backup beside it.
 */
@Service
public class SsmJreUpdateService implements ISsmJreUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(SsmJreUpdateService.class);
    private static final String JRE_FOLDER = "jre";

    private final ISoftwareUpdateService softwareUpdateService;
    private final IAuditLogService auditLogService;

    public SsmJreUpdateService(ISoftwareUpdateService softwareUpdateService, IAuditLogService auditLogService) {
        this.softwareUpdateService = softwareUpdateService;
        this.auditLogService = auditLogService;
    }

    @Override
    public SsmJreUpdateResponse updateJre(MultipartFile zipFile, boolean restartAfterUpdate) {
        // A null or empty upload is refused before anything touches the disk, and both paths in
        // the response are null.
        if (zipFile == null || zipFile.isEmpty()) {
            return new SsmJreUpdateResponse(false, "No JRE zip file was uploaded or file is empty", null, null);
        }
        String originalFilename = zipFile.getOriginalFilename();
        // The extension check ignores case, so "JRE.ZIP" passes; a part with no original filename
        // is refused.
        if (originalFilename == null || !originalFilename.toLowerCase().endsWith(".zip")) {
            return new SsmJreUpdateResponse(false, "Uploaded file must be a ZIP file", null, null);
        }
        try {
            Path updatesFolder = Paths.get(softwareUpdateService.createSoftwareUpdatesFolder());
            // The staging folder is created inside the updates folder, so the later move to "jre"
            // stays under the same parent.
            Path stagingDir = Files.createTempDirectory(updatesFolder, "jre-upload-");
            MsUpdatePackageService.extractZip(zipFile.getInputStream(), stagingDir);
            try (Stream<Path> entries = Files.list(stagingDir)) {
                // If nothing was extracted, the staging folder is still empty, so a plain delete
                // removes it before the failure is reported.
                if (entries.findAny().isEmpty()) {
                    Files.delete(stagingDir);
                    return new SsmJreUpdateResponse(false, "Uploaded file is not a valid ZIP archive or is empty", null, null);
                }
            }

            Path jrePath = updatesFolder.resolve(JRE_FOLDER);
            String backupPath = null;
            if (Files.exists(jrePath)) {
                // createTempDirectory appends a random suffix after the trailing "-", so two
                // backups made in the same timestamp get different folders. The old tree lands at
                // ".../jre-backup-<timestamp>-<suffix>/jre".
                Path backup = Files.createTempDirectory(updatesFolder, JRE_FOLDER + "-backup-" + BackupUtils.timestamp() + "-")
                        .resolve(JRE_FOLDER);
                // This move has to come first, because Files.move without REPLACE_EXISTING throws
                // when "jre" already exists.
                Files.move(jrePath, backup);
                backupPath = backup.toAbsolutePath().toString();
                logger.info("Previously staged JRE moved to {}", backupPath);
            }
            Files.move(stagingDir, jrePath);
            logger.info("JRE staged at {}", jrePath.toAbsolutePath());

            auditLogService.writeAuditLog(auditLogService.getCurrentUser(),
                    "SSM JRE staged from " + originalFilename + " at " + jrePath.toAbsolutePath(), JRE_FOLDER);

            // The shutdown is requested only after staging and auditing are done, and the response
            // is built after that call returns.
            if (restartAfterUpdate) {
                softwareUpdateService.shutdownApplication();
            }
            return new SsmJreUpdateResponse(true,
                    "JRE staged successfully" + (restartAfterUpdate ? ". Application shutdown initiated." : ""),
                    backupPath, jrePath.toAbsolutePath().toString());
        } catch (Exception e) {
            logger.error("JRE update failed: {}", e.getMessage(), e);
            return new SsmJreUpdateResponse(false, "Failed to stage JRE: " + e.getMessage(), null, null);
        }
    }
}
