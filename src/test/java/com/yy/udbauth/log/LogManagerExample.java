/*
 * Runs LogManager end to end as an app would: a local ReportServer receives uploads, and
 * Robolectric provides mounted storage and a Wi-Fi network that can be switched off. The run logs
 * while online, goes offline so one record is queued, then reconnects and lets the connectivity
 * broadcast flush the queue. Progress is checked by polling the server's report list and the looog
 * row count.
 */
package com.yy.udbauth.log;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import reportserver.ReportServer;

/**
 * The module used as an app uses it, with Robolectric as the Android host and the report-server
 * stand-in from stubs/. Run it with: mvn -B test -Dtest=LogManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class LogManagerExample {
    @Test
    public void run() throws Exception {
        // The host's part: a report server, mounted external storage and a connected network.
        ReportServer server = new ReportServer();
        // Static, so it must point at the local server before any upload is attempted.
        LogManager.REPORT_URL = server.url();
        // The log file read at the end lives under external storage, so storage is marked mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        network.setActiveNetworkInfo(wifi);

        // The app's part.
        LogManager manager = LogManager.getInstance();
        manager.init(app);
        manager.writeLog("app started");
        manager.writeLog("user opened the login page");
        manager.logClient(1, "demo-app", "13800138000", "10001", "login", "client log");
        manager.logOperation(LogManager.LOG_TYPE_UI, 1, "demo-app", "user@example.com", "10001",
                "login", "password", "login", "120", "operation log");
        manager.logOpen(1, "demo-app", "13800138000", 0, "10001", "open", "80", 0, "open log");
        // Waits for the three reports from logClient, logOperation and logOpen.
        waitFor(() -> server.reports().size() == 3);

        network.setActiveNetworkInfo(null);
        // With no active network this record is expected to land in looog instead of being sent.
        manager.logError("demo-app", "logged while offline");
        waitFor(() -> pendingRows(manager) == 1);
        System.out.println("queued while offline: " + pendingRows(manager) + " row(s)");

        network.setActiveNetworkInfo(wifi);
        // The broadcast is delivered on the main looper, so the looper is idled to run the
        // receiver before waiting for the fourth report and an empty queue.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> server.reports().size() == 4 && pendingRows(manager) == 0);

        File logFile = new File(Environment.getExternalStorageDirectory(), "yysdk/udbauth.txt");
        System.out.println("log file " + logFile + ":");
        Files.readAllLines(logFile.toPath()).forEach(line -> System.out.println("  " + line));
        System.out.println("reports received by the server: " + server.reports().size());
        System.out.println("rows left in looog: " + pendingRows(manager));
        manager.release();
        server.stop();
    }

    private static int pendingRows(LogManager manager) {
        // Counts queued rows through the package-private logDb field, which is why this class sits
        // in the same package.
        try (Cursor cursor = manager.logDb.getReadableDatabase().rawQuery("select count(*) from looog", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Polls every 20 ms for up to 10 s and returns either way without asserting, leaving the
     * printed output to show the result.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
