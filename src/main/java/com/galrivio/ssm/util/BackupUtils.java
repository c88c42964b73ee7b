package com.galrivio.ssm.util;

import com.galrivio.ssm.dto.ApplicationConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared backup utilities for timestamp generation, backup directory management,
 * and file/directory retention enforcement.
 */
public final class BackupUtils {

    private static final Logger logger = LoggerFactory.getLogger(BackupUtils.class);

    /** Standard timestamp format for all backup operations: yyyyMMdd-HHmmss */
    public static final String BACKUP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";

    /** Subfolder names used for organizing backups under the global backup directory */
    public static final String SSM_BACKUP_SUBFOLDER = "ssm";
    public static final String CERTIFICATES_BACKUP_SUBFOLDER = "certificates";
    public static final String MYSQL_BACKUP_SUBFOLDER = "mysql";

    private BackupUtils() {
        // utility class
    }

    /**
     * Generate a timestamp string in the standard backup format.
     *
     * @return formatted timestamp (e.g. "20260321-103045")
     */
    public static String timestamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(BACKUP_TIMESTAMP_FORMAT));
    }

    /**
     * Re-point backup directories from the install drive to the data storage drive.
     * Computes the new global backup directory and updates each application backup
     * directory that is rooted under the current one, preserving the relative path structure.
     *
     * <p>Application backup directories are re-based only when they start with the
     * current global backup path.
     *
     * @param currentGlobalDir  the globalBackupDirectory currently in effect
     * @param dataStorageRoot   the absolute path of the data storage root
     * @param applications      map of application IDs to their configs (backup dirs are updated in-place)
     * @return the new globalBackupDirectory value to persist
     */
    public static String resolveBackupDirectoryForDataDrive(String currentGlobalDir,
                                                           String dataStorageRoot,
                                                           Map<String, ApplicationConfig> applications) {
        if (dataStorageRoot == null) {
            logger.debug("No data storage root provided; keeping backup directory as configured: {}", currentGlobalDir);
            return currentGlobalDir;
        }

        Path currentPath = Paths.get(currentGlobalDir).toAbsolutePath().normalize();
        String newGlobalDir;

        if (isWindows()) {
            // On Windows the first component is the drive root (e.g. "C:\")
            Path currentRoot = currentPath.getRoot();
            if (currentRoot == null || currentRoot.toString().equalsIgnoreCase(dataStorageRoot)) {
                // Already on the data drive
                return currentGlobalDir;
            }
            // Re-point: replace old drive root with new data-storage root
            Path relPath = currentRoot.relativize(currentPath);
            newGlobalDir = Paths.get(dataStorageRoot).resolve(relPath).normalize().toString();
        } else {
            // POSIX: re-point by matching top-level path component
            String currentFirstComp = firstComponent(currentPath);
            String dataFirstComp    = firstComponent(Paths.get(dataStorageRoot).toAbsolutePath().normalize());
            if (currentFirstComp == null || currentFirstComp.equals(dataFirstComp)) {
                return currentGlobalDir;
            }
            Path rest = currentPath.getNameCount() > 1
                    ? currentPath.subpath(1, currentPath.getNameCount())
                    : Paths.get("sick", "backups");
            newGlobalDir = Paths.get("/" + dataFirstComp).resolve(rest).normalize().toString();
        }

        logger.info("Re-basing global backup directory from {} to {} (data storage root: {})",
                currentGlobalDir, newGlobalDir, dataStorageRoot);

        // Update each application backup directory using exact path-prefix match
        rebasePerAppBackupDirectories(applications, currentPath, newGlobalDir);

        return newGlobalDir;
    }

    /**
     * Re-point per-application backup directories.
     * Only paths that start with the old global backup path prefix are updated to avoid
     * touching unrelated backup directories.
     */
    private static void rebasePerAppBackupDirectories(Map<String, ApplicationConfig> applications,
                                                      Path oldGlobalPath,
                                                      String newGlobalDir) {
        if (applications == null) {
            return;
        }
        for (Map.Entry<String, ApplicationConfig> entry : applications.entrySet()) {
            ApplicationConfig app = entry.getValue();
            if (app.getBackupDirectory() == null || app.getBackupDirectory().isEmpty()) {
                continue;
            }
            Path appBackupPath = Paths.get(app.getBackupDirectory()).toAbsolutePath().normalize();
            if (!appBackupPath.startsWith(oldGlobalPath)) {
                // Not rooted under the old global dir - leave it unchanged
                continue;
            }
            Path appRel = oldGlobalPath.relativize(appBackupPath);
            String newAppDir = Paths.get(newGlobalDir).resolve(appRel).normalize().toString();
            logger.info("Re-basing backup directory for {}: {} -> {}",
                    entry.getKey(), app.getBackupDirectory(), newAppDir);
            app.setBackupDirectory(newAppDir);
        }
    }

    // ------------------------------------------------------------------
    // Retention helpers
    // ------------------------------------------------------------------

    /**
     * Enforce retention for subdirectories matching a given prefix within a parent directory.
     * Oldest directories (by last-modified time) are deleted first when the count exceeds
     * {@code maxCount}.
     *
     * @param parentDir  parent directory containing timestamped subdirectories
     * @param prefix     directory-name prefix to filter
     * @param maxCount   maximum number of directories to keep
     */
    public static void enforceDirectoryRetention(Path parentDir, String prefix, int maxCount) {
        if (parentDir == null || !Files.isDirectory(parentDir) || maxCount < 1) {
            return;
        }
        try {
            List<File> matching = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(parentDir,
                    entry -> Files.isDirectory(entry) && entry.getFileName().toString().startsWith(prefix))) {
                stream.forEach(p -> matching.add(p.toFile()));
            }
            if (matching.size() <= maxCount) {
                return;
            }
            matching.sort(Comparator.comparingLong(File::lastModified));
            int toDelete = matching.size() - maxCount;
            for (int i = 0; i < toDelete; i++) {
                File old = matching.get(i);
                try {
                    deleteDirectoryRecursively(old.toPath());
                    logger.info("Retention cleanup: deleted old backup directory {}", old.getName());
                } catch (IOException e) {
                    logger.warn("Retention cleanup: failed to delete {}: {}", old.getName(), e.getMessage());
                }
            }
        } catch (IOException e) {
            logger.warn("Retention cleanup failed for {}: {}", parentDir, e.getMessage());
        }
    }

    /**
     * Enforce retention for files matching a given prefix and extension within a directory.
     * Oldest files (by last-modified time) are deleted first when the count exceeds
     * {@code maxCount}.
     *
     * @param directory  directory containing backup files
     * @param prefix     filename prefix to filter
     * @param extension  filename suffix/extension to filter (e.g. ".zip"), or {@code null} for any
     * @param maxCount   maximum number of files to keep
     */
    public static void enforceFileRetention(Path directory, String prefix, String extension, int maxCount) {
        if (directory == null || !Files.isDirectory(directory) || maxCount < 1) {
            return;
        }
        try {
            File dir = directory.toFile();
            File[] files = dir.listFiles((d, name) -> {
                boolean matchPrefix = name.startsWith(prefix);
                boolean matchExt = (extension == null) || name.endsWith(extension);
                return matchPrefix && matchExt;
            });
            if (files == null || files.length <= maxCount) {
                return;
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            int toDelete = files.length - maxCount;
            for (int i = 0; i < toDelete; i++) {
                if (files[i].delete()) {
                    logger.info("Retention cleanup: deleted old backup file {}", files[i].getName());
                } else {
                    logger.warn("Retention cleanup: failed to delete {}", files[i].getName());
                }
            }
        } catch (Exception e) {
            logger.warn("Retention cleanup failed for {}: {}", directory, e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Backup directory helpers
    // ------------------------------------------------------------------

    /**
     * Ensure (create if needed) and return a backup subdirectory under the global backup root.
     *
     * @param globalBackupDir global backup root
     * @param subfolder       subfolder name (e.g. {@link #SSM_BACKUP_SUBFOLDER})
     * @return path to the subfolder
     * @throws IOException if the directory cannot be created
     */
    public static Path ensureBackupDirectory(String globalBackupDir, String subfolder) throws IOException {
        Path dir = Paths.get(globalBackupDir, subfolder).toAbsolutePath().normalize();
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
            logger.info("Created backup subdirectory: {}", dir);
        }
        return dir;
    }

    // ------------------------------------------------------------------
    // Private utilities
    // ------------------------------------------------------------------

    private static void deleteDirectoryRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (IOException e) {
                            logger.warn("Could not delete {}: {}", p, e.getMessage());
                        }
                    });
        }
    }

    private static String firstComponent(Path absolute) {
        return absolute.getNameCount() > 0 ? absolute.getName(0).toString() : null;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
