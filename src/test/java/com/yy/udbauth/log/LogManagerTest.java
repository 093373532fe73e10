/*
 * Robolectric tests of LogManager: the timed log file and its size reset, upload of each record
 * kind to a local ReportServer, queuing in looog when offline or when an upload fails, retry
 * counting and dropping, flushing on a connectivity broadcast, shutdown by release, and records
 * dropped before init. Each test starts from a new singleton, server and connected network, and
 * polls with waitFor for results to appear.
 */
package com.yy.udbauth.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    private Application app;
    private ReportServer server;
    private LogManager manager;

    @Before
    public void freshManager() throws Exception {
        // The singleton is reset through reflection: any previous instance is released and the
        // field cleared, so getInstance below builds a new manager and no state leaks between
        // tests.
        Field instance = LogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((LogManager) instance.get(null)).release();
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = new ReportServer();
        LogManager.REPORT_URL = server.url();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(true);
        manager = LogManager.getInstance();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void writeLogAppendsTimedLinesAndStartsOverAtMaxFileSize() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "yysdk/udbauth.txt");
        manager.writeLog("one");
        manager.writeLog("two");
        waitFor(() -> lines(file).size() == 2);
        // Each line is a millisecond timestamp, a space, then the message.
        assertTrue(lines(file).get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} one"));
        assertTrue(lines(file).get(1).endsWith(" two"));

        long maxFileSize = LogManager.MAX_FILE_SIZE;
        // With a one-byte limit the existing file is over size, so the next write starts it over
        // with just its own line.
        LogManager.MAX_FILE_SIZE = 1;
        try {
            manager.writeLog("three");
            waitFor(() -> lines(file).size() == 1 && lines(file).get(0).endsWith(" three"));
        } finally {
            // MAX_FILE_SIZE is static, so it is restored even if the wait fails, keeping other
            // tests unaffected.
            LogManager.MAX_FILE_SIZE = maxFileSize;
        }
    }

    @Test
    public void clientLogsAreSentWithANetworkAndQueuedWithout() {
        manager.init(app);
        manager.logClient(1, "appid", "13800138000", "uid", "ctx", "detail");
        // The logClient and saveClientLog forms must each produce one upload.
        manager.saveClientLog(2, "dev", "appid", "user@example.com", "uid", "ctx", "detail");
        waitFor(() -> server.reports().size() == 2);
        for (String report : server.reports()) {
            // Every report must be upper-case hex digits only, with a length that is a multiple of
            // 128.
            assertTrue(report.matches("[0-9A-F]+") && report.length() % 128 == 0);
        }

        setNetwork(false);
        manager.logError("appid", "detail");
        // Offline, the error record is queued once with time 0 and nothing more reaches the
        // server.
        waitFor(() -> times().equals(Arrays.asList(0)));
        assertEquals(2, server.reports().size());
    }

    @Test
    public void requestAndOperationLogsAreSentAndQueuedWhenTheUploadFails() throws Exception {
        manager.init(app);
        manager.logRequest(LogManager.LOG_TYPE_REQUEST, 1, "appid", "10001", "uid", "ctx", "12", "detail");
        manager.logOperation(LogManager.LOG_TYPE_UI, 1, "appid", "user", "uid", "login", "s", "ctx", "12", "detail");
        waitFor(() -> server.reports().size() == 2);

        // Points uploads at a closed port so the next record's send fails and it is queued with
        // time 0.
        LogManager.REPORT_URL = deadUrl();
        manager.saveOperationLog(LogManager.LOG_TYPE_UI, 1, "appid", "user", 0, "uid", "op", "s", "ctx", "12", "detail");
        waitFor(() -> times().equals(Arrays.asList(0)));
    }

    @Test
    public void logOpenIsSent() {
        manager.init(app);
        manager.logOpen(1, "appid", "user", 1, "uid", "login", "12", 0, "detail");
        waitFor(() -> server.reports().size() == 1);
        assertTrue(server.reports().get(0).length() % 128 == 0);
    }

    @Test
    public void pendingLogsAreSentAndDeleted() {
        manager.init(app);
        setNetwork(false);
        manager.logError("appid", "one");
        manager.logError("appid", "two");
        waitFor(() -> times().size() == 2);

        setNetwork(true);
        // An explicit flush must send both queued rows and delete them.
        manager.uploadPendingLogs();
        waitFor(() -> times().isEmpty() && server.reports().size() == 2);
    }

    @Test
    public void aFailedPendingLogCountsItsRetriesAndIsDroppedAtThree() throws Exception {
        manager.init(app);
        LogManager.REPORT_URL = deadUrl();
        manager.logError("appid", "detail");
        waitFor(() -> times().equals(Arrays.asList(0)));

        // Each failed retry raises time by one, from 0 to 1, 2 and 3; waiting for uploading to
        // clear lets each round finish before the next call.
        for (int time = 1; time <= 3; time++) {
            List<Integer> expected = Arrays.asList(time);
            manager.uploadPendingLogs();
            waitFor(() -> times().equals(expected) && !manager.uploading);
        }
        // A fourth failed retry, with time already at 3, removes the row.
        manager.uploadPendingLogs();
        waitFor(() -> times().isEmpty());
    }

    @Test
    public void connectivityBroadcastUploadsTheQueueAndReleaseStopsTheManager() throws Exception {
        manager.init(app);
        setNetwork(false);
        manager.logError("appid", "detail");
        waitFor(() -> times().size() == 1);

        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idling it delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> times().isEmpty() && server.reports().size() == 1);

        // After release no receivers remain registered and the handler refuses new messages, which
        // Handler signals by returning false.
        manager.release();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        Field handler = LogManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(manager)).sendEmptyMessage(LogManager.MSG_UPLOAD_PENDING));
    }

    @Test
    public void beforeInitRecordsAreDropped() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "yysdk/udbauth.txt");
        // Before init these calls are expected to neither send nor queue, while writeLog still
        // writes its line.
        manager.logClient(1, "appid", "user", "uid", "ctx", "detail");
        manager.logRequest(LogManager.LOG_TYPE_REQUEST, 1, "appid", "user", "uid", "ctx", "12", "detail");
        manager.logOpen(1, "appid", "user", 1, "uid", "login", "12", 0, "detail");
        manager.writeLog("after");
        waitFor(() -> lines(file).size() == 1);

        manager.init(app);
        assertTrue(times().isEmpty());
        assertTrue(server.reports().isEmpty());
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Retry counts of all queued rows in id order, so a list holding one 0 means a single freshly
     * queued row.
     */
    private List<Integer> times() {
        List<Integer> times = new ArrayList<Integer>();
        try (Cursor cursor = manager.logDb.getReadableDatabase().rawQuery("select time from looog order by id", null)) {
            while (cursor.moveToNext()) {
                times.add(cursor.getInt(0));
            }
        }
        return times;
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            // A file not yet created reads as no lines, letting waitFor keep polling.
            return new ArrayList<String>();
        }
    }

    private static String deadUrl() throws Exception {
        // Binds a free ephemeral port and closes it at once, so connections to that port are
        // normally refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/report.do";
        }
    }

    /**
     * Polls every 20 ms for up to 10 s, then asserts once more so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
