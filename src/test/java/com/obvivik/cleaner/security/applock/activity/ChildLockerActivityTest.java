/*
 * Tests the child app locker through its screens: setting a PIN or pattern, locking apps, the lock
 * cover that the foreground poll puts in the window manager, wrong attempts, the retrieve mail,
 * the menu and app search, plus the task queue it relies on. The tests drive the UI by walking the
 * view tree: typePin taps keys on the topmost PIN pad, drawPattern sends touch events to the
 * topmost pattern view, cover looks the cover up among the window manager's views, and await runs
 * the main looper until a probe gives a value. The foreground app is faked as the newest usage
 * stat. Singletons and statics outlive each test's application, so startWorkService rebuilds them
 * before the work service is created, and tearDown removes the Chat lock and the lock settings.
 */
package com.obvivik.cleaner.security.applock.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.lock.LockTimer;
import com.obvivik.cleaner.security.applock.manager.AppListManager;
import com.obvivik.cleaner.security.applock.manager.ForegroundAppMonitor;
import com.obvivik.cleaner.security.applock.manager.LockCoverController;
import com.obvivik.cleaner.security.applock.manager.ReceiverManager;
import com.obvivik.cleaner.security.applock.model.dao.IllegalAccessDao;
import com.obvivik.cleaner.security.applock.model.dao.LockerAppDao;
import com.obvivik.cleaner.security.applock.model.pojo.IllegalAccessInfo;
import com.obvivik.cleaner.security.applock.service.LionWorkService;
import com.obvivik.cleaner.security.applock.task.QueueThread;
import com.obvivik.cleaner.security.applock.view.dialog.CountdownDialog;
import com.obvivik.cleaner.security.applock.view.dialog.EmailSetDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.EmailSender;
import thirdparty.locker.util.LockSettings;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

@RunWith(RobolectricTestRunner.class)
public class ChildLockerActivityTest {
    /**
     * The ordinary app the tests lock.
     */
    private static final String CHAT = "com.example.chat";
    /**
     * Installed with FLAG_SYSTEM where a test needs a system app.
     */
    private static final String SETTINGS = "com.android.settings";
    /**
     * Static and raised by 1000 on each setForeground, across tests as well, so the app set last
     * always has the newest last-used time.
     */
    private static long lastUsed = 1000;

    private final ApplicationEx app = ApplicationEx.getInstance();

    /**
     * The lock preferences are cleared, which includes the PIN, pattern and lock mode the tests
     * store; LockTimer.inputType is static, so it is set back to four digits.
     */
    @After
    public void tearDown() {
        LockerAppDao.removeLockerApp(CHAT);
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().clear().commit();
        LockTimer.inputType = LockTimer.InputType.DIGITS4;
    }

