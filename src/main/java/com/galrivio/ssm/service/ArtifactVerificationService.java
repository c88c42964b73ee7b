/*
 * Verifies update artifacts against one trusted X.509 certificate: signed JARs, signed update
 * manifests, artifact hashes and sizes listed in a manifest, and version increase. At startup init
 * loads the certificate and its public key into two fields that every signature check reads; if
 * loading fails, both stay null and requireTrustedCertificate rejects each JAR, manifest and
 * artifact check. verifyArtifact first runs verifyManifestSignature, then finds the artifact's
 * manifest entry by path or basename and compares SHA-256 and size. checkAntiRollback compares the
 * offered version with the configured running version. When the enabled flag is off, each public
 * check returns at once, and every failure surfaces as ArtifactVerificationException.
 */
package com.galrivio.ssm.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.galrivio.ssm.config.VerificationProperties;
import com.galrivio.ssm.dto.UpdateManifest;
import com.galrivio.ssm.exception.ArtifactVerificationException;

import jakarta.annotation.PostConstruct;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Software verification service — verifies JAR signatures, update manifests,
 * and artifact integrity.
 * <p>
 * Responsibilities:
 * <ol>
 *   <li>Load the trusted signing certificate from configured path</li>
 *   <li>Verify JAR digital signatures (asymmetric crypto)</li>
 *   <li>Verify update manifest RSA/SHA-256 signatures</li>
 *   <li>Verify artifact SHA-256 hashes against manifest entries</li>
 *   <li>Enforce strict anti-rollback (version must increase)</li>
 * </ol>
 * <p>
 * Feature flag: {@code ssm.verification.enabled}.
 * When disabled, all verification methods are no-ops returning success.
 */
