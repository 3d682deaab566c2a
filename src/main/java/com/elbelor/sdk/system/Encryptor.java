/*
 * Turns strings into URL-safe Base64 text through hashing or encryption. Aes128FromString encrypts
 * the UTF-8 bytes of a value with AES/ECB/PKCS5Padding, keyed by the UTF-8 bytes of a key string,
 * and encodes the ciphertext with Base64StringFromHexData. Sha256DataFromString returns the raw
 * digest bytes. Failures give null instead of an exception.
 */
package com.elbelor.sdk.system;

import android.text.TextUtils;
import android.util.Base64;

import com.elbelor.sdk.util.VPLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

    public static byte[] Sha256DataFromString(String str) {
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            VPLog.v("DEBUG", "Could not create hash value");
            return null;
        }

        hash.reset();
        // getBytes here uses the platform default charset, while the AES path uses UTF-8.
        hash.update(str.getBytes());
        return hash.digest();
    }

    public static String Base64StringFromHexData(byte[] data) {
        // The flags drop line breaks and trailing '=' padding, and use '-' and '_' in place of '+'
        // and '/'.
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    public static String Aes128FromString(final String value, final String key) {
        // TextUtils.isEmpty covers both null and "", so either input returns null before any
        // cipher work.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
            return null;
        }

        try {
            byte[] strData = value.getBytes("UTF-8");
            byte[] keyData = key.getBytes("UTF-8");

            Cipher ecipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key byte length picks the AES variant: 16 bytes gives AES-128, while 24 or 32
            // give the larger variants. Any other length makes init throw InvalidKeyException, and
            // the method returns null.
            SecretKeySpec eSpec = new SecretKeySpec(keyData, "AES");
            ecipher.init(Cipher.ENCRYPT_MODE, eSpec);
            byte[] encrypted = ecipher.doFinal(strData);
            return Base64StringFromHexData(encrypted);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
