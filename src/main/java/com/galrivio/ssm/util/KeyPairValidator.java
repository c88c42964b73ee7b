/*
 * Checks that the classpath RSA key pair works by loading a public key and a private key from
 * resources and round-tripping a fixed message through them. Each key file holds two serialized
 * BigIntegers, which KeyFactory turns into a key. The public key encrypts, the private key
 * decrypts, and the pair is valid only when the text comes back unchanged. Progress is printed to
 * standard output.
 */
package com.galrivio.ssm.util;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Validates RSA key pair functionality for SSM authentication.
 * Loads keys from classpath resources.
 */
public class KeyPairValidator {

    /**
     * Each stage catches its own failure and prints one status line, so later stages still run.
     * The method returns false instead of throwing, and isValid becomes true only after a matching
     * round trip.
     */
    public static boolean validateKeyPair() {
        boolean isValid = false;
        System.out.println("=== RSA Key Pair Validation ===");

        try {
            // Load public key from classpath
            RSAPublicKey publicKey = null;
            String pubKeyResource = "key/public.key";
            try (InputStream in = KeyPairValidator.class.getClassLoader().getResourceAsStream(pubKeyResource)) {
                if (in == null) {
                    System.out.println("Classpath public key: BAD (Not found: " + pubKeyResource + ")");
                } else {
                    try (ObjectInputStream ois = new ObjectInputStream(in)) {
                        // The resource must hold the modulus, then the public exponent. A wrong
                        // object type makes the cast throw, which is reported below and leaves
                        // publicKey null.
                        BigInteger m = (BigInteger) ois.readObject();
                        BigInteger e = (BigInteger) ois.readObject();
                        KeyFactory fact = KeyFactory.getInstance("RSA");
                        publicKey = (RSAPublicKey) fact.generatePublic(new RSAPublicKeySpec(m, e));
                    }
                }
            } catch (Exception e) {
                System.out.println("Classpath public key: BAD (" + pubKeyResource + ")");
                System.out.println("  Reason: " + e.getMessage());
            }

            // Load private key from classpath — only log success/failure
            RSAPrivateKey privateKey = null;
            String privKeyResource = "key/private.key";
            try (InputStream in = KeyPairValidator.class.getClassLoader().getResourceAsStream(privKeyResource)) {
                if (in == null) {
                    System.out.println("Classpath private key: BAD (Not found: " + privKeyResource + ")");
                } else {
                    try (ObjectInputStream ois = new ObjectInputStream(in)) {
                        BigInteger m = (BigInteger) ois.readObject();
                        // Only the modulus and private exponent are read, so the private key is
                        // built without CRT parameters.
                        BigInteger d = (BigInteger) ois.readObject();
                        KeyFactory fact = KeyFactory.getInstance("RSA");
                        privateKey = (RSAPrivateKey) fact.generatePrivate(new RSAPrivateKeySpec(m, d));
                    }
                }
            } catch (Exception e) {
                System.out.println("Classpath private key: BAD  (" + privKeyResource + ")");
                System.out.println("  Reason: " + e.getMessage());
            }

            // Test RSA key pair
            if (publicKey != null && privateKey != null) {
                // Reached only when both keys loaded. If either is null, the test is reported as
                // skipped and the result stays false.
                try {
                    Cipher cipher = Cipher.getInstance("RSA");
                    String testMessage = "Test123";

                    // Encrypting with one key and decrypting with the other confirms the keys
                    // belong together. A mismatched pair either throws or yields different text,
                    // and both cases are printed as BAD.
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] encrypted = cipher.doFinal(testMessage.getBytes());

                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] decrypted = cipher.doFinal(encrypted);
                    // The platform default charset is used both here and in getBytes, so the ASCII
                    // message "Test123" decodes back to an equal string.
                    String result = new String(decrypted);

                    if (testMessage.equals(result)) {
                        System.out.println("RSA key pair test: GOOD");
                        isValid = true;
                    } else {
                        System.out.println("RSA key pair test: BAD (Decrypted content mismatch)");
                    }
                } catch (Exception e) {
                    System.out.println("RSA key pair test: BAD (" + e.getMessage() + ")");
                }
            } else {
                System.out.println("RSA key pair test: SKIPPED  (Missing keys)");
            }
        } catch (Exception e) {
            // Catches anything that escapes the per-stage handlers, so the end marker is still
            // printed.
            System.out.println("Unexpected error during key validation: " + e.getMessage());
        }

        System.out.println("=== End of Validation ===");
        return isValid;
    }

    /**
     * @deprecated Both public and private keys are now loaded from classpath.
     */
    @Deprecated
    public static void generatePublicKeyFromPrivate() {
        // Does no key work and only prints three notices.
        System.out.println("WARNING: generatePublicKeyFromPrivate() is deprecated.");
        System.out.println("Both public and private keys are now loaded from il-commons classpath resources.");
        System.out.println("No filesystem key generation is needed.");
    }
}
