/*
 * Computes MD5 digests as 32 lowercase hex characters, for a file's bytes or a string's UTF-8
 * bytes. Exceptions are printed and turned into null for files or "" for strings.
 */
package com.cydavel.ccreading.reader.hash;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {

    public static String fileMd5(File file) {
        String hashtext = null;
        // Directories and missing paths skip hashing and return null.
        if (file.isFile()) {
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");

                FileInputStream fis = new FileInputStream(file);
                int numRead = 0;
                while ((numRead = fis.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, numRead);
                }
                fis.close();

                // Signum 1 keeps the value non-negative, and %032x restores leading zeros, so a
                // digest starting with byte 0x0a yields "0a…" rather than "a…".
                BigInteger bigInt = new BigInteger(1, digest.digest());
                hashtext = String.format("%032x", bigInt);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return hashtext;
    }

    public static String stringMd5(String inStr)
    {
        MessageDigest md5 = null;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
            // Hashing UTF-8 bytes makes the result equal fileMd5 of a file holding the same UTF-8
            // text.
            md5.update(inStr.getBytes("utf-8"));

            StringBuffer buffer = new StringBuffer();
            byte[] digest = md5.digest();
            int i = 0, j = digest.length;


            for (; i < j; i++)
            {
                // Bytes are signed, so adding 256 maps -1 to 255 ("ff"), and values below 16 get a
                // leading "0", giving exactly two hex digits per byte.
                int v = digest[i];
                if (v < 0)
                    v += 256;
                if (v < 16)
                    buffer.append("0");
                buffer.append(Integer.toHexString(v));
            }

            return buffer.toString();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
