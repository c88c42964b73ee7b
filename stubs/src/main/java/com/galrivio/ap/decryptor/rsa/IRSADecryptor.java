/*
 * Stand-in for the maker's com.galrivio.ap library, which no registry serves. Written from this
 * program's calls alone.
 */
package com.galrivio.ap.decryptor.rsa;

/**
 * Decrypts what RSAStringEncryptor produced.
 */
public interface IRSADecryptor {

    /**
     * @param encrypted Base64 text from RSAStringEncryptor
     * @param msKey     true: the MS key (/ms_key); false: the PA key (/key)
     */
    String rsaDecrypt(String encrypted, boolean msKey) throws Exception;
}
