/*
 * Parses a hex-encoded RSA public key once in getInstance, then encrypts strings of any length by
 * splitting them into PKCS#1 v1.5 blocks and returns the ciphertext as hex.
 */
package com.yy.udbauth.rsa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Encrypts text with an RSA public key given as hex-encoded X.509 (SubjectPublicKeyInfo) bytes.
 */
public class RsaCipher {
    private final RSAPublicKey publicKey;

    private RsaCipher(RSAPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public static RsaCipher getInstance(String publicKey) throws Exception {
        // Bad hex or a key that is not RSA throws out of getInstance rather than failing later in
        // encrypt.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(hexToBytes(publicKey));
        return new RsaCipher((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec));
    }

    /**
     * Encrypts the UTF-8 bytes with RSA/ECB/PKCS1Padding in blocks of (key length - 11) bytes and
     * returns the joined cipher blocks as upper-case hex, or null when encryption fails.
     */
    public String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // PKCS#1 v1.5 padding takes 11 bytes, so a 512-bit key (64-byte modulus) carries 53
            // plaintext bytes per block and a 2048-bit key carries 245.
            int blockSize = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each chunk yields one modulus-sized cipher block; empty text runs no blocks and
            // returns an empty string.
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : out.toByteArray()) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits per byte; an odd trailing digit is dropped and a non-hex digit throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
