/*
 * Computes a file's MD5 as a lowercase hex string, reading the file in 1 KB chunks so a large file
 * never has to fit in memory. One static MessageDigest is created in the static initializer and
 * reused. digest() resets it after each call, so the next file starts from a fresh state.
 */
package tv.fun.appupgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 支持大文件的md5校验
 */

public class Md5Util {
    protected static MessageDigest messageDigest = null;
    static {
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    protected static char hexDigits[] = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String getFileMd5(File file) throws IOException {
        InputStream fis ;
        fis = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int numRead = 0;
        while ((numRead = fis.read(buffer)) > 0) {
            messageDigest.update(buffer, 0, numRead);
        }
        fis.close();
        return bytesToHex(messageDigest.digest());
    }

    private static String bytesToHex(byte[] bytes) {
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    private static String bytesToHexRange(byte[] bytes, int off, int len) {
        StringBuffer buf = new StringBuffer(2 * len);
        for (int i = off; i < off + len; i++) {
            appendHexByte(bytes[i], buf);
        }
        return buf.toString();
    }

    private static void appendHexByte(byte b, StringBuffer buf) {
        // Each byte becomes two hex chars, high nibble first, and masking strips sign extension;
        // for example, byte 0xab gives 'a' then 'b'.
        char c0 = hexDigits[(b & 0xf0) >> 4];
        char c1 = hexDigits[b & 0xf];
        buf.append(c0);
        buf.append(c1);
    }
}
