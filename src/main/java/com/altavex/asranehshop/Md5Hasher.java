/*
 * Hashes a string's default-charset bytes with MD5 and returns lowercase hex, or null if MD5 is
 * unavailable.
 */
package com.altavex.asranehshop;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    public static String md5Hex(String value) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(value.getBytes());

            //converting byte array to Hexadecimal String
            StringBuilder sb = new StringBuilder();
            for(byte b : hash) {
                // OR with 0x100 forces three hex digits, so substring(1,3) keeps two; byte 0x0A
                // becomes "10a", then "0a".
                sb.append(Integer.toHexString(b & 0xFF | 0x100).substring(1,3));
            }
            digest = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