    /**
     * The first task throws and the second must still run within five seconds; the thread is a
     * daemon so it cannot keep the JVM alive.
     */
    @Test
    public void queueRunsLaterTasksAfterOneFails() throws Exception {
        QueueThread queue = new QueueThread("test-queue");
        queue.setDaemon(true);
        queue.start();
        CountDownLatch ran = new CountDownLatch(1);
        queue.scheduleTask(() -> {
            throw new IllegalStateException("task failed");
        });
        queue.scheduleTask(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pinSetLockedAppIsCoveredWrongPinsRecordedAndCountedDownRightPinUncovers() throws Exception {
        // The locker's singletons and the foreground poll live in the work service.
        startWorkService();
        // Grants the usage-stats operation to this app and makes it the foreground one.
        grantUsageAccessWithForeground(app.getPackageName());
        installLaunchableApp(CHAT, "Chat");

        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class,
                new Intent(app, ChildLockerActivity.class)).setup().get();
        View screen = locker.getWindow().getDecorView();
        // The first entry sets the PIN and the second confirms it.
        typePin(screen, "1357");
        typePin(screen, "1357");
        assertTrue(LockTimer.isPasswordStored(app));

        // The apps load after the panel closes; the user taps the lock of "Chat".
        ListView others = locker.findViewById(R.id.otherappsList);
        // rowOf gives null until the row is laid out, so await keeps polling.
        View row = await("the Chat row", () -> rowOf(others, "Chat"));
        row.findViewById(R.id.addBtn).performClick();
        // A false result is turned into null, since await treats null as not yet.
        await("Chat locked", () -> LockerAppDao.getLockerAppList().contains(CHAT) ? true : null);

        // Chat becomes the newest usage stat, which the foreground poll takes as Chat opened, and
        // the cover should appear.
        setForeground(CHAT);
        View cover = await("the lock cover", ChildLockerActivityTest::cover);

        // Four wrong PINs: the cover stays up and a countdown dialog is shown.
        for (int i = 0; i < 4; i++) {
            typePin(cover, "0000");
        }
        assertNotNull("still covered", cover());
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CountdownDialog && countdown.isShowing());
        // The records are written apart from the taps, so they are awaited and counted with >=.
        await("four records", () -> illegalAccessCount(CHAT) >= 4 ? true : null);

        // The right PIN is still accepted while the countdown shows.
        typePin(cover, "1357");
        assertNull("uncovered", cover());

        // The records are listed from the locker menu.
        locker.findViewById(R.id.img_right_titile).performClick();
        // The menu and the record list are each built from the intent their opener started.
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class,
                shadowOf(locker).getNextStartedActivity()).setup().get();
        menu.findViewById(R.id.layout_illegal_access_entry).performClick();
        IllegalAccessActivity list = Robolectric.buildActivity(IllegalAccessActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView records = list.findViewById(R.id.lv_illegal_access);
        int chatRows = 0;
        for (int i = 0; i < records.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no view to reuse, so records off screen are
            // counted too.
            View item = records.getAdapter().getView(i, null, records);
            chatRows += "Chat".equals(((TextView) item.findViewById(R.id.tv_app_name)).getText().toString()) ? 1 : 0;
        }
        // One row per record stored for Chat.
        assertEquals(illegalAccessCount(CHAT), chatRows);
    }

    @Test
    public void menuSetsEmailAndPatternTypeAndRetrievePasswordMailsThePattern() throws Exception {
        startWorkService();
        grantUsageAccessWithForeground(app.getPackageName());
        installLaunchableApp(CHAT, "Chat");
        // A PIN preset in the lock preferences makes the locker ask only to enter it.
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().putString(LockSettings.KEY_PASSWORD, "2468").commit();
        LockerAppDao.addLockerApp(CHAT);

        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class,
                new Intent(app, ChildLockerActivity.class)).setup().get();
        typePin(locker.getWindow().getDecorView(), "2468");

        // Menu: the security e-mail.
        ChildLockerMenuActivity menu = openMenu(locker);
        menu.findViewById(R.id.layout_change_email).performClick();
        ((EditText) menu.findViewById(R.id.email_set_1st)).setText("kid@example.com");
        ((EditText) menu.findViewById(R.id.email_set_2nd)).setText("kid@example.com");
        // Matching addresses make the menu finish.
        menu.findViewById(R.id.set_security_email_Confirm).performClick();
        assertTrue(menu.isFinishing());

