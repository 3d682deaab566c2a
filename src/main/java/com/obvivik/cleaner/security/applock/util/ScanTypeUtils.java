package com.obvivik.cleaner.security.applock.util;

/**
 * Scan types are bit masks; for example type 36 matches both flag 4 and flag 32.
 */
public class ScanTypeUtils {
    public static boolean typeMatch(int type, int flag) {
        return (type & flag) != 0;
    }
}
