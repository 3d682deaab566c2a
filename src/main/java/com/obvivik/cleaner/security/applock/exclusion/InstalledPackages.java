/*
 * Builds fixed, de-duplicated lists of package names when the class is first loaded, drawn from
 * three sources: installed system apps, a plain name list and a list of encoded names decoded at
 * runtime. The two private builders merge these sources through a HashSet. The public fields are
 * static, so every list is built once per class load. None of the lists is refreshed if apps are
 * installed or removed later.
 */
package com.obvivik.cleaner.security.applock.exclusion;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.codec.PackageDecoder;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstalledPackages {
    // helper methods to build lists of known packages on this device
    private static List<String> buildWhitelist() {
        // A HashSet merges the sources, so a name that is both a system app and in the known list
        // appears once, and the result's order is not the source order.
        Set<String> buildList = new HashSet<>();
        buildList.addAll(findSystemPackages());
        buildList.addAll(Arrays.asList(PackageLists.knownPackages));
        buildList.addAll(decodeKnownPackages());
        return new ArrayList<>(buildList);
    }
    /**
     * Same union as the whitelist but without the plain known list.
     */
    private static List<String> buildTrusted() {
        Set<String> buildList = new HashSet<>();
        buildList.addAll(findSystemPackages());
        buildList.addAll(decodeKnownPackages());
        return new ArrayList<>(buildList);
    }
    private static List<String> findSystemPackages() {
        Set<String> buildList = new HashSet<>();
        try {
            AppInfoManager appInfoManager = AppInfoManager.getInstance();
            List<PackageInfo> packageInfoList = appInfoManager.getPackageInfoList(false);

            // skipping system packages on the exempt list
            int pkgCount = packageInfoList.size();
            List<String> exemptPackages = Arrays.asList(ExemptPackages.packageNames);
            for (int k = 0; k < pkgCount; k++) {
                ApplicationInfo appInfo = packageInfoList.get(k).applicationInfo;

                // Masking with FLAG_SYSTEM keeps only system apps: flags with that bit set give a
                // nonzero result.
                if ( (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 &&
                        !exemptPackages.contains(appInfo.packageName) ) {
                    String packageName = appInfo.packageName;
                    buildList.add(packageName);
                }
            }
        }
        catch (Exception e) {
            // JIC
        }
        finally {
            // Returning from finally discards any exception, so a failed query yields the names
            // gathered so far, possibly none.
            return new ArrayList<>(buildList);
        }
    }
    private static List<String> decodeKnownPackages() {
        List<String> buildList = new ArrayList<>();
        try {
            for (String encoded: PackageLists.encodedNames) {
                // Both getBytes and new String use the platform default charset.
                byte[] encodedBytes = encoded.getBytes();
                byte[] decodedBytes = PackageDecoder.decode(encodedBytes);
                String package1 = new String(decodedBytes);
                buildList.add(package1);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // After a logged failure, names decoded before it are still returned.
            return buildList;
        }
    }

    // see what packages match some conditions
    public static final List<String> whitelistPackages = buildWhitelist();
    public static final List<String> trustedPackages = buildTrusted();
    /**
     * Each of these fields runs its own scan of installed packages.
     */
    public static final List<String> installedSystemPackages = findSystemPackages();

    // base lists
    public static final List<String> knownPackageList = Arrays.asList(PackageLists.knownPackages);
    public static final List<String> decodedPackages = decodeKnownPackages();
    @Deprecated
    public static final List<String> legacyPackages = Arrays.asList(PackageLists.systemPackages);
    /**
     * The same exempt names already filtered out of the system-package scans.
     */
    public static final List<String> exemptPackages = Arrays.asList(ExemptPackages.packageNames);

}
