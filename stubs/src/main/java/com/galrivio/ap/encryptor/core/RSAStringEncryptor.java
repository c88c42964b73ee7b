/*
 * Stand-in for the maker's com.galrivio.ap library, which no registry serves. Written from this
 * program's calls alone.
 */
package com.galrivio.ap.encryptor.core;

import com.galrivio.ap.rsa.RsaKeys;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encrypts text with an RSA public key; the result is single-line Base64.
 */
public class RSAStringEncryptor {

    /** Encrypts with the PA key (/key on the classpath). */
    public String rsaEncrypt(String text) {
        return rsaEncrypt(text, "/key", true);
    }

    /**
     * @param keyFolder "/key" (PA) or "/ms_key" (MS)
     * @param classpath true: the folder is on the classpath; false: on the file system
     */
    public String rsaEncrypt(String text, String keyFolder, boolean classpath) {
        try {
            byte[] encrypted = RsaKeys.encrypt(text.getBytes(StandardCharsets.UTF_8),
                    RsaKeys.load(keyFolder, "public.key", classpath, false));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new IllegalStateException("RSA encryption failed: " + e.getMessage(), e);
        }
    }
}
