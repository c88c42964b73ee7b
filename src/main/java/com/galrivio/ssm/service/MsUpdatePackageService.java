/*
 * Unpacks an uploaded update ZIP into a temporary directory, reads its properties manifest and
 * folder layout, checks a bundled signed JSON manifest, and returns the results as an
 * MsUpdatePackageInfo. parseUpdatePackage drives the flow: extractZip writes the entries, then
 * parseExtracted locates MS_upgrade.properties, treats its folder as the package root, and
 * collects configuration files, additional update files and the signature outcome before logging a
 * summary. The temporary directory is deleted afterwards whether parsing succeeds or throws. A
 * missing or failed signature does not abort parsing; it is recorded in the returned info, so
 * callers must check the signature flags themselves.
 */
package com.galrivio.ssm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.dto.MsUpdatePackageInfo;
import com.galrivio.ssm.dto.UpdateManifest;
import com.galrivio.ssm.exception.ArtifactVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Parses an uploaded MS update ZIP file.
 *
 * Expected package layout (after unzipping, default folder names):
 *
 *   <UpdateRoot>/
 *       ssm-signature/
 *           manifest.json            ← UpdateManifest (signed)
 *       MS_upgrade.properties        ← identification & configuration
 *       configurationFiles/
 *           ... arbitrary config files ...
 *       additionalFilesandPaths/
 *           <folderA>/
 *               file.properties      ← file entry config (contains file.properties.path)
 *               <FileNameWeDontKnow> ← the actual update file
 *           <folderB>/
 *               ...
 *
 * Folder names come from MS_upgrade.properties.
 * Additional-file paths come from each subfolder's file.properties.
 */
@Service
public class MsUpdatePackageService {

    private static final Logger logger = LoggerFactory.getLogger(MsUpdatePackageService.class);

    private static final String MANIFEST_NAME   = "MS_upgrade.properties";
    private static final String FILE_PROPS_NAME = "file.properties";
    /**
     * Key read from each subfolder's file.properties; a missing key gives an empty path.
     */
    private static final String PATH_KEY         = "file.properties.path";
    /**
     * Resolved against the package root, the folder holding MS_upgrade.properties, not against the
     * extraction root.
     */
    private static final String SIGNATURE_MANIFEST_REL_PATH = "ssm-signature/manifest.json";

    /**
     * Performs the manifest signature check and the per-artifact checks in evaluateSignature.
     */
    private final IArtifactVerificationService verificationService;
    private final ObjectMapper objectMapper;

