package com.galrivio.ssm.util;

import com.galrivio.ssm.dto.ApplicationConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * THE single source of truth for all host-specific detected state.
 * 
 * Reads environment variables at startup, validates them against the filesystem,
 * detects SSM identity and product type.
 * 
 * Environment variables read (once, at construction):
 *   PA_USER_INSTALL_DIR      — PA installation path
 *   MS_USER_INSTALL_DIR      — MS installation path
 *   ENT_USER_INSTALL_DIR     — ENT installation path (optional, takes priority over PA)
 *   AN_DB_DIR               — Data directory (e.g. MySQL Data)
 *   MS_USER_MAGIC_FOLDER_*  — Customer-owned data root (custom images, scripts)
 * 
 * Usage:
 *   Inject HostEnvironment where host paths or identity are needed.
 */
@Component
public class HostEnvironment {

    private static final Logger logger = LoggerFactory.getLogger(HostEnvironment.class);

    // Environment variable names
    public static final String ENV_PA_INSTALL_DIR = "PA_USER_INSTALL_DIR";
    public static final String ENV_MS_INSTALL_DIR = "MS_USER_INSTALL_DIR";
    public static final String ENV_ENT_INSTALL_DIR = "ENT_USER_INSTALL_DIR";
    public static final String ENV_AN_DB_DIR = "AN_DB_DIR";
    public static final String ENV_MAGIC_FOLDER_PREFIX = "MS_USER_MAGIC_FOLDER";

    private final String paInstallDir;      // Validated: exists on filesystem, or null
    private final String msInstallDir;      // Validated: exists on filesystem, or null
    private final String entInstallDir;     // Validated: exists on filesystem, or null
    private final String dataDirectory;     // Validated: exists on filesystem, or null
    private final String msImagesDirectory; // First non-empty MS_USER_MAGIC_FOLDER* value, or null

    private final SsmIdentity identity;
    private final SsmCapabilities capabilities;

    /**
     * Every path field must be assigned before detectIdentity(), which reads them. logSummary()
     * runs last because it prints identity and capabilities.
     */
    public HostEnvironment() {
        // Read each env var ONCE. Validate path existence immediately.
        // null means "env var not set or path invalid". A stored path means "env var set AND path exists".
        this.paInstallDir = validateInstallDir(ENV_PA_INSTALL_DIR, trimOrNull(System.getenv(ENV_PA_INSTALL_DIR)));
        this.msInstallDir = validateInstallDir(ENV_MS_INSTALL_DIR, trimOrNull(System.getenv(ENV_MS_INSTALL_DIR)));
        this.entInstallDir = validateInstallDir(ENV_ENT_INSTALL_DIR, trimOrNull(System.getenv(ENV_ENT_INSTALL_DIR)));
        this.dataDirectory = validateInstallDir(ENV_AN_DB_DIR, trimOrNull(System.getenv(ENV_AN_DB_DIR)));
        // Unlike the four paths above, this value is only trimmed and never checked against the
        // filesystem.
        this.msImagesDirectory = findMagicFolder();

        // Detect identity — null valid paths mean no installation
        this.identity = detectIdentity();
        // The MS flag is passed separately from identity. With ENT and MS both present, identity
        // is EA_SSM and the flag is still true.
        this.capabilities = identity != null
                ? SsmCapabilities.from(identity, msInstallDir != null)
                : null;

        logSummary();
    }

    /** Package-private constructor for unit tests — no env var reading */
    HostEnvironment(String paInstallDir, String msInstallDir, String entInstallDir,
                    String dataDirectory, String msImagesDirectory) {
        // Skips validateInstallDir, so any non-blank string counts as installed, whether or not it
        // exists. Blank or whitespace-only input becomes null. No summary is logged.
        this.paInstallDir = trimOrNull(paInstallDir);
        this.msInstallDir = trimOrNull(msInstallDir);
        this.entInstallDir = trimOrNull(entInstallDir);
        this.dataDirectory = trimOrNull(dataDirectory);
        this.msImagesDirectory = trimOrNull(msImagesDirectory);
        this.identity = detectIdentity();
        this.capabilities = identity != null
                ? SsmCapabilities.from(identity, this.msInstallDir != null)
                : null;
    }

