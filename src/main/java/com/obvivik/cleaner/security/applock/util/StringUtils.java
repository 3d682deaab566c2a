/*
 * String helpers: an MD5 hex digest, a null-or-empty check and an email pattern match.
 */
package com.obvivik.cleaner.security.applock.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvivik.cleaner.security.applock.log.Logger;

public class StringUtils {

    public static String MD5Encode(String origin) {
        String resultString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. A null origin throws, because only
            // NoSuchAlgorithmException is caught.
            byte[] tcc_md5 = md.digest(origin.getBytes());
            StringBuffer strbuf = new StringBuffer();
            for (byte b : tcc_md5) {
                int bt = b & 0xff;
                // Each masked byte (0..255) becomes two lowercase hex digits, so 0x0A gives "0a"
                // and the digest is 32 characters.
                if (bt < 16) {
                    strbuf.append(0);
                }
                strbuf.append(Integer.toHexString(bt));
            }
            resultString = strbuf.toString();
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(ex);
        }
        return resultString;
    }

    public static boolean isEmpty(String s){
        return s == null || s.isEmpty();
    }

    public static boolean isEmail(String string) {
        String regEx1 = "^[\\w!#$%&’*+/=?`{|}~^-]+(?:\\.[\\w!#$%&’*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
        Pattern p;
        Matcher m;
        p = Pattern.compile(regEx1);
        m = p.matcher(string);
        if (m.matches())
            return true;
        else
            return false;
    }

    
}