    public MsUpdatePackageService(IArtifactVerificationService verificationService) {
        this.verificationService = verificationService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Extracts the uploaded ZIP into a temp directory, parses the structure,
     * logs a human-readable summary, then cleans up.
     *
     * @param zipFile uploaded MultipartFile
     * @return parsed {@link MsUpdatePackageInfo}
     * @throws IllegalArgumentException if the manifest is missing
     * @throws IOException              on I/O errors
     */
    public MsUpdatePackageInfo parseUpdatePackage(MultipartFile zipFile) throws Exception {
        // A fresh directory per call, so concurrent uploads never share extraction folders.
        Path tempDir = Files.createTempDirectory("ms-update-");
        try {
            logger.info("Parsing MS update package: {} ({} bytes)",
                    zipFile.getOriginalFilename(), zipFile.getSize());

            // Extraction and parsing must both finish inside the try, because the finally removes
            // every extracted file before the caller gets the result.
            extractZip(zipFile.getInputStream(), tempDir);
            return parseExtracted(tempDir);
        } finally {
            deleteRecursively(tempDir);
        }
    }

    // -----------------------------------------------------------------------
    // Extraction
    // -----------------------------------------------------------------------

    /** Also stages JRE uploads (SsmJreUpdateService). */
    static void extractZip(InputStream in, Path targetDir) throws IOException {
        // Closing the ZipInputStream also closes the supplied stream.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are resolved and normalized before use; for example "../evil.txt"
                // normalizes to a sibling of targetDir and is rejected with IOException, which
                // aborts the whole extraction.
                Path dest = targetDir.resolve(entry.getName()).normalize();
                // Guard against zip-slip
                if (!dest.startsWith(targetDir)) {
                    throw new IOException("Zip entry escapes target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    // Parents are created explicitly because an archive need not hold directory
                    // entries before the files inside them.
                    Files.createDirectories(dest.getParent());
                    // Copies only the current entry's bytes; a name repeated later in the archive
                    // overwrites the earlier file.
                    Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Parsing
    // -----------------------------------------------------------------------

    private MsUpdatePackageInfo parseExtracted(Path root) throws IOException {
        // 1. Find and parse the root manifest
        Path manifestPath = findManifestPath(root);
        // Without the properties manifest the upload is rejected outright instead of being
        // returned with empty fields.
        if (manifestPath == null) {
            throw new IllegalArgumentException(
                    "Missing " + MANIFEST_NAME + " in the uploaded ZIP");
        }

        // Base directory = folder that contains MS_upgrade.properties
        Path packageRoot = manifestPath.getParent();

        Properties manifest = loadProperties(manifestPath);

        MsUpdatePackageInfo info = new MsUpdatePackageInfo();
        // Missing keys fall back to empty strings, and restartAfterUpdate is true only for a
        // case-insensitive "true".
        info.setPackageName(manifest.getProperty("ssm.update.package.name", ""));
        info.setPackageVersion(manifest.getProperty("ssm.update.package.version", ""));
        info.setRestartAfterUpdate(
                Boolean.parseBoolean(manifest.getProperty("ssm.update.restartAfterUpdate", "false")));

        // Both folder names may be set in the manifest; the default names apply when the keys are
        // absent.
        String configFolder   = manifest.getProperty("ssm.update.configurationFilesIn",  "configurationFiles");
        String additionalFolder = manifest.getProperty("ssm.update.additionalFilesIn",     "additionalFilesandPaths");

        info.setConfigurationFolder(configFolder);
        info.setAdditionalFilesFolder(additionalFolder);
        // Both folders are kept inside the package: an absolute or "../" name is refused
        for (String folder : new String[] {configFolder, additionalFolder}) {
            // Example: "../etc" normalizes to a sibling of the package root and fails; an absolute
            // name such as "/etc" replaces the root on resolve and fails as well.
            if (!packageRoot.resolve(folder).normalize().startsWith(packageRoot)) {
                throw new IllegalArgumentException("Package folder is outside the package: " + folder);
            }
        }

        // 2. Collect config files — paths relative to the config folder
        info.setConfigFiles(collectConfigFiles(packageRoot.resolve(configFolder)));

        // 3. Collect additional files — name + path from file.properties
        info.setAdditionalFiles(collectAdditionalFiles(packageRoot.resolve(additionalFolder)));

        // 4. Verify signed manifest/artifacts bundled in the ZIP
        evaluateSignature(packageRoot, info);

        // Reached only on success; any exception above skips the summary.
        logSummary(info);
        return info;
    }

    private void evaluateSignature(Path packageRoot, MsUpdatePackageInfo info) {
        // Normalized and checked against the package root so the resolved path cannot leave it.
        Path signatureManifestPath = packageRoot.resolve(SIGNATURE_MANIFEST_REL_PATH).normalize();
        if (!signatureManifestPath.startsWith(packageRoot) || !Files.isRegularFile(signatureManifestPath)) {
            // Absence is not an error: the package is still returned, flagged as unsigned and not
            // valid.
            info.setSignaturePresent(false);
            info.setSignatureValid(false);
            info.setSignatureMessage("No signature manifest found in ZIP (expected " + SIGNATURE_MANIFEST_REL_PATH + ")");
            return;
        }

        info.setSignaturePresent(true);
        try {
            // Any failure from here on, including unreadable JSON and exceptions from the
            // verification service, is caught below and recorded as an invalid signature instead
            // of propagating.
            UpdateManifest manifest = objectMapper.readValue(signatureManifestPath.toFile(), UpdateManifest.class);
            // The manifest's own signature is checked only after confirming it lists artifacts,
            // and before any artifact file is examined.
            if (manifest.getArtifacts() == null || manifest.getArtifacts().isEmpty()) {
                throw new ArtifactVerificationException("Signature manifest contains no artifacts");
            }

            // Verify signature on manifest content (ensures trusted source)
            verificationService.verifyManifestSignature(manifest);

            int verifiedCount = 0;
            for (UpdateManifest.ArtifactEntry artifact : manifest.getArtifacts()) {
                // Entries with no usable filename are skipped rather than failing, but the count
                // check below still requires at least one verified artifact.
                if (artifact == null || artifact.getFilename() == null || artifact.getFilename().isBlank()) {
                    continue;
                }
                Path artifactPath = packageRoot.resolve(artifact.getFilename()).normalize();
                // Every named artifact must exist as a file inside the package root; a single
                // missing one fails the whole signature.
                if (!artifactPath.startsWith(packageRoot) || !Files.isRegularFile(artifactPath)) {
                    throw new ArtifactVerificationException("Signed artifact missing from ZIP: " + artifact.getFilename());
                }
                verificationService.verifyArtifact(artifactPath, manifest);
                verifiedCount++;
            }

            // Example: a manifest whose two entries both have blank filenames verifies nothing and
            // ends here as invalid.
            if (verifiedCount == 0) {
                throw new ArtifactVerificationException("Signature manifest contains no valid artifact entries");
            }

            // Set only after the manifest and every named artifact passed verification.
            info.setSignatureValid(true);
            info.setSignatureMessage("Verified against trusted signing certificate (" + verifiedCount + " artifacts)");
        } catch (Exception e) {
            info.setSignatureValid(false);
            info.setSignatureMessage("Signature verification failed: " + e.getMessage());
            logger.warn("MS update ZIP signature verification failed for package '{}': {}",
                    info.getPackageName(), e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /**
     * Looks for MS_upgrade.properties directly under root, or up to three levels deep
     * (handles packages where the content is inside top-level folders).
     */
    private Path findManifestPath(Path root) throws IOException {
        // Direct
        Path direct = root.resolve(MANIFEST_NAME);
        // A direct hit at the extraction root wins before any directory walk.
        if (Files.exists(direct)) return direct;

        // Up to three levels deep
        try (Stream<Path> walk = Files.walk(root, 3)) {
            // Depth 3 covers files up to three directories below the extraction root; the name
            // match ignores case, and the first match in walk order, which follows directory
            // listing order, is taken.
            return walk
                    .filter(Files::isRegularFile)
                    .filter(p -> MANIFEST_NAME.equalsIgnoreCase(p.getFileName().toString()))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Returns all files recursively under configDir.
     * Paths are all relative to configDir (no paths come from properties).
     */
    private List<String> collectConfigFiles(Path configDir) throws IOException {
        List<String> names = new ArrayList<>();
        // A missing configuration folder yields an empty list with a warning, not an error.
        if (!Files.isDirectory(configDir)) {
            logger.warn("Configuration folder not found or not a directory: {}", configDir);
            return Collections.unmodifiableList(names);
        }
        try (Stream<Path> walk = Files.walk(configDir)) {
            // Sorted as strings, with the platform separator inside nested paths, so the order is
            // stable across runs.
            walk
                    .filter(Files::isRegularFile)
                    .map(configDir::relativize)
                    .map(Path::toString)
                    .sorted()
                    .forEach(names::add);
        }
        return Collections.unmodifiableList(names);
    }

    /**
     * For each immediate subfolder under additionalDir:
     *   - read file.properties → extract file.properties.path
     *   - the alphabetically first other file is the update file
     */
    private List<MsUpdatePackageInfo.AdditionalFileEntry> collectAdditionalFiles(Path additionalDir)
            throws IOException {
        List<MsUpdatePackageInfo.AdditionalFileEntry> entries = new ArrayList<>();
        if (!Files.isDirectory(additionalDir)) {
            logger.warn("Additional files folder not found or not a directory: {}", additionalDir);
            return Collections.unmodifiableList(entries);
        }

        try (DirectoryStream<Path> subfolders = Files.newDirectoryStream(additionalDir)) {
            for (Path subfolder : subfolders) {
                // Only directories directly under the folder become entries; loose files there are
                // ignored.
                if (!Files.isDirectory(subfolder)) continue;

                String updateFileName = null;
                String filePath = "";

                // Nested subdirectories inside a subfolder are skipped; only its regular files are
                // considered.
                try (DirectoryStream<Path> contents = Files.newDirectoryStream(subfolder)) {
                    for (Path file : contents) {
                        if (!Files.isRegularFile(file)) continue;

                        String name = file.getFileName().toString();
                        // The properties file is found case-insensitively and is never chosen as
                        // the update file.
                        if (name.equalsIgnoreCase(FILE_PROPS_NAME)) {
                            Properties fp = loadProperties(file);
                            filePath = fp.getProperty(PATH_KEY, "");
                        } else {
                            // Update file — keep the alphabetically first one (case-insensitive)
                            if (updateFileName == null || name.compareToIgnoreCase(updateFileName) < 0) {
                                // Example: "b.bin", "A.jar" and "file.properties" listed in any
                                // order end with "A.jar", because it sorts before "b.bin" ignoring
                                // case.
                                updateFileName = name;
                            }
                        }
                    }
                }

                // A subfolder holding only file.properties produces no entry, just a warning.
                if (updateFileName != null) {
                    entries.add(new MsUpdatePackageInfo.AdditionalFileEntry(updateFileName, filePath));
                } else {
                    logger.warn("No update file found in subfolder: {}", subfolder.getFileName());
                }
            }
        }

        // Sort deterministically for consistent output
        entries.sort(Comparator.comparing(
                MsUpdatePackageInfo.AdditionalFileEntry::getFileName,
                String.CASE_INSENSITIVE_ORDER));

        return Collections.unmodifiableList(entries);
    }

    private Properties loadProperties(Path file) throws IOException {
        // Properties.load reads the stream as ISO 8859-1 with escape sequences.
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    // -----------------------------------------------------------------------
    // Logging
    // -----------------------------------------------------------------------

    private void logSummary(MsUpdatePackageInfo info) {
        logger.info("=========================================================");
        logger.info("MS Update Package Parsed");
        logger.info("  Package Name     : {}", info.getPackageName());
        logger.info("  Package Version  : {}", info.getPackageVersion());
        logger.info("  Restart After    : {}", info.isRestartAfterUpdate());
        logger.info("  Config Folder    : {}", info.getConfigurationFolder());
        logger.info("  Additional Folder: {}", info.getAdditionalFilesFolder());

        // parseExtracted always sets both lists, possibly empty, before this summary runs.
        List<String> configFiles = info.getConfigFiles();
        logger.info("  Config Files ({}):", configFiles.size());
        configFiles.forEach(name -> logger.info("    > {}", name));

        List<MsUpdatePackageInfo.AdditionalFileEntry> additional = info.getAdditionalFiles();
        logger.info("  Additional Files ({}):", additional.size());
        additional.forEach(e -> logger.info("    > {} => path: {}", e.getFileName(), e.getFilePath()));

        logger.info("=========================================================");
    }

    private void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so contents are deleted before
            // the folders holding them; single failures are ignored so cleanup carries on.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        } catch (IOException e) {
            // Cleanup problems are only logged, so they never replace the parse result or the
            // exception already in flight.
            logger.warn("Could not fully delete temp dir {}: {}", dir, e.getMessage());
        }
    }
}