@Service
public class ArtifactVerificationService implements IArtifactVerificationService {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactVerificationService.class);

    /**
     * Standard JCA name for RSA PKCS#1 v1.5 over SHA-256; the manifest signature must be made this
     * way over the canonical payload.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Digest for artifact files; its hex output is compared with the sha256 of the manifest entry.
     */
    private static final String DIGEST_ALGORITHM = "SHA-256";

    /**
     * Read on every public call rather than cached, so the enabled and anti-rollback flags are
     * checked at call time.
     */
    private final VerificationProperties verificationProperties;

    /**
     * Running version used by checkAntiRollback; with the 0.0.0 default, any update that has a
     * positive numeric part passes.
     */
    @Value("${ssm.application.version:0.0.0}")
    private String currentVersion;

    /**
     * Set together only by loadTrustedCertificate; both stay null when verification was disabled
     * at startup or loading failed.
     */
    private PublicKey trustedPublicKey;
    private X509Certificate trustedCertificate;

    public ArtifactVerificationService(VerificationProperties verificationProperties) {
        this.verificationProperties = verificationProperties;
    }

    @PostConstruct
    void init() {
        // No certificate is loaded in this case, so turning the flag on later still leaves the
        // fields null and checks are rejected.
        if (!verificationProperties.isEnabled()) {
            logger.info("Artifact verification is DISABLED (ssm.verification.enabled=false)");
            return;
        }
        // Load errors are logged, not thrown, so startup continues; the null fields make
        // requireTrustedCertificate fail each later check.
        try {
            loadTrustedCertificate();
            logger.info("Artifact verification is ENABLED — trusted certificate loaded from: {}",
                    verificationProperties.getTrustedCertPath());
        } catch (Exception e) {
            logger.warn("Failed to load trusted signing certificate from '{}'. " +
                    "Artifact verification will reject all updates until a valid certificate is configured. Error: {}",
                    verificationProperties.getTrustedCertPath(), e.getMessage());
        }
    }

    @Override
    public boolean isEnabled() {
        return verificationProperties.isEnabled();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Opens the JAR as a verifying {@link JarFile}, fully reads every entry that is
     * neither a directory nor a signature file, and then checks {@code getCodeSigners()}:
     * <ul>
     *   <li>Returns {@code null} or empty → entry is unsigned (rejected)</li>
     *   <li>Throws {@link SecurityException} → digest mismatch (tampered)</li>
     * </ul>
     * Every signed entry must have a signer whose certificate chain contains the trusted
     * certificate.
     */
    @Override
    public void verifyJar(Path jarPath) {
        if (!verificationProperties.isEnabled()) {
            logger.debug("Verification disabled — skipping JAR verification for {}", jarPath);
            return;
        }
        // Fails before the file is opened, so a missing certificate is reported rather than a JAR
        // error.
        requireTrustedCertificate();
        logger.info("Verifying JAR signature: {}", jarPath);

        // The true argument turns on signature verification, so a digest mismatch in a read entry
        // raises SecurityException, handled below.
        try (JarFile jarFile = new JarFile(jarPath.toFile(), true)) {
            // One buffer is reused for every entry; its contents are discarded, only the reading
            // matters.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            List<JarEntry> signedEntries = new ArrayList<>();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                // Skip directories and signature-related files
                if (entry.isDirectory() || isSignatureFile(entry.getName())) {
                    continue;
                }

                // Read the entry to activate JarVerifier digest checking.
                // JarVerifier only performs digest checking when
                // JarFile.getInputStream() is used (not JarInputStream), and
                // only after the stream is fully consumed.
                try (InputStream is = jarFile.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // drain to activate digest verification
                    }
                }

                // Check signers AFTER stream is consumed.
                // Unsigned entries → null. Signed entries → non-null array.
                CodeSigner[] signers = entry.getCodeSigners();
                // One unsigned entry rejects the whole JAR, e.g. a class added after signing.
                if (signers == null || signers.length == 0) {
                    throw new ArtifactVerificationException(
                            "JAR entry is unsigned: " + entry.getName());
                }
                signedEntries.add(entry);
            }

            // Rejects a JAR in which every entry was skipped, such as one holding only directories
            // and signature files.
            if (signedEntries.isEmpty()) {
                throw new ArtifactVerificationException(
                        "JAR is not signed — no signed entries found: " + jarPath.getFileName());
            }

            // Verify the signer certificate matches the trusted one
            // by checking that every signed entry has a signer whose cert
            // chain contains our trusted certificate.
            boolean trustedSignerFound = false;
            // The flag is reset for each entry and the loop stops at the first entry without a
            // trusted signer, leaving it false; with three entries where the second has another
            // signer, the loop ends at the second and the check below throws.
            for (JarEntry entry : signedEntries) {
                trustedSignerFound = false;
                for (CodeSigner signer : entry.getCodeSigners()) {
                    List<? extends Certificate> certChain =
                            signer.getSignerCertPath().getCertificates();
                    for (Certificate cert : certChain) {
                        // Certificate equality compares encoded forms, and any position in the
                        // chain counts, so a leaf, intermediate or root equal to the trusted
                        // certificate is accepted.
                        if (cert instanceof X509Certificate x509
                                && x509.equals(trustedCertificate)) {
                            trustedSignerFound = true;
                            break;
                        }
                    }
                    if (trustedSignerFound) break;
                }
                if (!trustedSignerFound) break;
            }

            if (!trustedSignerFound) {
                logger.warn("JAR signer mismatch for {}. " +
                        "No signer chain matched configured trusted certificate source.", jarPath.getFileName());
                throw new ArtifactVerificationException(
                        "JAR is signed but NOT by the trusted ExampleCorp certificate.");
            }

            logger.info("JAR signature verification PASSED for {} ({} signed entries)",
                    jarPath.getFileName(), signedEntries.size());

        } catch (ArtifactVerificationException e) {
            // Rethrown as is so the specific messages above are not wrapped by the generic
            // handler.
            throw e;
        } catch (SecurityException e) {
            // Raised by the verifying JarFile while an entry is drained, when its content no
            // longer matches the signed digest.
            throw new ArtifactVerificationException(
                    "JAR signature is invalid (tampered content): " + e.getMessage(), e);
        } catch (Exception e) {
            // Covers I/O problems such as a missing file or one that is not a valid zip.
            throw new ArtifactVerificationException(
                    "JAR verification failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void verifyManifestSignature(UpdateManifest manifest) {
        if (!verificationProperties.isEnabled()) {
            logger.debug("Verification disabled — skipping manifest signature check");
            return;
        }
        requireTrustedCertificate();
        // Checked after the certificate requirement, so a missing certificate is reported first.
        if (manifest == null) {
            throw new ArtifactVerificationException("Update manifest is null");
        }

        if (manifest.getSignatureBase64() == null || manifest.getSignatureBase64().isBlank()) {
            throw new ArtifactVerificationException("Update manifest has no signature");
        }

        try {
            // Build canonical payload (manifest without signatureBase64 field)
            String canonicalPayload = buildCanonicalPayload(manifest);
            // Malformed Base64 throws IllegalArgumentException, which the generic handler below
            // wraps.
            byte[] signatureBytes = Base64.getDecoder().decode(manifest.getSignatureBase64());

            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(trustedPublicKey);
            sig.update(canonicalPayload.getBytes(StandardCharsets.UTF_8));

            // False means the bytes were not signed by the trusted key or the payload differs from
            // what was signed.
            if (!sig.verify(signatureBytes)) {
                throw new ArtifactVerificationException(
                        "Manifest signature verification FAILED — signature does not match trusted key");
            }

            logger.info("Manifest signature verification PASSED (version={})", manifest.getVersion());

        } catch (ArtifactVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new ArtifactVerificationException(
                    "Manifest signature verification error: " + e.getMessage(), e);
        }

        // Check manifest expiration
        if (manifest.getExpires() != null && !manifest.getExpires().isBlank()) {
            try {
                // Expects an ISO-8601 instant ending in Z; a value that fails to parse is only
                // logged, so the manifest is accepted.
                Instant expiresAt = Instant.parse(manifest.getExpires());
                // Runs only after the signature passed; an absent or blank expires value means no
                // expiry.
                if (Instant.now().isAfter(expiresAt)) {
                    throw new ArtifactVerificationException(
                            "Update manifest has expired (expires=" + manifest.getExpires() + ")");
                }
            } catch (ArtifactVerificationException e) {
                throw e;
            } catch (Exception e) {
                logger.warn("Could not parse manifest expiration '{}': {}", manifest.getExpires(), e.getMessage());
                // Non-fatal: log and continue
            }
        }
    }

    @Override
    public void verifyArtifact(Path artifactPath, UpdateManifest manifest) {
        if (!verificationProperties.isEnabled()) {
            logger.debug("Verification disabled — skipping artifact verification for {}", artifactPath);
            return;
        }
        // Verify manifest signature at this layer too
        verifyManifestSignature(manifest);

        String filename = artifactPath.getFileName().toString();
        // Backslashes become forward slashes so Windows paths compare with manifest entries
        // written with slashes.
        String normalizedArtifactPath = artifactPath.toString().replace('\\', '/');
        UpdateManifest.ArtifactEntry entry = findArtifactEntry(manifest, filename, normalizedArtifactPath);

        if (entry == null) {
            throw new ArtifactVerificationException(
                    "Artifact '" + filename + "' not found in update manifest");
        }

        // Verify SHA-256 hash
        try {
            String actualHash = computeSha256(artifactPath);
            // Case-insensitive, so an upper-case hash in the manifest matches the lower-case hex
            // from computeSha256.
            if (!actualHash.equalsIgnoreCase(entry.getSha256())) {
                // Expected and actual values go only to the debug log; the exception message stays
                // generic.
                logger.debug("Signature verification failed: hash mismatch for '{}' (expected={}, actual={})",
                        filename, entry.getSha256(), actualHash);
                throw new ArtifactVerificationException(
                        "Signature verification failed");
            }
            logger.info("Artifact hash verification PASSED for {} (sha256={})", filename, actualHash);
        } catch (ArtifactVerificationException e) {
            throw e;
        } catch (Exception e) {
            throw new ArtifactVerificationException(
                    "Hash verification failed for '" + filename + "': " + e.getMessage(), e);
        }

        // Verify file size
        try {
            long actualSize = Files.size(artifactPath);
            // A manifest size of zero or less skips the check; e.g. size 0 with a 1024-byte file
            // passes, size 1000 with it fails.
            if (entry.getSize() > 0 && actualSize != entry.getSize()) {
                logger.debug("Signature verification failed: size mismatch for '{}' (expected={}, actual={})",
                        filename, entry.getSize(), actualSize);
                throw new ArtifactVerificationException(
                        "Signature verification failed");
            }
        } catch (ArtifactVerificationException e) {
            throw e;
        } catch (IOException e) {
            // An I/O error while reading the size is logged and ignored, so the hash check alone
            // decides.
            logger.warn("Could not check file size for {}: {}", filename, e.getMessage());
            // Non-fatal
        }
    }

    @Override
    public void checkAntiRollback(String newVersion) {
        // Either flag being off skips the check.
        if (!verificationProperties.isEnabled() || !verificationProperties.isEnforceAntiRollback()) {
            logger.debug("Anti-rollback check disabled — skipping");
            return;
        }

        if (newVersion == null || newVersion.isBlank()) {
            throw new ArtifactVerificationException("Update version is null or empty");
        }

        // With current 1.4.0, v1.4.1 gives 1 and passes; 1.4 compares equal, gives 0 and is
        // rejected.
        int comparison = compareVersions(newVersion, currentVersion);
        if (comparison <= 0) {
            throw new ArtifactVerificationException(
                    String.format("Anti-rollback: update version '%s' is not greater than current version '%s'. " +
                                    "Downgrades are not allowed.",
                            newVersion, currentVersion));
        }

        logger.info("Anti-rollback check PASSED: {} > {}", newVersion, currentVersion);
    }

    // ---- Private helpers ----

    private void requireTrustedCertificate() {
        if (trustedCertificate == null || trustedPublicKey == null) {
            throw new ArtifactVerificationException(
                    "No trusted signing certificate is loaded. Configure 'ssm.verification.trusted-cert-path' with a valid certificate.");
        }
    }

    /**
     * Load the trusted signing certificate and extract the public key.
     */
    private void loadTrustedCertificate() throws Exception {
        // A classpath: prefix is resolved through ClassPathResource; any other value is a file
        // system path, relative paths resolving against the working directory.
        String certPath = verificationProperties.getTrustedCertPath();
        InputStream is;

        if (certPath.startsWith("classpath:")) {
            String resourcePath = certPath.substring("classpath:".length());
            ClassPathResource resource = new ClassPathResource(resourcePath);
            if (!resource.exists()) {
                throw new FileNotFoundException("Classpath resource not found: " + resourcePath);
            }
            is = resource.getInputStream();
        } else {
            Path fsPath = Paths.get(certPath);
            if (!Files.exists(fsPath)) {
                throw new FileNotFoundException("Certificate file not found: " + fsPath.toAbsolutePath());
            }
            is = Files.newInputStream(fsPath);
        }

        // Closes whichever stream was opened above, also when parsing fails.
        try (is) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Reads the first certificate in the stream; the X.509 factory accepts DER or PEM
            // encoding.
            this.trustedCertificate = (X509Certificate) cf.generateCertificate(is);
            this.trustedPublicKey = trustedCertificate.getPublicKey();
            logger.info("Loaded trusted certificate: subject={}, serial={}",
                    trustedCertificate.getSubjectX500Principal().getName(),
                    trustedCertificate.getSerialNumber());
        }
    }

    /**
     * Build a canonical JSON representation of the manifest for signing/verification.
     * The signatureBase64 field is excluded from the payload.
     * Keys are sorted for canonical form.
     */
    private String buildCanonicalPayload(UpdateManifest manifest) throws Exception {
        // A fresh mapper per call keeps the payload independent of any shared mapper
        // configuration.
        ObjectMapper mapper = new ObjectMapper();
        // Sorts the keys of map values during serialization, including nested maps.
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Convert to map, remove signatureBase64, re-serialize with sorted keys
        @SuppressWarnings("unchecked")
        Map<String, Object> map = mapper.convertValue(manifest, TreeMap.class);
        map.remove("signatureBase64");

        // Serializes the copy without signatureBase64, so the signature never covers itself.
        return mapper.writeValueAsString(new TreeMap<>(map));
    }

    /**
     * Compute SHA-256 hash of a file as lowercase hex string.
     */
    private String computeSha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        try (InputStream is = Files.newInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks so a large artifact is never held in memory whole; only the
            // bytes read are digested.
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return bytesToHex(digest.digest());
    }

    /**
     * Convert byte array to lowercase hex string.
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two hex digits, negative bytes unsigned: -1 gives ff, 10 gives 0a, so
        // a SHA-256 digest yields 64 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private UpdateManifest.ArtifactEntry findArtifactEntry(UpdateManifest manifest,
                                                            String filename,
                                                            String normalizedArtifactPath) {
        // No artifact list means no match, which verifyArtifact turns into a not-found error.
        if (manifest.getArtifacts() == null) {
            return null;
        }

        // Preferred deterministic matching: full relative path.
        List<UpdateManifest.ArtifactEntry> fullPathMatches = new ArrayList<>();
        for (UpdateManifest.ArtifactEntry entry : manifest.getArtifacts()) {
            String entryFilename = entry.getFilename();
            if (entryFilename == null || entryFilename.isBlank()) {
                continue;
            }
            String normalizedEntryPath = entryFilename.replace('\\', '/');
            // Matches the whole path ignoring case, or a suffix after a slash:
            // /opt/app/lib/core.jar matches lib/core.jar, while the slash keeps it from matching
            // mycore.jar.
            if (normalizedArtifactPath.equalsIgnoreCase(normalizedEntryPath)
                    || normalizedArtifactPath.toLowerCase(Locale.ROOT).endsWith("/" + normalizedEntryPath.toLowerCase(Locale.ROOT))) {
                fullPathMatches.add(entry);
            }
        }
        if (fullPathMatches.size() == 1) {
            return fullPathMatches.get(0);
        }
        if (fullPathMatches.size() > 1) {
            // Several matches pick the longest, most specific entry: for /opt/app/lib/core.jar,
            // both core.jar and lib/core.jar match and lib/core.jar wins.
            return fullPathMatches.stream()
                    .max(Comparator.comparingInt(e -> e.getFilename().length()))
                    .orElse(null);
        }

        // Fallback: basename-only exact match.
        for (UpdateManifest.ArtifactEntry entry : manifest.getArtifacts()) {
            // Used only when no path matched; returns the first entry whose filename equals the
            // basename ignoring case.
            if (filename.equalsIgnoreCase(entry.getFilename())) {
                return entry;
            }
        }

        // Fallback: same basename in nested manifest entries.
        List<UpdateManifest.ArtifactEntry> basenameMatches = new ArrayList<>();
        for (UpdateManifest.ArtifactEntry entry : manifest.getArtifacts()) {
            if (entry.getFilename() == null) {
                continue;
            }
            // Compares the last path segment of each entry, so artifact /tmp/core.jar matches
            // entry lib/core.jar.
            if (Paths.get(entry.getFilename()).getFileName().toString().equalsIgnoreCase(filename)) {
                basenameMatches.add(entry);
            }
        }
        if (basenameMatches.size() == 1) {
            return basenameMatches.get(0);
        }
        // Two or more basename matches return null, so verifyArtifact rejects the artifact instead
        // of guessing.
        if (basenameMatches.size() > 1) {
            logger.warn("Ambiguous manifest artifact match for filename '{}' ({} entries). " +
                    "Use full relative paths in manifest.", filename, basenameMatches.size());
        }

        return null;
    }

    /**
     * Check if a JAR entry is a signature-related file.
     */
    private boolean isSignatureFile(String name) {
        // These files carry no code signers themselves, so reading them would trip the
        // unsigned-entry rule; matching is case-insensitive via ROOT-locale upper case.
        String upper = name.toUpperCase(Locale.ROOT);
        return upper.startsWith("META-INF/") && (
                upper.endsWith(".SF") || upper.endsWith(".RSA") ||
                upper.endsWith(".DSA") || upper.endsWith(".EC") ||
                upper.equals("META-INF/MANIFEST.MF"));
    }

    /**
     * Compare two semantic version strings.
     *
     * @return positive if v1 > v2, negative if v1 < v2, zero if equal
     */
    static int compareVersions(String v1, String v2) {
        // Strip 'v' prefix if present
        if (v1.startsWith("v") || v1.startsWith("V")) v1 = v1.substring(1);
        // One leading v or V is removed from each side, so v1.2 and 1.2 compare equal.
        if (v2.startsWith("v") || v2.startsWith("V")) v2 = v2.substring(1);

        // Parts compare as numbers, not text: 2.10 ranks above 2.9 because 10 is greater than 9.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        // A missing part counts as zero, so 1.2 equals 1.2.0 and 1.2.1 is greater than 1.2.
        int maxLen = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLen; i++) {
            int num1 = i < parts1.length ? parseIntSafe(parts1[i]) : 0;
            int num2 = i < parts2.length ? parseIntSafe(parts2[i]) : 0;
            if (num1 != num2) {
                return Integer.compare(num1, num2);
            }
        }
        return 0;
    }

    private static int parseIntSafe(String s) {
        try {
            // Handle versions with suffixes like "1.2.3-SNAPSHOT"
            int dashIdx = s.indexOf('-');
            // Text after the first dash is dropped, so 3-SNAPSHOT parses as 3 and 1.2.3-SNAPSHOT
            // equals 1.2.3; a non-numeric part such as rc1 counts as zero.
            return Integer.parseInt(dashIdx >= 0 ? s.substring(0, dashIdx) : s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
