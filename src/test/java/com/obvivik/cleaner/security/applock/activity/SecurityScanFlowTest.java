/*
 * Runs the security scan screens end to end under Robolectric. Apps are planted with real APK
 * files and announced through PackageChangeReceiver, then SecurityScanActivity is started with the
 * intent each entry point builds. The looper clock is pushed forward until the scan starts its
 * next screen, and that intent's "scan_result" list of ScanResult is searched by category to check
 * what was found. Some cases go on to drive the result screens. Before each case, AppInfoManager's
 * package list is requested with true, and the scan sound is muted with fixed media info.
 */
package com.obvivik.cleaner.security.applock.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.broadcast.PackageChangeReceiver;
import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.SecurityCheckManager;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.scan.action.ScanCallbacks.ScanAction;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanFlowTest {
    /** The standard EICAR anti-virus test file; its md5 is in the scan engine's signature list. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * Package names of the planted apps; each app's label is the part after its last dot.
     */
    private static final String VIRUS_PKG = "com.obvivik.test.eicar";
    private static final String CLEAN_PKG = "com.obvivik.test.clean";

    /**
     * The shared application object, used as the context, as the owner of the shadow package
     * manager and as the broadcast sender.
     */
    private final ApplicationEx app = ApplicationEx.getInstance();

    @Before
    public void forgetPackagesOfEarlierTests() {
        AppInfoManager.getInstance().getPackageInfoList(true);
        // the scan screen loads its sound (res/raw); muted, as the user's speaker button leaves it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PreferenceStore.setBoolean("audio_virus", false);
    }

    /** Installs an app whose APK file holds content, as the system does, with its PACKAGE_ADDED. */
    private void install(String pkg, String content) throws Exception {
        // The APK goes in the app's files directory, and an earlier file of the same name is
        // overwritten. sourceDir and publicSourceDir below both point at it, which is where the
        // scan finds the planted bytes.
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // US-ASCII writes one byte per character, so the file holds exactly the string's
            // bytes; the EICAR match depends on that exact content.
            out.write(content.getBytes("US-ASCII"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // For VIRUS_PKG this gives the label "eicar".
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Hands PACKAGE_ADDED straight to a new receiver with a "package:" data URI, in the same
        // form the system sends it.
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        SecurityCheckManager.getInstance().getPackageListToScan(false);
    }

    /** Runs the main looper's clock forward (the scans' minimum durations) until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 250 ms of looper time, 100 s in all. The 10 ms real sleep lets
        // other threads run and post their results to the main looper.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        // Fails the case if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // peek leaves the intent in place, so the get that follows returns that same intent and
        // removes it.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static List<SecurityProblemInfo> problems(Intent result, ScanAction category) {
        List<SecurityProblemInfo> found = new ArrayList<>();
        // Reads "scan_result" as an ArrayList of ScanResult. Entries of other categories and
        // entries with a null payload are skipped, so the returned list is empty when nothing of
        // that category was found.
        for (ScanResult r : (ArrayList<ScanResult>) result.getSerializableExtra("scan_result")) {
            if (r.category == category && r.payload != null) {
                found.addAll((List<SecurityProblemInfo>) r.payload);
            }
        }
        return found;
    }

    @Test
    public void fullScanFromHomeFindsThePlantedVirusAndOneTapSolveEndsOnResultPage() throws Exception {
        // One app holds the EICAR bytes and the other ordinary text, so the scan must report
        // exactly one virus and it must be the first app.
        install(VIRUS_PKG, EICAR);
        install(CLEAN_PKG, "an ordinary app");
        // the home security page's status button with no unhandled problem (HomeSecurityCard)
        Intent scanIntent = IntentUtils.createActivityStartIntentWithFrom(app, SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");
        // setup runs through resume, which starts the scan; next then moves the clock until the
        // scan hands off to its next screen.
        SecurityScanActivity scan = Robolectric.buildActivity(SecurityScanActivity.class, scanIntent).setup().get();
        Intent resultIntent = next(scan);
        assertEquals(SecurityScanResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        List<SecurityProblemInfo> viruses = problems(resultIntent, ScanAction.ACTION_VIRUS);
        assertEquals(1, viruses.size());
        assertEquals(VIRUS_PKG, viruses.get(0).packageName);
        assertEquals("EICAR-Test-File", viruses.get(0).virusName);

        SecurityScanResultActivity result = Robolectric.buildActivity(SecurityScanResultActivity.class, resultIntent).setup().get();
        // The one-tap fix must ask the system to uninstall the infected app with an ACTION_DELETE
        // intent on its package URI, started through the application.
        result.findViewById(R.id.tv_one_tap_fix).performClick();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + VIRUS_PKG, delete.getDataString());
        // the user confirms: the system removes the app and says so
        shadowOf(app.getPackageManager()).deletePackage(VIRUS_PKG);
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + VIRUS_PKG)));
        // Lets the result screen handle the removal; with its only problem gone, it must move on
        // to SecurityResultAdActivity and finish.
        shadowOf(getMainLooper()).idle();

        assertEquals(SecurityResultAdActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openWifiScanFromHomeReportsUnsafeAndEndsOnResultPage() throws Exception {
        // Reports an active, connected wifi network, so the scan's wifi checks run against the
        // shadowed WifiManager below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The connected SSID carries the quotes Android puts around UTF-8 network names, while the
        // scan result below uses the bare name; the BSSID is the same in both.
        shadowOf(connection).setSSID("\"cafe\"");
        shadowOf(connection).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(connection);
        // the access point announces no encryption
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("cafe", "02:00:00:00:00:01", "[ESS]", -50, 2412)));
        Intent scanIntent = IntentUtils.createActivityStartIntentWithFrom(app, SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-WIFI");
        scanIntent.putExtra("scan_type", 1);

        SecurityScanActivity scan = Robolectric.buildActivity(SecurityScanActivity.class, scanIntent).setup().get();
        Intent resultIntent = next(scan);

        // Unlike the full scan, this flow must skip SecurityScanResultActivity and go straight to
        // SecurityResultAdActivity.
        assertEquals(SecurityResultAdActivity.class.getName(), resultIntent.getComponent().getClassName());
        assertEquals(32, resultIntent.getIntExtra(FeatureFillView.EXTRA_SECURITY_FEATURE, 0));
        // If several results share this category, the loop keeps the last one.
        ScanResult encryption = null;
        for (ScanResult r : (ArrayList<ScanResult>) resultIntent.getSerializableExtra("scan_result")) {
            if (r.category == ScanAction.ACTION_WIFI_ENCRYPT) {
                encryption = r;
            }
        }
        assertNotNull(encryption);
        assertFalse(encryption.safe);
        // The ad result page built from the same intent must stay open rather than finish at once.
        assertFalse(Robolectric.buildActivity(SecurityResultAdActivity.class, resultIntent).setup().get().isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void maliciousAppScanReportsAnAppSignedByAnotherSignerAsUnsafe() throws Exception {
        // signatures.txt names this package's genuine signer; this copy is signed by another
        install("com.obvivik.test.genuine", "an app posing as a known one");
        // getInternalMutablePackageInfo edits the installed entry in place, so the package's
        // signatures are swapped after install has already announced it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.obvivik.test.genuine").signatures =
                new Signature[]{new Signature("0102")};
        Intent scanIntent = IntentUtils.createActivityStartIntent(app, SecurityScanActivity.class);
        scanIntent.putExtra("scan_type", 8);

        SecurityScanActivity scan = Robolectric.buildActivity(SecurityScanActivity.class, scanIntent).setup().get();
        // As in the wifi case, the last result of the category is kept.
        ScanResult spite = null;
        for (ScanResult r : (ArrayList<ScanResult>) next(scan).getSerializableExtra("scan_result")) {
            if (r.category == ScanAction.ACTION_SPITE_APP) {
                spite = r;
            }
        }
        assertNotNull(spite);
        assertFalse(spite.safe);
    }

    @Test
    public void newAppNotificationScansThatAppAndOpensTheProblemList() throws Exception {
        install(VIRUS_PKG, EICAR);
        // the intent of the new-app notification (NotificationHelper.sendInstalledAppSecurityCheckNotification)
        Intent scanIntent = IntentUtils.createActivityStartIntent(app, SecurityScanActivity.class);
        scanIntent.putExtra("scan_type", 16);
        scanIntent.putExtra("package_name", VIRUS_PKG);
        scanIntent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u65b0\u88c5APP\u901a\u77e5\u70b9\u51fb");
        // back_to_main must come through unchanged on the result intent.
        scanIntent.putExtra("back_to_main", true);

        SecurityScanActivity scan = Robolectric.buildActivity(SecurityScanActivity.class, scanIntent).setup().get();
        Intent resultIntent = next(scan);

        assertEquals(SecurityScanResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        assertEquals(VIRUS_PKG, problems(resultIntent, ScanAction.ACTION_VIRUS).get(0).packageName);
        assertTrue(resultIntent.getBooleanExtra("back_to_main", false));
    }

    @Test
    public void quickScanShortcutShowsTheThreatAndViewOpensTheProblemList() throws Exception {
        install(VIRUS_PKG, EICAR);
        // the home-screen shortcut's intent (ShortcutUtils.createShortcut)
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, ShortcutSecurityActivity.class));

        ShortcutSecurityActivity scan = Robolectric.buildActivity(ShortcutSecurityActivity.class, shortcut).setup().get();
        View danger = scan.findViewById(R.id.layout_result_danger);
        // The danger layout shows once the quick scan has found something; its grid must then hold
        // the one planted virus app.
        runUntil(() -> danger.getVisibility() == View.VISIBLE);
        assertEquals(1, ((GridView) scan.findViewById(R.id.grid_danger_apps)).getAdapter().getCount());
        scan.findViewById(R.id.tv_danger_view).performClick();
        Intent resultIntent = next(scan);

        assertEquals(SecurityScanResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        assertEquals(VIRUS_PKG, problems(resultIntent, ScanAction.ACTION_VIRUS).get(0).packageName);
    }

    @Test
    public void toolbarSecurityActionOpensTheScanScreen() {
        // Removes every unhandled problem left by earlier cases, so the broadcast is handled with
        // none on record.
        for (SecurityProblemInfo info : SecurityProblemDao.getUnHandleProblem()) {
            SecurityProblemDao.removeProblemInfo(info, true);
        }
        // The action is built from the package name; idling the looper delivers the broadcast to
        // any receiver registered for it.
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.SECURITY_SCAN"));
        shadowOf(getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityScanActivity.class.getName(), opened.getComponent().getClassName());
        // The opened scan must have back_to_main set.
        assertTrue(opened.getBooleanExtra("back_to_main", false));
    }
}
