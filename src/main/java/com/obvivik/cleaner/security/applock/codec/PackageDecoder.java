package com.obvivik.cleaner.security.applock.codec;

/**
 * Left without a decoder on purpose: the encoded package names in exclusion/PackageLists stay
 * encoded. decode always fails, so InstalledPackages.decodedPackages stays empty.
 */
public class PackageDecoder {
    public static byte[] decode(byte[] encoded) {
        throw new IllegalStateException("package name decoding is not available");
    }
}
