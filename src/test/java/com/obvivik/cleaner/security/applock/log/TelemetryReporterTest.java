/*
 * Checks TelemetryReporter.reportRetention against the server StandInTestApp provides. A
 * successful report is sent once and marks today's day-of-year under retention_day. An unreachable
 * server, or one answering 503, leaves the report running with one failure counted. The reporter's
 * private static fields retentionRunning, retentionFailCount and retentionRequest are read by
 * reflection, both to see its state and to run a pending retry at once. Each test calls settle
 * first so a report from an earlier test or from the app's start doesn't mix with its own.
 */
package com.obvivik.cleaner.security.applock.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.scan.action.ScanTask;
import com.obvivik.cleaner.security.applock.util.DateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AppStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInTestApp.class)
public class TelemetryReporterTest {

    @Test
    public void retentionReportMarksTheDayAndIsSentOncePerDay() throws Exception {
        AppStandInServer server = StandInTestApp.server();
        settle();
        PreferenceStore.setInt("retention_day", 0);
        // Counts earlier requests so the checks below look only at this test's.
        int before = server.requests(AppStandInServer.RETENTION_PATH).size();

        TelemetryReporter.reportRetention();
        // Waits until the day is stored and the running flag has dropped, which means the request
        // has been answered.
        StandInTestApp.await("retention_day", 5000,
                () -> PreferenceStore.getInt("retention_day", 0) == DateUtils.getTodayDayInYear() && !running());
        assertEquals(before + 1, server.requests(AppStandInServer.RETENTION_PATH).size());
        JSONObject sent = server.requests(AppStandInServer.RETENTION_PATH).get(before).json();
        assertEquals("retention", sent.getString("type"));
        assertEquals(1, sent.getInt("ver"));

        // Same day: nothing is sent.
        TelemetryReporter.reportRetention();
        // A fixed pause gives a second report, if one were started, time to reach the server
        // before the count is checked again.
        Thread.sleep(300);
        assertEquals(before + 1, server.requests(AppStandInServer.RETENTION_PATH).size());
    }

    @Test
    public void failedRetentionReportRetries() throws Exception {
        AppStandInServer server = StandInTestApp.server();
        settle();
        // Starting and at once stopping a server yields a base URL that refuses connections.
        AppStandInServer down = new AppStandInServer().start();
        String downUrl = down.baseUrl();
        down.stop();
        PreferenceStore.setString("server_base_url", downUrl);
        PreferenceStore.setInt("retention_day", 0);

        TelemetryReporter.reportRetention();
        StandInTestApp.await("the failure", 5000, () -> failCount() == 1);
        assertTrue(running());
        assertEquals(0, PreferenceStore.getInt("retention_day", 0));

        // The retry is the same request, started again after failCount * 5 minutes: run it now,
        // with the server back.
        PreferenceStore.setString("server_base_url", server.baseUrl());
        int before = server.requests(AppStandInServer.RETENTION_PATH).size();
        // Runs the pending request on this thread, so its outcome can be checked without waiting
        // for the scheduled retry.
        pendingRequest().run();
        assertEquals(before + 1, server.requests(AppStandInServer.RETENTION_PATH).size());
        assertEquals(DateUtils.getTodayDayInYear(), PreferenceStore.getInt("retention_day", 0));
        assertEquals(0, failCount());
        assertFalse(running());
    }

    @Test
    public void refusedRetentionReportRetries() throws Exception {
        settle();
        AppStandInServer refusing = new AppStandInServer().start();
        // Answers the retention path with status 503 and an empty body, so the request reaches a
        // server but is refused.
        refusing.respond(AppStandInServer.RETENTION_PATH, 503, null, "");
        try {
            PreferenceStore.setString("server_base_url", refusing.baseUrl());
            PreferenceStore.setInt("retention_day", 0);

            TelemetryReporter.reportRetention();
            StandInTestApp.await("the retry", 5000, () -> failCount() == 1);
            assertTrue(running());
        } finally {
            // Points the reporter back at the shared server even when an assertion fails, since
            // the preference is still read after this test.
            PreferenceStore.setString("server_base_url", StandInTestApp.server().baseUrl());
            refusing.stop();
        }
    }

    /**
     * Reporter state outlives a Robolectric test, and the app's start reports too: wait until no
     * report is in flight, running a pending retry now instead of minutes later.
     */
    private static void settle() throws Exception {
        // Runs a pending retry only while a report is running with at least one failure counted,
        // and returns true once none is running. Checked exceptions are rethrown unchecked because
        // the lambda can't throw them.
        StandInTestApp.await("no report in flight", 10000, () -> {
            try {
                if (running() && failCount() > 0) {
                    pendingRequest().run();
                }
                return !running();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static boolean running() {
        return ((AtomicBoolean) get("retentionRunning")).get();
    }

    private static int failCount() {
        return ((AtomicInteger) get("retentionFailCount")).get();
    }

    private static ScanTask pendingRequest() {
        return (ScanTask) get("retentionRequest");
    }

    /**
     * A missing or inaccessible field becomes an IllegalStateException, so callers need no throws
     * clause.
     */
    private static Object get(String name) {
        try {
            Field field = TelemetryReporter.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
