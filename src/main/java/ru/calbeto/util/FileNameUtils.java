package ru.calbeto.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * A file name made of the lower-case hex MD5 of the given name, so the same name always maps to
     * the same file and the result is safe on any file system.
     */
    public static String hashName(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(name.hashCode());
        }
    }
}
