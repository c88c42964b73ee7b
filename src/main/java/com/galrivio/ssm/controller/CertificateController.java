/*
 * Exposes HTTP endpoints under /api/certificates to install an uploaded PKCS12 file, report
 * whether a certificate is configured and when it is valid, read the first alias from an upload,
 * return RSA-encrypted forms of a password, and rebuild a PKCS12 file under a new password and
 * alias. The install path saves the upload under a relative "certificate" directory, passes that
 * path to CertManager, writes an audit entry, then starts a background thread that asks
 * CertUpdateRunner to restart services. The info endpoint reads the keystore location, password
 * and alias from the cert.properties file named by CertificateConfig, and falls back to
 * certificate/keystore.p12 with config/application.properties. Re-keying is synchronized because
 * it changes process-wide java.security properties and puts them back in a finally block. On an
 * exception, every endpoint except info answers 400 with the exception message; info always
 * answers 200.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ap.decryptor.rsa.IRSADecryptor;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ssm.certmanager.CertManager;
import com.galrivio.ssm.certmanager.CertUpdateRunner;
import com.galrivio.ssm.certmanager.CertificateConfig;
import com.galrivio.ssm.service.IAuditLogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST API Controller for certificate management operations.
 */
@RestController
@RequestMapping("/api/certificates")
public class CertificateController {
    
    /**
     * Shared by all requests; file names and aliases are logged, but passwords are not.
     */
    private static final Logger logger = LoggerFactory.getLogger(CertificateController.class);
    
    /**
     * One encryptor instance serves every request, because Spring keeps this controller as a
     * single shared bean by default.
     */
    private final RSAStringEncryptor encryptor = new RSAStringEncryptor();
    /**
     * Used only to decrypt the PA ciphertext again, so encryptPassword can compare the result with
     * the input.
     */
    private final IRSADecryptor decryptor = new RSADecryptor();
    
    /**
     * Does the actual install: it receives the saved file's absolute path with the password and
     * alias from the form.
     */
    @Autowired
    private CertManager certManager;

    /**
     * Called only from the background restart thread that applyCertificate starts, never on the
     * request thread.
     */
    @Autowired
    private CertUpdateRunner certUpdateRunner;

    /**
     * Supplies the cert.properties location that both status and info read.
     */
    @Autowired
    private CertificateConfig certificateConfig;
    
    /**
     * Supplies the user name for each audit entry and records successes and failures of apply and
     * re-key.
     */
    @Autowired
    private IAuditLogService auditLogService;
    