        // Menu: the password type, then the change panel takes a pattern twice.
        menu = openMenu(locker);
        menu.findViewById(R.id.layout_change_password).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list_of_pwdtype);
        // Item 1 of the password-type dialog picks the pattern; the menu must then have set result
        // code 1.
        shadowOf(types).performItemClick(1);
        assertEquals(1, shadowOf(menu).getResultCode());
        // Hands that result to the locker as if the menu had returned, which opens the change
        // panel.
        shadowOf(locker).receiveResult(menu.getIntent(), 1, null);
        // Drawn twice, to set and confirm; cells 0, 1, 2 and 5 are stored as "1236", each cell
        // numbered from 1.
        drawPattern(locker.getWindow().getDecorView(), 0, 1, 2, 5);
        drawPattern(locker.getWindow().getDecorView(), 0, 1, 2, 5);
        LockSettings settings = new LockSettings(app);
        assertEquals(LockSettings.MODE_PATTERN, settings.lockMode);
        assertEquals("1236", settings.pattern);

        // Real time for one poll of the foreground app, so Chat is seen as newly opened.
        Thread.sleep(1100); // one poll of the foreground app
        setForeground(CHAT);
        View cover = await("the lock cover", ChildLockerActivityTest::cover);
        // "More" on the cover, then retrieve, which writes the mail as a file in the outbox
        // directory.
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        File outbox = new File(app.getFilesDir(), EmailSender.OUTBOX_DIR);
        // Reads the first outbox file, giving null while the folder is empty or the read fails, so
        // await keeps waiting.
        String mail = await("the mail in the outbox", () -> {
            File[] files = outbox.listFiles();
            try {
                return files == null || files.length == 0 ? null : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        });
        assertTrue(mail, mail.contains("To: kid@example.com") && mail.contains("image/png"));

        // The new pattern lifts the cover.
        drawPattern(cover, 0, 1, 2, 5);
        assertNull("uncovered", cover());
    }

    @Test
    public void searchInCapitalsFindsTheAppByItsName() throws Exception {
        ChildLockerActivity locker = openLoadedLocker();
        ListView others = locker.findViewById(R.id.otherappsList);
        await("the Chat row", () -> rowOf(others, "Chat"));

        ((EditText) locker.findViewById(R.id.et_app_filter)).setText("CHAT");
        assertNotNull(rowOf(others, "Chat"));
    }

    @Test
    public void lockingASystemAppWithNoEmailSetAsksForTheEmail() throws Exception {
        ChildLockerActivity locker = openLoadedLocker();
        ListView system = locker.findViewById(R.id.system_app_list);
        View row = await("the Settings row", () -> rowOf(system, "Settings"));

        // Locking a system app with no e-mail set must open EmailSetDialog.
        row.findViewById(R.id.addBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EmailSetDialog && dialog.isShowing());
    }

    @Test
    public void systemAppTappedBeforeUsageAccessAsksForTheEmailOnceAccessIsGranted() throws Exception {
        startWorkService();
        installLaunchableApp(SETTINGS, "Settings", ApplicationInfo.FLAG_SYSTEM);
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().putString(LockSettings.KEY_PASSWORD, "2468").commit();
        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class,
                new Intent(app, ChildLockerActivity.class)).setup().get();
        typePin(locker.getWindow().getDecorView(), "2468");
        ListView system = locker.findViewById(R.id.system_app_list);
        // The tap comes before usage access is granted in this test.
        await("the Settings row", () -> rowOf(system, "Settings")).findViewById(R.id.addBtn).performClick();

        // the user grants usage access on the settings screen and comes back
        grantUsageAccessWithForeground(app.getPackageName());
        // The return from the usage-access settings screen, with RESULT_CANCELED as the back key
        // gives; access was granted just before.
        shadowOf(locker).receiveResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), Activity.RESULT_CANCELED, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EmailSetDialog && dialog.isShowing());
    }

    @Test
    public void guideConfirmedThenPinTypedKeepsTheImportedAppLocked() throws Exception {
        startWorkService();
        grantUsageAccessWithForeground(app.getPackageName());
        installLaunchableApp(CHAT, "Chat");
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().putString(LockSettings.KEY_PASSWORD, "2468").commit();
        // the home page's locker card with an app to import
        Intent card = new Intent(app, ChildLockerActivity.class).putExtra("comeFromlockerCard", true)
                .putExtra("main_cardview_open_guide_dialog", true)
                .putStringArrayListExtra("showImportAppList", new ArrayList<>(Collections.singletonList(CHAT)));
        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class, card).setup().get();

        // Confirms the guide, then a second of looper time lets it close before the PIN is typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_locker_guide_confirm).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        typePin(locker.getWindow().getDecorView(), "2468");
        // the list is filled through the same queue, after the saves of the lock toggles
        ListView others = locker.findViewById(R.id.otherappsList);
        await("the Chat row", () -> rowOf(others, "Chat"));
        // Checked after the row appears, because the row comes through the same queue after the
        // lock toggles are saved.
        assertTrue(LockerAppDao.getLockerAppList().contains(CHAT));
    }

    @Test
    public void retrieveOnTheCoverWithNoEmailSetOffersNoAddressField() throws Exception {
        // The PIN, access, app and lock are all in place before the work service is created, so
        // the cover appears with nothing typed.
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().putString(LockSettings.KEY_PASSWORD, "2468").commit();
        grantUsageAccessWithForeground(app.getPackageName());
        installLaunchableApp(CHAT, "Chat");
        LockerAppDao.addLockerApp(CHAT);
        startWorkService();
        setForeground(CHAT);
        View cover = await("the lock cover", ChildLockerActivityTest::cover);

        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof EmailSetDialog);
        // A toast with lock_email_not_set replaces the address dialog.
        assertEquals(app.getString(R.string.lock_email_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockerListAskedBeforeAnyReloadIsEmpty() {
        // Clearing the singleton makes a new AppListManager that has never loaded.
        ReflectionHelpers.setStaticField(AppListManager.class, "instance", null);
        List<Object> results = new ArrayList<>();
        AppListManager.getInstance().getShouldAppLockerList(false, results::add);
        // Exactly one callback, carrying an empty list.
        assertEquals(Collections.singletonList(new ArrayList<String>()), results);
    }

    @Test
    public void wrongPatternOnTheCoverShowsAsWrongThenClearsASecondLater() throws Exception {
        // Pattern mode with "1236" stored, that is cells 0, 1, 2 and 5.
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().putInt(LockSettings.KEY_LOCK_MODE, LockSettings.MODE_PATTERN)
                .putString(LockSettings.KEY_PATTERN, "1236").commit();
        grantUsageAccessWithForeground(app.getPackageName());
        installLaunchableApp(CHAT, "Chat");
        LockerAppDao.addLockerApp(CHAT);
        startWorkService();
        setForeground(CHAT);
        View cover = await("the lock cover", ChildLockerActivityTest::cover);

        // Cells 0, 3 and 6 are the left column, which is wrong.
        drawPattern(cover, 0, 3, 6);
        List<PatternView> views = new ArrayList<>();
        collect(cover, PatternView.class, views);
        PatternView pattern = views.get(views.size() - 1);
        // displayMode is private, so it is read by reflection: Wrong right after the draw.
        assertEquals(PatternView.DisplayMode.Wrong, ReflectionHelpers.getField(pattern, "displayMode"));
        // One second later the view is back to Correct while the cover stays.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PatternView.DisplayMode.Correct, ReflectionHelpers.getField(pattern, "displayMode"));
        assertNotNull("still covered", cover());
    }

    @Test
    public void mismatchedEmailsKeepTheFieldsTypingEmail() {
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class,
                new Intent(app, ChildLockerMenuActivity.class)).setup().get();
        menu.findViewById(R.id.layout_change_email).performClick();
        EditText first = menu.findViewById(R.id.email_set_1st);
        first.setText("kid@example.com");
        ((EditText) menu.findViewById(R.id.email_set_2nd)).setText("kid@example.org");
        menu.findViewById(R.id.set_security_email_Confirm).performClick();
        // After a mismatch the first field keeps its e-mail input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, first.getInputType());
    }

    /** The locker opened with its PIN set and typed, and the app list loaded (Chat, and system Settings). */
    private ChildLockerActivity openLoadedLocker() throws Exception {
        startWorkService();
        grantUsageAccessWithForeground(app.getPackageName());
        installLaunchableApp(CHAT, "Chat");
        installLaunchableApp(SETTINGS, "Settings", ApplicationInfo.FLAG_SYSTEM);
        app.getSharedPreferences(LockSettings.PREFS_NAME, 0).edit().putString(LockSettings.KEY_PASSWORD, "2468").commit();
        ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class,
                new Intent(app, ChildLockerActivity.class)).setup().get();
        typePin(locker.getWindow().getDecorView(), "2468");
        return locker;
    }

    private static ChildLockerMenuActivity openMenu(ChildLockerActivity locker) {
        locker.findViewById(R.id.img_right_titile).performClick();
        Intent intent = shadowOf(locker).getNextStartedActivity();
        return Robolectric.buildActivity(ChildLockerMenuActivity.class, intent).setup().get();
    }

    /** Draws the cells (0..8, row by row) on the pattern view the user sees. */
    private static void drawPattern(View root, int... cells) {
        List<PatternView> views = new ArrayList<>();
        collect(root, PatternView.class, views);
        PatternView view = views.get(views.size() - 1);
        // Lays out the window so the pattern view has a size to place the touches on.
        layout(root);
        // A square of three cells on the shorter side, centred: in a 1080 by 1920 view a cell is
        // 360, left 0 and top 780, so cell 5 (row 1, column 2) is touched at 900, 1320.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2f;
        float top = (view.getHeight() - cell * 3) / 2f;
        long t = SystemClock.uptimeMillis();
        // length + 1 events: DOWN on the first cell, MOVE on each next, and UP repeating the last;
        // cells 0, 3, 6 give DOWN 0, MOVE 3, MOVE 6, UP 6, each 50 ms apart.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 50, action,
                    left + (c % 3) * cell + cell / 2, top + (c / 3) * cell + cell / 2, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Statics outlive an earlier test's application: the singletons that register on it (the
     * receivers, the locker's) are made again for this one.
     */
    private static void startWorkService() {
        // A new ReceiverManager registers its receivers on this test's application.
        ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
        ReceiverManager.getInstance();
        // The old cover controller and monitor are unregistered from the default EventBus, and the
        // monitor's polling stopped, before their instances are cleared, so they no longer react.
        for (Class<?> type : new Class<?>[]{LockCoverController.class, ForegroundAppMonitor.class}) {
            Object old = ReflectionHelpers.getStaticField(type, "instance");
            if (old != null) {
                EventBus.getDefault().unregister(old);
                if (old instanceof ForegroundAppMonitor) {
                    ReflectionHelpers.callInstanceMethod(old, "stopMonitoring");
                }
                ReflectionHelpers.setStaticField(type, "instance", null);
            }
        }
        // Only create runs; the service makes the singletons again in it.
        Robolectric.buildService(LionWorkService.class).create();
    }

    private void grantUsageAccessWithForeground(String pkg) {
        // The mode is set for this app's own uid and package, which is what a usage-access check
        // on this app reads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        setForeground(pkg);
    }

    /** The system's usage stats now show pkg as the last app used. */
    private void setForeground(String pkg) {
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        // Each stat is 1000 ms newer than the last, and its time stamps span from 0 to far ahead,
        // so a query window at any time includes it.
        lastUsed += 1000;
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                .setLastTimeUsed(lastUsed).build());
    }

    private void installLaunchableApp(String pkg, String label, int... flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        // Only the first flag given is used; none means 0.
        info.applicationInfo.flags = flags.length > 0 ? flags[0] : 0;
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity must exist before a launcher filter can be added to it, so queries for
        // launchable apps find pkg.Main.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Tells the app's receivers that the package arrived; idling delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the digits on the PIN pad the user sees (the top one). */
    private static void typePin(View root, String pin) {
        List<PasswordView> pads = new ArrayList<>();
        collect(root, PasswordView.class, pads);
        // The last pad in breadth-first order is taken as the one on top.
        PasswordView pad = pads.get(pads.size() - 1);
        for (char digit : pin.toCharArray()) {
            List<TextView> keys = new ArrayList<>();
            collect(pad, TextView.class, keys);
            // Every key whose text is the digit is clicked, so a label shown twice would be tapped
            // twice.
            for (TextView key : keys) {
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The app lock cover in the window manager, or null. */
    private static View cover() {
        WindowManager wm = ApplicationEx.getInstance().getSystemService(WindowManager.class);
        // The first view added through the window manager that holds lock_lionlockview is the
        // cover.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.lock_lionlockview) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Measures and lays out the root at exactly 1080 by 1920, so views get sizes and a list
     * creates its rows.
     */
    private static void layout(View view) {
        View decor = view.getRootView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private static View rowOf(ListView list, String label) {
        // Only rows the list has created are checked; contentEquals compares the text without
        // copying it.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_processname);
            if (name != null && label.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int illegalAccessCount(String pkg) {
        int count = 0;
        for (IllegalAccessInfo info : IllegalAccessDao.getIllegalAccessInfoList()) {
            // Counts the stored records whose package is pkg.
            count += pkg.equals(info.packageName) ? 1 : 0;
        }
        return count;
    }

    /**
     * Breadth first, so the last match is the deepest level and latest in child order, which the
     * helpers take as the one drawn on top.
     */
    private static <T extends View> void collect(View root, Class<T> type, List<T> found) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }

    /**
     * A probe returns null while its value is not ready.
     */
    interface Probe<T> {
        T get();
    }

    /** Runs the main looper until probe gives non-null (10 s at most). */
    private static <T> T await(String what, Probe<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = probe.get()) == null) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the main-looper tasks due now, then sleeps 20 real milliseconds so background
            // threads can move on.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }
}
