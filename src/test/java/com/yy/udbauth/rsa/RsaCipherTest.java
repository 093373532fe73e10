/*
 * Round-trips a multi-block text through RsaCipher with a fresh key pair and decrypts each block
 * with the private key.
 */
package com.yy.udbauth.rsa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Test;

public class RsaCipherTest {
    @Test
    public void encryptsInBlocksThatDecryptBackToTheText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 512 bits gives 64-byte cipher blocks that each carry at most 53 plaintext bytes.
        generator.initialize(512);
        KeyPair pair = generator.generateKeyPair();
        String publicHex = HexFormat.of().withUpperCase().formatHex(pair.getPublic().getEncoded());
        // 77 UTF-8 bytes, the two CJK characters taking three each, so the text splits into 53 and
        // 24 bytes: two blocks.
        String text = "[{\"type\":\"lg_client_log\",\"detail\":\"more than one block of 53 bytes, 日志\"}]";

        String encrypted = RsaCipher.getInstance(publicHex).encrypt(text);

        assertEquals(encrypted.toUpperCase(), encrypted);
        byte[] blocks = HexFormat.of().parseHex(encrypted);
        assertEquals(2 * 64, blocks.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Each 64-byte block is decrypted alone, matching how encrypt produced them.
        for (int offset = 0; offset < blocks.length; offset += 64) {
            plain.write(cipher.doFinal(blocks, offset, 64));
        }
        assertEquals(text, plain.toString("UTF-8"));
    }
}
