/*
 * Produces lowercase hexadecimal SHA-256 and MD5 digests of strings and of file contents. Each
 * method returns null when the digest algorithm is unavailable, and the string variants hash the
 * bytes of the platform default charset.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

    public static String calculateSHA256(String data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        md.update(data.getBytes());
        byte[] digest = md.digest();
        // Signum 1 keeps the number non-negative even when the first byte's high bit is set; any
        // leading zero bytes disappear from the integer and are restored by padding.
        BigInteger bigInt = new BigInteger(1, digest);
        // Pads to two hex digits per digest byte, which gives %064x for SHA-256 (32 bytes) and
        // %032x for MD5 (16 bytes).
        return String.format("%0" + (digest.length << 1) + "x", bigInt);
    }

    public static String calculateMD5(String data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        md.update(data.getBytes());
        byte[] digest = md.digest();
        BigInteger bigInt = new BigInteger(1, digest);
        return String.format("%0" + (digest.length << 1) + "x", bigInt);
    }

    /**
     * Open and read errors propagate as IOException, while a failure to close is ignored.
     */
    public static String calculateMD5(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is = new FileInputStream(file);

        // Reads in 64 KiB chunks, so the whole file is never held in memory.
        byte[] buffer = new byte[65536];

        try {
            int read = 0;
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }

            // Finalize
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);

            // Left-pads with zeros to MD5's 32 hex characters; a digest whose first byte is 0x0F
            // yields 31 characters before padding.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                // Ignore
            }
        }
    }
}
