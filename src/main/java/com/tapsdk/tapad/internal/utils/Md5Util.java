/*
 * MD5 helpers that produce lower-case hex. getFileMd5 streams a file through the digest in 8 KB
 * chunks and swallows any error. getStringMd5 hashes a string's UTF-8 bytes and lets errors reach
 * the caller.
 */
package com.tapsdk.tapad.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /** Lower-case hex MD5 of the file; "" when it cannot be read. */
    public static String getFileMd5(File file) {
        // try-with-resources closes the file on every path. A missing or unreadable file gives "",
        // so any comparison against an expected hash fails.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getStringMd5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two digits per byte, so a 16-byte MD5 gives 32 characters. %02x pads 0x0a to "0a"
            // and prints a negative byte as its unsigned value, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
