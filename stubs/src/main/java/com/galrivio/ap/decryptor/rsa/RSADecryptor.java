/*
 * Stand-in for the maker's com.galrivio.ap library, which no registry serves. Written from this
 * program's calls alone.
 */
package com.galrivio.ap.decryptor.rsa;

import com.galrivio.ap.rsa.RsaKeys;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decrypts with the private key on the classpath.
 */
public class RSADecryptor implements IRSADecryptor {

    @Override
    public String rsaDecrypt(String encrypted, boolean msKey) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted.replaceAll("\\s+", ""));
        byte[] plain = RsaKeys.decrypt(data, RsaKeys.load(msKey ? "/ms_key" : "/key", "private.key", true, true));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
