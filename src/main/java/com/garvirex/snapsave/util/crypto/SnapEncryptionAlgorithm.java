package com.garvirex.snapsave.util.crypto;

import com.garvirex.snapsave.Timber;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB mode, PKCS5 padding) over whole media blobs. Uploaded media is encrypted with
 * {@link #ENCRYPT_KEY_2} and downloaded media is decrypted with the same key. Both directions
 * answer null instead of throwing when the cipher fails.
 */
public class SnapEncryptionAlgorithm {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The app's media key: 16 ASCII characters, so AES-128.
     */
    public static final String ENCRYPT_KEY_2 = "SnapsaveMediaKey";

    private final SecretKeySpec mKey;

    public SnapEncryptionAlgorithm(String key) {
        mKey = new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES");
    }

    public byte[] encrypt(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    /**
     * A fresh Cipher per call, so one instance can be shared between threads.
     */
    private byte[] run(int mode, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, mKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Timber.e("SnapEncryptionAlgorithm: cipher failed (mode %d): %s", mode, e.getMessage());
            return null;
        }
    }
}