    /**
     * Apply certificate via web form upload.
     * 
     * @param pfxFile The PFX certificate file
     * @param password The password for the certificate
     * @param alias The alias for the certificate
     * @return Success or error message
     */
    @PostMapping(value = "/apply", consumes = {"multipart/form-data"})
    public ResponseEntity<String> applyCertificate(
            @RequestParam("pfxFile") MultipartFile pfxFile,
            @RequestParam("password") String password,
            @RequestParam("alias") String alias) {
        
        // The catch below covers a failure at any step, including the save, the CertManager call
        // and the success audit write, so a failed audit write also turns the request into a 400.
        try {
            logger.info("Applying certificate via web form: file={}, alias={}", 
                       pfxFile.getOriginalFilename(), alias);
            
            // Step 1: Save uploaded PFX to certificate directory (absolute path)
            Path ssmCertDir = Paths.get("certificate");
            // createDirectories would also succeed on an existing directory; this check only
            // decides whether to log the creation.
            if (!Files.exists(ssmCertDir)) {
                Files.createDirectories(ssmCertDir);
                logger.info("Created SSM certificate directory: {}", ssmCertDir);
            }
            // Keep only the file name part so the upload cannot escape the certificate directory
            Path pfxAbsolutePath = ssmCertDir.resolve(
                    Paths.get(pfxFile.getOriginalFilename()).getFileName().toString()).toAbsolutePath();
            // A saved file with the same name replaces the earlier one. "certificate" is relative,
            // so the target depends on the process working directory.
            pfxFile.transferTo(pfxAbsolutePath.toFile());
            logger.info("Saved PFX file to: {}", pfxAbsolutePath);
            
            // CertManager gets the absolute form, so later use does not depend on the working
            // directory.
            String pfxPath = pfxAbsolutePath.toString();
            
            // Step 2: Update certificates via CertManager
            certManager.updateCerts(pfxPath, password, alias);

            // Audit log
            String user = auditLogService.getCurrentUser();
            // The audit entry records the file name as the client sent it, not the stripped name
            // used on disk.
            String auditDetails = String.format("Certificate applied: %s (alias: %s)",
                pfxFile.getOriginalFilename(), alias);
            auditLogService.writeAuditLog(user, auditDetails, null);

            logger.info("Certificate applied successfully");

            // Run service restart in background so HTTP response returns immediately
            Thread restartThread = new Thread(() -> {
                // restartServicesIfEnabled runs off the request thread. Its exceptions are only
                // logged because no caller is left to receive them.
                try {
                    certUpdateRunner.restartServicesIfEnabled();
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again after catching InterruptedException, so the
                    // thread keeps its interrupted state.
                    Thread.currentThread().interrupt();
                    logger.warn("Service restart interrupted after certificate upload");
                } catch (Exception e) {
                    logger.error("Service restart failed after certificate upload: {}", e.getMessage(), e);
                }
            }, "cert-upload-restart");
            // A daemon thread does not keep the JVM running, so a shutdown during a restart does
            // not wait for this thread.
            restartThread.setDaemon(true);
            restartThread.start();

            // Returned before the restart finishes, so a 200 only means that saving and
            // updateCerts did not throw.
            return ResponseEntity.ok("Certificate applied successfully. Services will restart based on current settings.");
            
        } catch (Exception e) {
            logger.error("Failed to apply certificate via web form", e);
            
            // Audit log failure
            String user = auditLogService.getCurrentUser();
            // The failure entry has the file name and exception message but not the alias.
            String auditDetails = String.format("Certificate apply FAILED: %s - %s", 
                pfxFile.getOriginalFilename(), e.getMessage());
            auditLogService.writeAuditLog(user, auditDetails, null);
            
            // The raw exception message goes back to the client as the reason.
            return ResponseEntity.badRequest()
                .body("Failed to apply certificate: " + e.getMessage());
        }
    }
    
