/*
 * Both digests stream the file through a caller-supplied buffer, or through a fresh 16 KiB one
 * when it is null, so repeated calls can reuse one array. Any failure, from a missing file to a
 * missing algorithm, is logged and returns "", which no real digest can equal.
 */
package com.privotix.unityplugin.utils;

import android.util.Log;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File digests: MD5 and 64-bit xxHash, as lower-case hex.
 */
public class HashUtils {
    private static final String TAG = "MobaGame-HashUtils";

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte gives two lower-case digits, high nibble first. Masking after the signed shift
        // makes a byte of -1 give "ff" and 0x0A give "0a".
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** MD5 of the file, or "" when it can't be read. */
    public static String FileMD5(String path, byte[] buffer) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = (buffer != null) ? buffer : new byte[1024 * 16];
            int read;
            while ((read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
            return toHexString(digest.digest());
        } catch (Throwable e) {
            Log.e(TAG, "FileMD5, path: " + path + ", Throwable: " + e.toString());
        }
        return "";
    }

    /** xxHash64 of the file with the seed, 16 hex digits, or "" when it can't be read. */
    public static String FileXXHash(String path, long seed, byte[] buffer) {
        try (InputStream in = new FileInputStream(path);
             StreamingXXHash64 hash = XXHashFactory.safeInstance().newStreamingHash64(seed)) {
            byte[] buf = (buffer != null) ? buffer : new byte[1024 * 16];
            int read;
            while ((read = in.read(buf)) != -1) {
                hash.update(buf, 0, read);
            }
            // %016x prints the 64-bit value unsigned and zero-padded. A hash of 255 prints as
            // fourteen zeros followed by "ff", and a negative value prints as its two's-complement
            // digits.
            return String.format("%016x", hash.getValue());
        } catch (Throwable e) {
            Log.e(TAG, "FileXXHash, path: " + path + ", Throwable: " + e.toString());
        }
        return "";
    }
}
