/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex.
 */
package com.mellador.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtils {
    /**
     * MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String sign(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a Byte formats its unsigned value, so a byte of -1 becomes "ff" and 10
                // becomes "0a". Every byte gives exactly two digits, 32 in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires MD5 on every platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
