/*
 * Encrypts a price for a notice URL. The key's UTF-8 bytes are hashed with MD5 into a 16-byte AES
 * key. The price is encrypted with PKCS5 padding, and the result is Base64 in the URL-safe
 * alphabet without '=', so it can go straight into a query.
 */
package com.tapsdk.tapad.internal.security.crypto;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of a price with a key made from the given key's MD5, as URL-safe Base64.
 */
public class PriceEncryptor {

    public static String encrypt(String plain, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
    }
}