    // ================================================================
    //  INSTALL PATHS
    // ================================================================

    public String getPaInstallDirectory() { return paInstallDir; }
    public boolean isPaInstalled() { return paInstallDir != null; }

    public String getMsInstallDirectory() { return msInstallDir; }
    public boolean isMsInstalled() { return msInstallDir != null; }

    /** Returns the MS_USER_MAGIC_FOLDER* directory, or null if not set. */
    public String getMsImagesDirectory() { return msImagesDirectory; }

    public String getEntInstallDirectory() { return entInstallDir; }
    public boolean isEntInstalled() { return entInstallDir != null; }

    public String getDataDirectory() { return dataDirectory; }

    // ================================================================
    //  IDENTITY & CAPABILITIES
    // ================================================================

    /**
     * Returns the SSM identity, or null if no installation detected.
     */
    public SsmIdentity getIdentity() { return identity; }

    /**
     * Returns the capabilities for this identity, or null if no installation detected.
     */
    public SsmCapabilities getCapabilities() { return capabilities; }

    // ================================================================
    //  DERIVED INSTALLATION
    // ================================================================

    /** Returns the product type tag. Throws if no installation detected. */
    public String getInstalledProduct() {
        // Priority is ENT, then PA, then MS, as in detectIdentity(), so the tag always matches the
        // identity.
        if (entInstallDir != null) return "ENT";
        if (paInstallDir != null) return "PA";
        if (msInstallDir != null) return "MS";
        throw new IllegalStateException("No installation detected: ENT_USER_INSTALL_DIR, PA_USER_INSTALL_DIR, and MS_USER_INSTALL_DIR are all unset.");
    }

    /**
     * Same priority as getInstalledProduct(), but returns null instead of throwing when nothing is
     * installed.
     */
    public String getInstalledProductOrNull() {
        if (entInstallDir != null) return "ENT";
        if (paInstallDir != null) return "PA";
        if (msInstallDir != null) return "MS";
        return null;
    }

    /**
     * Returns the directory of the product that getInstalledProduct() reports.
     */
    public String getInstallDirectory() {
        if (entInstallDir != null) return entInstallDir;
        if (paInstallDir != null) return paInstallDir;
        if (msInstallDir != null) return msInstallDir;
        throw new IllegalStateException("No install path found: ENT_USER_INSTALL_DIR, PA_USER_INSTALL_DIR, and MS_USER_INSTALL_DIR are all unset.");
    }

    /**
     * PA is checked before ENT here, the reverse of the other getters. With both set, this returns
     * the PA directory.
     */
    public String getPaOrEntInstallDirectory() {
        return paInstallDir != null ? paInstallDir : entInstallDir;
    }

    // ================================================================
    //  MYSQL PATHS
    // ================================================================

    public String getMySQLConfigPath() {
        // The first base holding "MySQL Data/my.ini" wins, with AN_DB_DIR first. The filesystem is
        // checked on every call, and nothing is cached.
        for (String base : new String[]{dataDirectory, paInstallDir, entInstallDir, msInstallDir}) {
            if (base != null) {
                Path cfg = Paths.get(base, Constants.MYSQL_DATA_FOLDER_NAME, Constants.MYSQL_INI_FILENAME);
                if (Files.exists(cfg)) return cfg.toAbsolutePath().normalize().toString();
            }
        }
        return null;
    }

    /**
     * Same base order, but only the directory has to exist. This can pick a different base than
     * getMySQLConfigPath() when a base has the folder without my.ini.
     */
    public String getMySQLDataDirectory() {
        for (String base : new String[]{dataDirectory, paInstallDir, entInstallDir, msInstallDir}) {
            if (base != null) {
                Path dir = Paths.get(base, Constants.MYSQL_DATA_FOLDER_NAME);
                if (Files.isDirectory(dir)) return dir.toAbsolutePath().normalize().toString();
            }
        }
        return null;
    }

    // ================================================================
    //  DATA STORAGE ROOT
    // ================================================================