    /**
     * Get certificate configuration status (for dashboard).
     * 
     * @return Status information
     */
    @GetMapping("/status")
    public ResponseEntity<String> getCertificateStatus() {
        // Only checks whether the configured file exists. The file is not opened or parsed, so an
        // unreadable or broken cert.properties still reports as found.
        try {
            String certLocation = certificateConfig.getCertPropertiesLocation();
            File certFile = new File(certLocation);
            
            // A null location makes the File constructor throw NullPointerException, which the
            // catch reports as a 400.
            if (certFile.exists()) {
                return ResponseEntity.ok("Certificate configuration found at: " + certLocation);
            } else {
                return ResponseEntity.ok("No certificate configuration found. Upload a certificate to get started.");
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest()
                .body("Error checking certificate status: " + e.getMessage());
        }
    }
    
    /**
     * Get certificate expiry date and status information.
     * 
     * @return Certificate information including expiry date, validity, etc.
     */
    @GetMapping(value = "/info", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getCertificateInfo() {
        // Every path through this method fills at least status, validFrom, validUntil and issuer,
        // so the dashboard can read these keys without checking for them.
        Map<String, Object> response = new HashMap<>();
        
        try {
            // These stay null unless a source below supplies them, and the null checks further
            // down depend on that.
            String certLocation = null;
            String password = null;
            String alias = null;
            
            // Try cert.properties first (uploaded certificates)
            String certPropertiesPath = certificateConfig.getCertPropertiesLocation();
            File propsFile = new File(certPropertiesPath);
            
            // A missing cert.properties is not an error; control falls through to the fallback.
            if (propsFile.exists()) {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(propsFile)) {
                    props.load(fis);
                }
                // Missing keys give null. The password comes from the LimaKilo key, and an absent
                // or stale certLocation sends control to the fallback.
                certLocation = props.getProperty("certLocation");
                password = props.getProperty("LimaKilo");
                alias = props.getProperty("alias");
            }
            
            // Fallback: Try SSM default certificate in certificate/keystore.p12
            if (certLocation == null || !new File(certLocation).exists()) {
                // Paths are relative to the working directory. The fallback runs when no location
                // was found or the file at that location no longer exists.
                File ssmKeystore = new File("certificate" + File.separator + "keystore.p12");
                File ssmAppProps = new File("config" + File.separator + "application.properties");
                
                // Both files must exist. Otherwise the values from cert.properties stay in place
                // and the next check reports "Not Configured".
                if (ssmKeystore.exists() && ssmAppProps.exists()) {
                    Properties ssmProps = new Properties();
                    try (FileInputStream fis = new FileInputStream(ssmAppProps)) {
                        ssmProps.load(fis);
                    }
                    certLocation = ssmKeystore.getAbsolutePath();
                    password = ssmProps.getProperty("server.ssl.key-store-password");
                    alias = ssmProps.getProperty("server.ssl.key-alias");
                }
            }
            
            // If we still don't have a certificate location, return default response
            if (certLocation == null || !new File(certLocation).exists()) {
                // "Not Configured" comes with placeholder dashes. subject and alias are left out
                // of the map.
                response.put("status", "Not Configured");
                response.put("validFrom", "-");
                response.put("validUntil", "-");
                response.put("issuer", "-");
                return ResponseEntity.ok(response);
            }
            
            // Load certificate from keystore
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The keystore is always opened as PKCS12, whichever source gave the location.
            try (FileInputStream fis = new FileInputStream(certLocation)) {
                // A missing password is passed as null instead of calling toCharArray on null.
                // With a wrong password, load throws and the catch reports "Error: ...".
                keyStore.load(fis, password != null ? password.toCharArray() : null);
            }
            
            // Get certificate
            X509Certificate cert = null;
            // If the alias is null or not in the store, the first alias from the enumeration is
            // used. That is whichever entry the keystore lists first, not a chosen one.
            if (alias != null && keyStore.containsAlias(alias)) {
                // The cast assumes an X.509 entry. Any other certificate type throws
                // ClassCastException, which ends as an "Error: ..." status.
                cert = (X509Certificate) keyStore.getCertificate(alias);
            } else {
                // Get first certificate if alias not found
                Enumeration<String> aliases = keyStore.aliases();
                // An empty keystore leaves cert null and leads to "No certificate found".
                if (aliases.hasMoreElements()) {
                    cert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                }
            }
            
            // getCertificate also returns null for an alias with no certificate, which reaches the
            // same "No certificate found" branch.
            if (cert != null) {
                // Format dates
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                
                // Check validity
                try {
                    // Checked against the current clock. An expired or not-yet-valid certificate
                    // still has its dates and issuer reported below.
                    cert.checkValidity();
                    response.put("status", "Valid");
                } catch (CertificateExpiredException e) {
                    response.put("status", "Expired");
                } catch (CertificateNotYetValidException e) {
                    response.put("status", "Not Yet Valid");
                }
                
                // Dates are formatted in the JVM's default time zone with no zone marker. For
                // example, a notAfter of midnight UTC shows as 01:00:00 on a UTC+1 host.
                response.put("validFrom", sdf.format(cert.getNotBefore()));
                response.put("validUntil", sdf.format(cert.getNotAfter()));
                response.put("issuer", cert.getIssuerX500Principal().getName());
                response.put("subject", cert.getSubjectX500Principal().getName());
                // Reports the alias that was asked for, which may be null or differ from the
                // first-alias entry actually read.
                response.put("alias", alias);
            } else {
                response.put("status", "No certificate found");
                response.put("validFrom", "-");
                response.put("validUntil", "-");
                response.put("issuer", "-");
            }
            
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            // Errors still answer 200, with the message put into status so the dashboard can show
            // it like any other state.
            logger.error("Error getting certificate info: {}", e.getMessage(), e);
            response.put("status", "Error: " + e.getMessage());
            response.put("validFrom", "-");
            response.put("validUntil", "-");
            response.put("issuer", "-");
            return ResponseEntity.ok(response);
        }
    }
    
    /**
     * Read alias from uploaded PFX file.
     * Used after file upload to auto-populate the alias field.
     */
    @PostMapping(value = "/read-alias", consumes = "multipart/form-data", produces = "application/json")
    public ResponseEntity<Map<String, Object>> readCertificateAlias(
            @RequestParam("pfxFile") MultipartFile pfxFile,
            @RequestParam("password") String password) {
        
        // Both success and failure use this map, with "alias" and "filename" on success or "error"
        // on failure.
        Map<String, Object> response = new HashMap<>();
        
        try {
            logger.info("Reading alias from certificate: {}", pfxFile.getOriginalFilename());
            
            // Load PFX file directly from upload
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The upload is read from its stream and never written to disk, so this endpoint has
            // no lasting effect.
            try (InputStream in = pfxFile.getInputStream()) {
                // The same password checks store integrity, so a wrong one fails here and never
                // reaches the alias lookup.
                keyStore.load(in, password.toCharArray());
            }
            
            // Get first alias
            Enumeration<String> aliases = keyStore.aliases();
            String alias = null;
            // Only the first alias is taken, even when the file holds several entries.
            if (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
            }
            
            // A file that loads but has no entries gets a 400 instead of a null alias.
            if (alias == null) {
                response.put("error", "No alias found in the certificate file.");
                return ResponseEntity.badRequest().body(response);
            }
            
            logger.info("Found alias: {}", alias);
            response.put("alias", alias);
            response.put("filename", pfxFile.getOriginalFilename());
            
            return ResponseEntity.ok(response);
            
        } catch (IOException e) {
            // IOException wraps PKCS12 errors - check if it's password-related
            if (e.getCause() instanceof BadPaddingException || 
                (e.getMessage() != null && e.getMessage().contains("password"))) {
                // A wrong PKCS12 password arrives as an IOException. It is recognised by a
                // BadPaddingException cause or a message containing lowercase "password". Anything
                // else falls through to the generic message.
                logger.error("Invalid password for certificate: {}", pfxFile.getOriginalFilename());
                response.put("error", "Invalid password. Please check the certificate password.");
            } else {
                logger.error("Error reading certificate: {}", e.getMessage(), e);
                response.put("error", "Failed to read certificate: " + e.getMessage());
            }
            return ResponseEntity.badRequest().body(response);
        } catch (Exception e) {
            // Covers non-IO failures such as KeyStoreException from getInstance or aliases.
            logger.error("Error reading certificate alias: {}", e.getMessage(), e);
            response.put("error", "Failed to read certificate: " + e.getMessage());
            return ResponseEntity.badRequest().body(response);
        }
    }
    
    /**
     * Encrypt a password using RSA encryption with both the PA and MS keys.
     * 
     * @param password The plaintext password to encrypt
     * @return Encrypted password for both keys
     */
    @PostMapping(value = "/encrypt-password", produces = "application/json")
    public ResponseEntity<Map<String, Object>> encryptPassword(
            @RequestParam("password") String password) {
        
        // On success the map holds both ciphertexts and the verification fields. On any failure it
        // holds error and verificationPassed=false, with no ciphertexts.
        Map<String, Object> response = new HashMap<>();
        
        try {
            logger.info("Encrypting password with PA and MS keys");
            
            // Encrypt with PA key
            String encryptedPA = encryptor.rsaEncrypt(password, "/key", true);
            // Strip any whitespace/newlines
            encryptedPA = encryptedPA.replaceAll("\\s+", "");
            
            // Encrypt with MS key
            String encryptedMS = encryptor.rsaEncrypt(password, "/ms_key", true);
            // Strip any whitespace/newlines
            encryptedMS = encryptedMS.replaceAll("\\s+", "");
            
            // Verify the PA key encryption by decrypting it
            String decryptedPA = decryptor.rsaDecrypt(encryptedPA, false);
            
            // Only the PA ciphertext is decrypted and compared with the input. encryptedMS is
            // returned without a round trip.
            boolean verificationPassed = password.equals(decryptedPA);
            
            // If the round trip does not match, both ciphertexts are withheld and the request
            // answers 400.
            if (!verificationPassed) {
                logger.error("PA key verification failed: decrypted password does not match original");
                response.put("error", "Encryption verification failed: decrypted password does not match original");
                response.put("verificationPassed", false);
                return ResponseEntity.badRequest().body(response);
            }
            
            logger.info("PA key encryption verified successfully");
            
            // Whitespace was stripped from both values, so each one is a single unbroken string.
            response.put("encryptedPA", encryptedPA);
            response.put("encryptedMS", encryptedMS);
            response.put("verificationPassed", true);
            response.put("verificationMessage", "PA key encrypt/decrypt test passed ✓");
            
            logger.info("Password encrypted and verified successfully");
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            logger.error("Error encrypting password: {}", e.getMessage(), e);
            response.put("error", "Failed to encrypt password: " + e.getMessage());
            response.put("verificationPassed", false);
            return ResponseEntity.badRequest().body(response);
        }
    }

    /**
     * Re-key a PFX certificate with a new password and alias, then return the new file.
     * Synchronized: the PKCS12 algorithms are process-wide Security properties, so two re-keys at
     * once would store with each other's settings.
     * 
     * @param pfxFile The PFX certificate file to re-key
     * @param oldPassword The current password for the certificate
     * @param newPassword The new password to set
     * @param oldAlias The current alias of the certificate
     * @param newAlias The new alias to set
     * @param useLegacyAlgorithms Whether to use legacy PKCS12 algorithms compatible with Java 11
     * @return The re-keyed PFX file as a downloadable response
     */
    @PostMapping(value = "/rekey", consumes = "multipart/form-data")
    public synchronized ResponseEntity<byte[]> rekeyCertificate(
            @RequestParam("pfxFile") MultipartFile pfxFile,
            @RequestParam("oldPassword") String oldPassword,
            @RequestParam("newPassword") String newPassword,
            @RequestParam("oldAlias") String oldAlias,
            @RequestParam("newAlias") String newAlias,
            @RequestParam(value = "useLegacyAlgorithms", defaultValue = "false") boolean useLegacyAlgorithms) {
        
        // Save original Security properties to restore later
        String origKeyProtAlg = Security.getProperty("keystore.pkcs12.keyProtectionAlgorithm");
        // All six values are read before anything is changed. An unset property reads as null,
        // which restoreSecurityProperty handles.
        String origCertProtAlg = Security.getProperty("keystore.pkcs12.certProtectionAlgorithm");
        String origMacAlg = Security.getProperty("keystore.pkcs12.macAlgorithm");
        String origIterCount = Security.getProperty("keystore.pkcs12.certPbeIterationCount");
        String origKeyIterCount = Security.getProperty("keystore.pkcs12.keyPbeIterationCount");
        String origMacIterCount = Security.getProperty("keystore.pkcs12.macIterationCount");
        
        // Everything after this point, including the early 400 for an unknown alias, passes
        // through the finally block that restores the properties.
        try {
            logger.info("Re-keying certificate: {} (alias: {} -> {}, legacyAlgorithms: {})", 
                       pfxFile.getOriginalFilename(), oldAlias, newAlias, useLegacyAlgorithms);
            
            // Only the legacy branch changes properties. The other branch just logs, so the store
            // uses whatever properties were in effect on entry.
            if (useLegacyAlgorithms) {
                // Set legacy algorithms compatible with Java 11
                Security.setProperty("keystore.pkcs12.keyProtectionAlgorithm", "PBEWithSHA1AndDESede");
                Security.setProperty("keystore.pkcs12.certProtectionAlgorithm", "PBEWithSHA1AndRC2_40");
                Security.setProperty("keystore.pkcs12.macAlgorithm", "HmacPBESHA1");
                // Security properties hold only strings, so iteration counts are passed as text.
                Security.setProperty("keystore.pkcs12.certPbeIterationCount", "2000");
                Security.setProperty("keystore.pkcs12.keyPbeIterationCount", "2000");
                Security.setProperty("keystore.pkcs12.macIterationCount", "2000");
                logger.info("Using LEGACY PKCS12 algorithms for Java 11 compatibility:");
                logger.info("  - keyProtectionAlgorithm: PBEWithSHA1AndDESede (3DES)");
                logger.info("  - certProtectionAlgorithm: PBEWithSHA1AndRC2_40");
                logger.info("  - macAlgorithm: HmacPBESHA1");
                logger.info("  - iterationCount: 2000");
            } else {
                // Java 17 defaults (AES-256, SHA-256)
                logger.info("Using MODERN PKCS12 algorithms (Java 17 defaults):");
                logger.info("  - keyProtectionAlgorithm: PBEWithHmacSHA256AndAES_256");
                logger.info("  - certProtectionAlgorithm: PBEWithHmacSHA256AndAES_256");
                logger.info("  - macAlgorithm: HmacPBESHA256");
            }
            
            // Load the source PFX with the old password
            KeyStore sourceKeyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = pfxFile.getInputStream()) {
                sourceKeyStore.load(in, oldPassword.toCharArray());
            }
            
            // Create a new KeyStore for the re-keyed certificate
            KeyStore destKeyStore = KeyStore.getInstance("PKCS12");
            // Loading with a null stream gives an empty keystore, and entries can only be set
            // after a load.
            destKeyStore.load(null, newPassword.toCharArray());
            
            // Get the key and certificate from the source
            Key key = sourceKeyStore.getKey(oldAlias, oldPassword.toCharArray());
            // The chain is read even for a certificate-only alias, where it is null. A wrong key
            // password makes getKey throw UnrecoverableKeyException, which has its own catch.
            Certificate[] chain = sourceKeyStore.getCertificateChain(oldAlias);
            
            // Handle different certificate types (some may not have private keys)
            if (key == null) {
                // Retry without a key password
                key = sourceKeyStore.getKey(oldAlias, null);
            }
            
            // A certificate-only entry has neither key nor chain, so only its certificate is
            // copied under the new alias.
            if (key == null && chain == null) {
                // Get just the certificate if no key/chain
                Certificate cert = sourceKeyStore.getCertificate(oldAlias);
                // An alias missing from the file gets a plain-text 400 and writes no audit entry.
                if (cert == null) {
                    return ResponseEntity.badRequest()
                        .body(("No key or certificate found for alias: " + oldAlias).getBytes());
                }
                // Set with the new alias
                destKeyStore.setCertificateEntry(newAlias, cert);
            } else {
                // Set the key entry with new alias and password
                destKeyStore.setKeyEntry(newAlias, key, newPassword.toCharArray(), chain);
            }
            
            // Save to byte array
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // store writes with the java.security properties in effect now. That is why they are
            // set before this call and restored only after it.
            destKeyStore.store(outputStream, newPassword.toCharArray());
            byte[] newPfxBytes = outputStream.toByteArray();
            
            // Generate new filename with suffix
            String originalFilename = pfxFile.getOriginalFilename();
            // The suffix tells the algorithm choice apart in the downloaded name.
            String suffix = useLegacyAlgorithms ? "-legacy" : "-rekeyed";
            String newFilename;
            if (originalFilename != null && originalFilename.contains(".")) {
                int dotIndex = originalFilename.lastIndexOf(".");
                // Splits at the last dot, so "server.pfx" becomes "server-rekeyed.pfx" and
                // "a.b.pfx" with legacy becomes "a.b-legacy.pfx".
                newFilename = originalFilename.substring(0, dotIndex) + suffix + originalFilename.substring(dotIndex);
            } else {
                // A null name or one with no dot gets a fixed name instead of a suffix.
                newFilename = useLegacyAlgorithms ? "legacy-certificate.pfx" : "rekeyed-certificate.pfx";
            }
            
            logger.info("Re-keyed certificate successfully, new file: {}", newFilename);
            
            // Audit log
            String user = auditLogService.getCurrentUser();
            String auditDetails = String.format("Certificate re-keyed: %s (alias: %s → %s, legacy: %s)", 
                pfxFile.getOriginalFilename(), oldAlias, newAlias, useLegacyAlgorithms);
            auditLogService.writeAuditLog(user, auditDetails, null);
            
            // Return as downloadable file
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // This yields a form-data disposition with name "attachment" and the new file name as
            // filename.
            headers.setContentDispositionFormData("attachment", newFilename);
            // The length is taken from the finished byte array, so it matches the body exactly.
            headers.setContentLength(newPfxBytes.length);
            
            return ResponseEntity.ok()
                .headers(headers)
                .body(newPfxBytes);
            
        } catch (UnrecoverableKeyException e) {
            // Reached when getKey rejects the key password. A wrong store password fails at load
            // as an IOException and goes to the generic catch instead.
            logger.error("Invalid password for certificate: {}", pfxFile.getOriginalFilename());
            
            // Audit log failure
            String user = auditLogService.getCurrentUser();
            String auditDetails = String.format("Certificate re-key FAILED (invalid password): %s", 
                pfxFile.getOriginalFilename());
            auditLogService.writeAuditLog(user, auditDetails, null);
            
            // Error bodies are bytes because the response type is byte[]. getBytes uses the
            // platform default charset.
            return ResponseEntity.badRequest()
                .body("Invalid password. Please check the certificate password.".getBytes());
        } catch (Exception e) {
            // Other failures, such as a corrupt file, a wrong store password or a store error, are
            // logged with their stack trace and audited with their message.
            logger.error("Error re-keying certificate: {}", e.getMessage(), e);
            
            // Audit log failure
            String user = auditLogService.getCurrentUser();
            String auditDetails = String.format("Certificate re-key FAILED: %s - %s", 
                pfxFile.getOriginalFilename(), e.getMessage());
            auditLogService.writeAuditLog(user, auditDetails, null);
            
            return ResponseEntity.badRequest()
                .body(("Failed to re-key certificate: " + e.getMessage()).getBytes());
        } finally {
            // Restore original Security properties
            restoreSecurityProperty("keystore.pkcs12.keyProtectionAlgorithm", origKeyProtAlg);
            // Runs after every return and exception, so properties changed for a legacy re-key
            // never carry into later keystore writes in the process.
            restoreSecurityProperty("keystore.pkcs12.certProtectionAlgorithm", origCertProtAlg);
            restoreSecurityProperty("keystore.pkcs12.macAlgorithm", origMacAlg);
            restoreSecurityProperty("keystore.pkcs12.certPbeIterationCount", origIterCount);
            restoreSecurityProperty("keystore.pkcs12.keyPbeIterationCount", origKeyIterCount);
            restoreSecurityProperty("keystore.pkcs12.macIterationCount", origMacIterCount);
        }
    }
    
    /**
     * Turns a null original into an empty string, because setProperty does not take a null value.
     */
    private void restoreSecurityProperty(String key, String originalValue) {
        // The JDK ships these unset (null); an empty value restores its default.
        Security.setProperty(key, originalValue != null ? originalValue : "");
    }
}
