/*
 * Encrypts and decrypts configuration values with AES in GCM mode, producing Base64 text;
 * PreparationContext decrypts this text when it reads encrypted properties.
 */
package com.obnevan.connector.client.configuration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordEncrypter {

    private static final String KEY_SOURCE = "obnevan-connector-agent-proxy-password";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public PasswordEncrypter() {
        try {
            // The key is the first 16 bytes of the SHA-256 digest of KEY_SOURCE, which gives an
            // AES-128 key that is the same in every instance, so text encrypted by one instance
            // decrypts in another.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to create encryption key", e);
        }
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random 12-byte IV on each call makes the same password encrypt to different
            // text each time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is Base64 of the IV followed by the ciphertext and its 16-byte tag; a
            // 5-byte password gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt value", e);
        }
    }

    public String decrypt(String encrypted) {
        // Base64 decoding sits outside the try, so malformed text throws the decoder's
        // IllegalArgumentException directly.
        byte[] data = Base64.getDecoder().decode(encrypted);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Takes the IV from the first IV_LENGTH bytes and decrypts the rest; a changed byte or
            // a different key fails the tag check and is rethrown as IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt value", e);
        }
    }

}
