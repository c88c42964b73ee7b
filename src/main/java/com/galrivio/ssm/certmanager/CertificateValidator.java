package com.galrivio.ssm.certmanager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper that opens a PKCS12 file and checks for one alias.
 */
public class CertificateValidator {

    private static final Logger logger = LoggerFactory.getLogger(CertificateValidator.class);

    /**
     * Validates that the given alias exists in the specified PFX certificate file.
     *
     * @param pfxFilePath        the path to the PFX certificate file
     * @param keystorePassword   the password to open the keystore
     * @param alias              the alias to validate
     * @throws Exception if validation fails or certificate is invalid
     */
    public static void validate(String pfxFilePath, String keystorePassword, String alias) throws Exception {
        // A missing file is reported before the try block, so that exception is thrown unwrapped.
        File pfxFile = new File(pfxFilePath);

        if (!pfxFile.exists()) {
            String msg = "PFX certificate file does not exist at path: " + pfxFilePath;
            logger.error(msg);
            throw new Exception(msg);
        }

        // Wrong passwords, unreadable files and a missing alias are all rethrown as "Certificate
        // validation failed". The specific message is available only as the cause.
        try (FileInputStream fis = new FileInputStream(pfxFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(fis, keystorePassword.toCharArray());

            if (!keyStore.containsAlias(alias)) {
                String msg = String.format("Alias '%s' not found in keystore '%s'", alias, pfxFilePath);
                logger.error(msg);
                throw new Exception(msg);
            }

            logger.info("Certificate validation successful: alias '{}' found in '{}'", alias, pfxFilePath);
        } catch (Exception e) {
            throw new Exception("Certificate validation failed", e);
        }
    }
}
