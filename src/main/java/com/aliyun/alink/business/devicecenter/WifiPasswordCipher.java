package com.aliyun.alink.business.devicecenter;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the router password for the device, by the device's cipherType: 1 Base64, 2 AES with
 * the key the devices share, 3/4/5 AES with the key the cloud gives for the device's random.
 */
public class WifiPasswordCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /** Key and IV of cipherType 2, shared with the device firmware. */
    static final byte[] SHARED_KEY = "awss-phoneap-key".getBytes(StandardCharsets.UTF_8);
    static final byte[] SHARED_IV = "awss-phoneap-iv0".getBytes(StandardCharsets.UTF_8);

    private WifiPasswordCipher() {
    }

    public static String encodeBase64(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encryptAes(String password) throws Exception {
        return encrypt(password, SHARED_KEY, SHARED_IV);
    }

    /**
     * AES with the cloud key (hex text, 16 bytes) and an IV made from the device's random. Returns
     * null when it cannot encrypt.
     */
    public static String encryptWithKey(String password, String random, String key) {
        try {
            byte[] iv = MessageDigest.getInstance("MD5").digest(String.valueOf(random).getBytes(StandardCharsets.UTF_8));
            return encrypt(password, hexToBytes(key), iv);
        } catch (Exception e) {
            return null;
        }
    }

    private static String encrypt(String password, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