    /**
     * Detects the data storage root (customer-owned path excluded from software upgrade).
     *
     * Algorithm: finds a known path and extracts a distinguishable root prefix.
     * On Windows excludes C:\; elsewhere excludes the first component of currentBackupDir.
     * Falls back to scanning application configs.
     */
    public String getDataStorageRoot(String currentBackupDir, Map<String, ApplicationConfig> applications) {
        // Priority 1: known host paths, images directory first
        String[] sources = {msImagesDirectory, dataDirectory, paInstallDir, msInstallDir, entInstallDir};
        // Each source is tried in order. A source that yields no usable root, such as one on C:\
        // or sharing the backup directory's top folder, is skipped.
        for (String src : sources) {
            if (src == null) continue;
            String root = extractStorageRoot(src, currentBackupDir);
            if (root != null) {
                logger.debug("Detected data storage root {} from path {}", root, src);
                return root;
            }
        }
        // Priority 2: fall back to application configs
        if (applications != null) {
            for (Map.Entry<String, ApplicationConfig> entry : applications.entrySet()) {
                ApplicationConfig app = entry.getValue();
                // Applications with no target path are skipped. When several qualify, the map's
                // iteration order decides which one wins.
                if (app.getTargetApplicationPath() == null || app.getTargetApplicationPath().isEmpty()) continue;
                String root = extractStorageRoot(app.getTargetApplicationPath(), currentBackupDir);
                if (root != null) {
                    logger.debug("Detected data storage root {} from application {}", root, entry.getKey());
                    return root;
                }
            }
        }
        return null; // unknown
    }

    // ================================================================
    //  PRIVATE HELPERS
    // ================================================================

    private SsmIdentity detectIdentity() {
        // ENT takes priority when its install directory is valid
        if (entInstallDir != null) return SsmIdentity.EA_SSM;
        // PA only if PA_USER_INSTALL_DIR points to an existing directory
        if (paInstallDir != null) return SsmIdentity.PA_SSM;
        // MS only if MS_USER_INSTALL_DIR points to an existing directory
        if (msInstallDir != null) return SsmIdentity.MS_SSM;
        return null; // no installed SSM detected
    }

