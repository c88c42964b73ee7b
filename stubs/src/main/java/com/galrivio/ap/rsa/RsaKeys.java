/*
 * Stand-in for the maker's com.galrivio.ap library, which no registry serves. Written from this
 * program's calls alone: keys in the format KeyPairValidator reads, RSA PKCS#1 blocks, Base64.
 */
package com.galrivio.ap.rsa;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Loads the key files (two serialized BigIntegers: modulus, then exponent) and runs RSA over
 * input of any length, one PKCS#1 block per piece.
 */
public final class RsaKeys {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** PKCS#1 v1.5 padding takes 11 bytes of each block. */
    private static final int PADDING_BYTES = 11;

    private RsaKeys() {
    }

    /**
     * @param folder    "/key" or "/ms_key"
     * @param file      "public.key" or "private.key"
     * @param classpath true: the folder is on the classpath; false: on the file system
     */
    public static Key load(String folder, String file, boolean classpath, boolean isPrivate) throws Exception {
        String name = folder.replaceAll("^/+|/+$", "") + "/" + file;
        try (InputStream raw = classpath ? RsaKeys.class.getClassLoader().getResourceAsStream(name)
                : new FileInputStream(Paths.get(folder, file).toFile())) {
            if (raw == null) {
                throw new IOException("Key not found on classpath: " + name);
            }
            try (ObjectInputStream in = new ObjectInputStream(raw)) {
                BigInteger modulus = (BigInteger) in.readObject();
                BigInteger exponent = (BigInteger) in.readObject();
                KeyFactory factory = KeyFactory.getInstance("RSA");
                return isPrivate ? factory.generatePrivate(new RSAPrivateKeySpec(modulus, exponent))
                        : factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
            }
        }
    }

    public static byte[] encrypt(byte[] data, Key publicKey) throws Exception {
        int blockSize = ((RSAKey) publicKey).getModulus().bitLength() / 8;
        return run(Cipher.ENCRYPT_MODE, data, publicKey, blockSize - PADDING_BYTES);
    }

    public static byte[] decrypt(byte[] data, Key privateKey) throws Exception {
        int blockSize = ((RSAKey) privateKey).getModulus().bitLength() / 8;
        return run(Cipher.DECRYPT_MODE, data, privateKey, blockSize);
    }

    private static byte[] run(int mode, byte[] data, Key key, int pieceSize) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length || offset == 0; offset += pieceSize) {
            out.write(cipher.doFinal(data, offset, Math.min(pieceSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
