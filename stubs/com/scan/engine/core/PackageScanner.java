// Stand-in for the app scan engine SDK (not served here). The real client asks a cloud service
// that cannot be reached; this one scans locally: it hashes each APK (md5) and its signing
// certificates (SHA-1, MD5) and looks them up in the signature list shipped as
// /com/scan/engine/signatures.txt. cacheCheck answers -1 (unknown) for what neither the list nor
// an earlier cloudScan in this process knows; cloudScan answers 0 (good) for what the list lacks.
package com.scan.engine.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.scan.engine.model.AppLegit;
import com.scan.engine.model.AppScanInfo;
import com.scan.engine.model.LegitResponse;
import com.scan.engine.model.LegitState;
import com.scan.engine.model.PopulatedPkgInfo;
import com.scan.engine.model.Region;
import com.scan.engine.model.ScanResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageScanner {
    private static final int SCORE_UNKNOWN = -1;
    private static final int SCORE_GOOD = 0;

    /** md5 of an APK -> verdict given by cloudScan, which cacheCheck answers from afterwards. */
    private static final Map<String, AppScanInfo> VERDICTS = new ConcurrentHashMap<>();

    private final Context context;

    private PackageScanner(Builder builder) {
        this.context = builder.context;
    }

    public static class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** Region, timeouts, token, device id and verbosity matter only to the cloud service. */
        public Builder setRegion(Region region) {
            return this;
        }

        public Builder setConnectionTimeout(int millis) {
            return this;
        }

        public Builder setSocketTimeout(int millis) {
            return this;
        }

        public Builder setToken(String token) {
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            return this;
        }

        public Builder setVerbose(int verbose) {
            return this;
        }

        public PackageScanner build() {
            return new PackageScanner(this);
        }
    }

    public PopulatedPkgInfo populatePkgInfo(String packageName, String apkPath) {
        String md5 = "";
        if (apkPath != null) {
            try (InputStream in = new FileInputStream(apkPath)) {
                md5 = hex(digest("MD5", in));
            } catch (IOException e) {
                // an unreadable APK is scanned by its certificates only
            }
        }
        List<String> certSha1 = new ArrayList<>();
        List<String> certMd5 = new ArrayList<>();
        if (context != null) {
            try {
                @SuppressWarnings("deprecation")
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);
                if (info.signatures != null) {
                    for (Signature signature : info.signatures) {
                        byte[] cert = signature.toByteArray();
                        certSha1.add(hex(digest("SHA-1", cert)));
                        certMd5.add(hex(digest("MD5", cert)));
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: no certificates to check
            }
        }
        return new PopulatedPkgInfo(packageName, apkPath, md5, certSha1, certMd5);
    }

    public ScanResponse cacheCheck(List<PopulatedPkgInfo> pkgInfos) {
        List<AppScanInfo> list = new ArrayList<>();
        for (PopulatedPkgInfo pkg : pkgInfos) {
            AppScanInfo verdict = lookUp(pkg);
            if (verdict == null) {
                verdict = pkg.getMd5().isEmpty() ? null : VERDICTS.get(pkg.getMd5());
            }
            list.add(verdict != null ? verdict
                    : new AppScanInfo(pkg, SCORE_UNKNOWN, "", "", new String[0], legitState(pkg)));
        }
        return new ScanResponse(true, list);
    }

    public ScanResponse cloudScan(List<PopulatedPkgInfo> pkgInfos) {
        List<AppScanInfo> list = new ArrayList<>();
        for (PopulatedPkgInfo pkg : pkgInfos) {
            AppScanInfo verdict = lookUp(pkg);
            if (verdict == null) {
                verdict = new AppScanInfo(pkg, SCORE_GOOD, "", "", new String[0], legitState(pkg));
            }
            if (!pkg.getMd5().isEmpty()) {
                VERDICTS.put(pkg.getMd5(), verdict);
            }
            list.add(verdict);
        }
        return new ScanResponse(true, list);
    }

    public LegitResponse LegitScan(List<PopulatedPkgInfo> pkgInfos) {
        List<AppLegit> list = new ArrayList<>();
        for (PopulatedPkgInfo pkg : pkgInfos) {
            list.add(new AppLegit(pkg.getPackageName(), legitState(pkg)));
        }
        return new LegitResponse(list);
    }

    /** The listed entry matching the APK's md5 or one of its certificates, or null. */
    private AppScanInfo lookUp(PopulatedPkgInfo pkg) {
        SignatureList signatures = SignatureList.get();
        String matched = pkg.getMd5();
        SignatureList.Entry entry = signatures.find("md5", matched);
        for (int i = 0; entry == null && i < pkg.getCertSha1().size(); i++) {
            matched = pkg.getCertSha1().get(i);
            entry = signatures.find("sha1", matched);
            if (entry == null) {
                matched = pkg.getCertMd5().get(i);
                entry = signatures.find("certmd5", matched);
            }
        }
        if (entry == null) {
            return null;
        }
        String[] summary = {entry.name + " (" + entry.kind + " " + matched + ")"};
        return new AppScanInfo(pkg, entry.score, entry.name, entry.category, summary, legitState(pkg));
    }

    private LegitState legitState(PopulatedPkgInfo pkg) {
        String signer = SignatureList.get().legitSigner(pkg.getPackageName());
        if (signer == null || pkg.getCertSha1().isEmpty() || pkg.getCertSha1().contains(signer)) {
            return LegitState.GOOD;
        }
        return LegitState.FAKE;
    }

    private static byte[] digest(String algorithm, InputStream in) throws IOException {
        MessageDigest md = newDigest(algorithm);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            md.update(buffer, 0, n);
        }
        return md.digest();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        return newDigest(algorithm).digest(data);
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