    /** Finds the first MS_USER_MAGIC_FOLDER* env var with a non-empty value. Returns null if not set. */
    private static String findMagicFolder() {
        // System.getenv() defines no iteration order. With several matching variables, which value
        // is returned does not follow their names.
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            if (e.getKey().startsWith(ENV_MAGIC_FOLDER_PREFIX) && e.getValue() != null && !e.getValue().trim().isEmpty()) {
                return e.getValue().trim();
            }
        }
        return null;
    }

    /**
     * Extracts the storage root prefix from a path.
     *
     * @param dataPath the path to extract from (customer-owned)
     * @param currentBackupDir the backup directory (excluded on non-Windows hosts)
     * @return root prefix (e.g. "E:\" on Windows, "/home" on Linux), or null
     */
    private static String extractStorageRoot(String dataPath, String currentBackupDir) {
        try {
            // On Windows, currentBackupDir is ignored. Example: "E:\data\img" gives "E:\".
            // Relative paths resolve against the working directory first.
            if (isWindows()) {
                // Windows: extract drive root. Must NOT be C:\.
                Path root = Paths.get(dataPath).toAbsolutePath().getRoot();
                // The case-insensitive compare also excludes "c:\".
                if (root != null && !root.toString().equalsIgnoreCase("C:\\")) {
                    return root.toString();
                }
                return null;
            } else {
                // Linux: first component of the path, e.g. /home for /home/...
                // Must NOT match the first component of the backup directory.
                Path dataAbs = Paths.get(dataPath).toAbsolutePath().normalize();
                // Example: "/home/user/images" gives "home", so the result is "/home". Plain "/"
                // has no name elements and yields null.
                String dataFirst = firstComponent(dataAbs);
                if (dataFirst == null) return null;

                String backupFirst = currentBackupDir != null
                        ? firstComponent(Paths.get(currentBackupDir).toAbsolutePath().normalize())
                        : null;
                // Example: data under /home with backup under /home/backup gives null, so the
                // caller moves to the next source. A null backup dir never matches.
                if (dataFirst.equals(backupFirst)) return null;

                return "/" + dataFirst;
            }
        } catch (Exception e) {
            // Invalid paths and similar failures only skip this source and never reach the caller.
            return null;
        }
    }

    private static String firstComponent(Path absolute) {
        // getName(0) excludes the root, so "/" alone gives null.
        return absolute.getNameCount() > 0 ? absolute.getName(0).toString() : null;
    }

    private static String trimOrNull(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Validates that an install directory path actually exists on the filesystem.
     * An env var that is set but points to a missing, non-directory or empty path
     * is treated as "not installed".
     *
     * Two conditions required:
     *   1. Environment variable is actually set (returns non-null if so)
     *   2. Path is an existing directory AND contains at least one file/folder
     *
     * @param envName the environment variable name (for display)
     * @param path the path from the environment variable (may be null)
     * @return the validated path, or null if env not set, path invalid or dir is empty
     */
    private static String validateInstallDir(String envName, String path) {
        if (path == null) return null;
        try {
            Path dir = Paths.get(path);
            // The order matters: existence, then directory, then non-empty. Each rejection logs
            // its own reason and yields null.
            if (!Files.exists(dir)) {
                logger.warn("  {} = {} — env variable is set but path does NOT exist; ignoring",
                        envName, path);
                return null;
            }
            if (!Files.isDirectory(dir)) {
                logger.warn("  {} = {} — env variable is set but path is not a directory; ignoring",
                        envName, path);
                return null;
            }
            // Existing directory but completely empty → treat as "not installed"
            try (Stream<Path> entries = Files.list(dir)) {
                // Only the first entry is read, so large directories cost no more than small ones.
                // Try-with-resources closes the directory handle.
                if (!entries.findFirst().isEmpty()) {
                    // The trimmed string is returned as given, without normalizing or making it
                    // absolute.
                    return path;
                }
                logger.warn("  {} = {} — env variable is set but directory is EMPTY (possible incomplete uninstall); ignoring",
                        envName, path);
                return null;
            }
        } catch (Exception e) {
            // Covers invalid path syntax and I/O or permission errors from Files.list().
            logger.warn("  {} = {} — failed to validate path: {}; ignoring",
                    envName, path, e.getMessage());
            return null;
        }
    }

    private static boolean isWindows() {
        // The empty default keeps this from failing when os.name is absent.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private void logSummary() {
        logger.info("=== Host Environment Summary ===");
        logVar(ENV_PA_INSTALL_DIR, paInstallDir);
        logVar(ENV_MS_INSTALL_DIR, msInstallDir);
        logVar(ENV_ENT_INSTALL_DIR, entInstallDir);
        logVar(ENV_AN_DB_DIR, dataDirectory);
        logVar(ENV_MAGIC_FOLDER_PREFIX + "*", msImagesDirectory);
        if (identity != null) {
            logger.info("  Identity   : {} (tier {})", identity.getCode(), identity.getTier());
            logger.info("  Product    : {}", identity.getLabel());
            logger.info("  Capabilities: {}", capabilities);
        } else {
            logger.warn("  Identity   : (none) — no installation detected");
        }
        logger.info("================================");
    }

    /** Log a variable check: shows whether env was set and whether path exists. */
    private void logVar(String name, String value) {
        // The raw variable is read again to tell "set but rejected" from "not set". For the magic
        // folder this looks up the bare prefix name.
        String rawEnv = System.getenv(name.replace("*", ""));
        if (value != null) {
            boolean exists = false;
            // Existence is checked again at log time. Any error counts as not found.
            try { exists = Files.isDirectory(Paths.get(value)); } catch (Exception e) {}
            logger.info("  {} = {} {}", name, value, exists ? "(exists)" : "(NOT FOUND)");
        } else if (rawEnv != null && !rawEnv.trim().isEmpty()) {
            // Env was set BUT path was empty/invalid — ignored
            logger.info("  {} = {} (env set but path invalid/empty — IGNORED)", name, rawEnv.trim());
        } else {
            // Env was not set at all
            logger.debug("  {} = (not set)", name);
        }
    }
}
