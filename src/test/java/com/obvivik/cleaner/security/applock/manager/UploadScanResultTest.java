/*
 * Installs a package backed by a temporary apk file, runs a virus scan as ScanController would,
 * and checks the upload that follows. The file's MD5 must reach the server StandInTestApp
 * provides, be recorded as uploaded in RiskAppHashDao, and today's date must be stored as the
 * upload day. A second test checks that a ProcessItemGroup keeps the item list it was built with
 * after another group is created.
 */
package com.obvivik.cleaner.security.applock.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.broadcast.PackageChangeReceiver;
import com.obvivik.cleaner.security.applock.model.dao.RiskAppHashDao;
import com.obvivik.cleaner.security.applock.model.event.ProcessItemGroup;
import com.obvivik.cleaner.security.applock.scan.action.VirusSecurityScanAction;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.scan.engine.model.PopulatedPkgInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import standin.AppStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInTestApp.class)
public class UploadScanResultTest {

    @Test
    public void virusScanUploadsTheNewHashesAndRecordsThem() throws Exception {
        AppStandInServer server = StandInTestApp.server();
        File apk = File.createTempFile("scanned", ".apk");
        apk.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The nanoTime suffix makes the file's content, and so its MD5, differ from run to
            // run.
            out.write(("scanned app " + System.nanoTime()).getBytes("UTF-8"));
        }
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading zeros
        // to the 32 hex digits of an MD5.
        final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.obvivik.test.scanned";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // sourceDir and publicSourceDir both point at the temp file, so a scan reading either one
        // hashes it.
        shadowOf(ApplicationEx.getInstance().getPackageManager()).installPackage(info);
        // As Android tells the app of an install (its receiver is registered once per process,
        // on the first test's application, so it is called here directly).
        new PackageChangeReceiver().onReceive(ApplicationEx.getInstance(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        // Idles the main looper so work the receiver posted runs before the package list is built.
        shadowOf(Looper.getMainLooper()).idle();
        SecurityCheckManager.getInstance().getPackageListToScan(false);
        // One upload a day: this JVM's earlier tests may have made today's.
        UploadScanResultManager.lastUploadDay = "null";
        // Earlier uploads are counted so only this scan's request is inspected.
        int before = server.requests(AppStandInServer.UPLOAD_PATH).size();

        // A virus scan as ScanController starts it; its ProcessItemGroup starts the upload.
        new VirusSecurityScanAction(null, 4).start();

        // Polled for up to 20 s, since the test thread gets no other signal that the upload has
        // finished.
        StandInTestApp.await("the uploaded hash recorded", 20000,
                () -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(md5));
        List<AppStandInServer.Request> uploads = server.requests(AppStandInServer.UPLOAD_PATH);
        assertEquals(before + 1, uploads.size());
        JSONArray apps = uploads.get(before).json().getJSONArray("apps");
        boolean sent = false;
        // The new app may sit anywhere among the apps sent, so every entry's md5 is compared.
        for (int i = 0; i < apps.length(); i++) {
            sent |= md5.equals(apps.getJSONObject(i).getString("md5"));
        }
        assertTrue(sent);
        assertEquals(DateUtils.getDateStringForToday(), PreferenceStore.getString("day_of_virus_upload", ""));
    }

    @Test
    public void eachProcessItemGroupKeepsItsOwnItems() {
        List<PopulatedPkgInfo> first = new ArrayList<>();
        ProcessItemGroup group = new ProcessItemGroup(4, first, null);
        // A second group built with a different list, so that shared storage between groups would
        // show up as a changed items list on the first.
        new ProcessItemGroup(32, new ArrayList<PopulatedPkgInfo>(), null);
        assertSame(first, group.items);
    }
}
