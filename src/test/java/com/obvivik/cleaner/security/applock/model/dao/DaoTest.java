/*
 * Robolectric tests of four DAOs (LockerAppDao, SecurityProblemDao, IllegalAccessDao and WifiDao),
 * driven through their static methods. They check that writing the same key twice leaves one row,
 * and that removals take effect. Some writes show up only later, so the tests poll with await,
 * which runs queued main-looper work between checks. A subscriber on the default EventBus counts
 * the ActionStub events that LockerAppDao.addLockerApp posts. Stored rows and the default bus
 * outlive each test, so every test picks out its own rows by package name or BSSID.
 */
package com.obvivik.cleaner.security.applock.model.dao;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obvivik.cleaner.security.applock.model.event.ActionStub;
import com.obvivik.cleaner.security.applock.model.pojo.IllegalAccessInfo;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.model.pojo.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * EventBus finds onEvent by its name and parameter type. The AtomicInteger keeps the count
     * visible to the polling test thread even if the event is delivered on another thread.
     */
    public static class ActionStubCounter {
        final AtomicInteger count = new AtomicInteger();

        public void onEvent(ActionStub stub) {
            count.incrementAndGet();
        }
    }

    @Test
    public void lockingAnAppTwiceKeepsOneRowPostsActionStubAndUnlockingRemovesIt() throws Exception {
        String pkg = "com.example.locked";
        ActionStubCounter counter = new ActionStubCounter();
        EventBus.getDefault().register(counter);
        try {
            LockerAppDao.addLockerApp(pkg);
            // The test waits for the first event before the second add. That keeps the two posts
            // apart, so a count of 2 proves that the duplicate add posted one as well.
            await(() -> counter.count.get() == 1);
            LockerAppDao.addLockerApp(pkg);
            await(() -> counter.count.get() == 2);
            // A frequency of exactly 1 shows that the second add of the same package did not
            // insert another row.
            assertEquals(1, Collections.frequency(LockerAppDao.getLockerAppList(), pkg));

            LockerAppDao.removeLockerApp(pkg);
            // This is asserted at once, with no await, so the test needs removal to be visible as
            // soon as removeLockerApp returns.
            assertFalse(LockerAppDao.getLockerAppList().contains(pkg));
        } finally {
            // Unregistering in finally keeps the counter off the shared default bus even when an
            // assertion fails.
            EventBus.getDefault().unregister(counter);
        }
    }

    @Test
    public void securityProblemIsReplacedForTheSamePackageAndRemoved() throws Exception {
        SecurityProblemInfo first = problem("com.example.risky", "Trojan.A");
        SecurityProblemDao.addProblemInfo(first, true);
        SecurityProblemDao.addProblemInfo(problem("com.example.risky", "Trojan.B"), true);
        assertEquals("Trojan.B", onlyProblemOf("com.example.risky").virusName);

        // The stored row now holds Trojan.B, but the Trojan.A object still removes it, so removal
        // matches on package name. Removal is awaited rather than checked at once.
        SecurityProblemDao.removeProblemInfo(first, false);
        await(() -> onlyProblemOf("com.example.risky") == null);
    }

    @Test
    public void illegalAccessAndCheckedWifiAreKept() throws Exception {
        // Only rows with timeStamp >= before count, so a row for the same package left by an
        // earlier run cannot satisfy the check.
        long before = System.currentTimeMillis();
        IllegalAccessDao.addIllegalAccessInfo("com.example.watched");
        WifiDao.addCheckedWifiInfo("aa:bb:cc:dd:ee:ff", "Old name");

        await(() -> {
            for (IllegalAccessInfo info : IllegalAccessDao.getIllegalAccessInfoList()) {
                if ("com.example.watched".equals(info.packageName) && info.timeStamp >= before) {
                    return true;
                }
            }
            return false;
        });
        await(() -> "Old name".equals(ssidOf("aa:bb:cc:dd:ee:ff")));
        // The same network checked again under a new name replaces its row.
        WifiDao.addCheckedWifiInfo("aa:bb:cc:dd:ee:ff", "Home");
        await(() -> "Home".equals(ssidOf("aa:bb:cc:dd:ee:ff")));
        int rows = 0;
        for (WifiInfo info : WifiDao.getCheckedWifiList()) {
            rows += "aa:bb:cc:dd:ee:ff".equals(info.bssid) ? 1 : 0;
        }
        // Two adds for the same BSSID must leave exactly one row.
        assertEquals(1, rows);
        WifiDao.removeCheckedWifiInfo("aa:bb:cc:dd:ee:ff");
    }

    private static SecurityProblemInfo problem(String pkg, String virusName) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = pkg;
        info.virusName = virusName;
        return info;
    }

    /** The stored problem of pkg (failing if there are several), or null. */
    private static SecurityProblemInfo onlyProblemOf(String pkg) {
        SecurityProblemInfo found = null;
        for (SecurityProblemInfo info : SecurityProblemDao.getUnHandleProblem()) {
            if (pkg.equals(info.packageName)) {
                // Failing here, inside a poll, ends await at once on a duplicate row instead of
                // letting it run to its 10 s timeout.
                assertTrue("one row per package", found == null);
                found = info;
            }
        }
        return found;
    }

    private static String ssidOf(String bssid) {
        for (WifiInfo info : WifiDao.getCheckedWifiList()) {
            if (bssid.equals(info.bssid)) {
                return info.ssid;
            }
        }
        return null;
    }

    /**
     * Polls the condition for up to 10000 ms. Each round idles the main looper so posted work
     * runs, then sleeps 20 ms so background threads can progress. A condition that is already true
     * returns at once; otherwise the "timed out" assertion fails once the deadline has passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
