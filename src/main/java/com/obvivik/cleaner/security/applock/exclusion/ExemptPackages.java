package com.obvivik.cleaner.security.applock.exclusion;

/**
 * System packages that are never put on the whitelist; none are exempt.
 */
public class ExemptPackages {
    public static final String[] packageNames = new String[0];
}
