/*
 * Checks that a remote-image screen's resumes and pauses end up, once each, as requests to a local
 * HTTP collector, and that the statistics table is empty afterwards. The test first clears the
 * reporter singleton, then starts the collector. It drives the activity through its lifecycle,
 * calling settle() after each step so every event lands in its own row. Then it polls until nine
 * requests have arrived and checks their count, distinctness, query fields, click types and the
 * emptied table.
 */
package com.obrilor.mediarender.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.mediarender.remote.RemoteImageActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen's resume and pause are counted in statistic.db, and once 8 rows are stored they are
 * uploaded to the stats host (metrics.example, which the hosts file maps to 127.0.0.2) and deleted,
 * each row once, also when a row comes in while an upload is still running.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest {

    @Test
    public void resumesAndPausesAreStoredThenUploaded() throws Exception {
        // The reporter is a static singleton that would outlive an earlier test; nulling it makes
        // the next use build a fresh one against this test's application.
        Field instance = StatsReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        final List<String> received = new CopyOnWriteArrayList<String>();
        // Backlog 0 lets the server pick its default; the collector answers every path, since the
        // handler is registered on "/".
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        collector.createContext("/", exchange -> {
            // Only a request handled while nothing has been recorded yet is delayed, so exactly
            // the first upload is slow.
            if (received.isEmpty()) {
                try { // a slow first answer: the ninth row comes while the upload runs
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            received.add(exchange.getRequestURI().toString());
            // A length of -1 sends a 200 with no body, which closes the response as soon as the
            // headers are out.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, RemoteImageActivity.class).putExtra("url", "http://127.0.0.1:9/none.png");
            // setup() runs create, start and resume, so one resume is already counted before the
            // loop.
            ActivityController<RemoteImageActivity> screen = Robolectric.buildActivity(RemoteImageActivity.class, intent).setup();
            settle();
            // Even turns pause and odd turns resume: four pauses (i = 0, 2, 4, 6) and four resumes
            // (i = 1, 3, 5, 7), giving 1 + 8 = 9 rows with the setup resume.
            for (int i = 0; i < 8; i++) {
                if (i % 2 == 0) {
                    screen.pause();
                } else {
                    screen.resume();
                }
                settle();
            }
            // Polls for at most 100 × 50 ms = 5 s and stops early once nine requests are in.
            for (int i = 0; i < 100 && received.size() < 9; i++) {
                Thread.sleep(50);
            }
            // The extra half second lets any late duplicate upload arrive, so the exact count
            // below catches it instead of passing too early.
            Thread.sleep(500);
            assertEquals(9, received.size());
            // Requiring nine distinct URIs means no row may be sent twice, even when the same
            // click type repeats.
            assertEquals(9, new java.util.HashSet<String>(received).size());
            for (String uri : received) {
                assertTrue(uri, uri.startsWith("/fun_ott/castscreen_click?") && uri.contains("app_type=20")
                        && uri.contains("status=1") && uri.contains("&mac="));
            }
            // Five rows carry click_type 3 and four carry 4, matching the five resumes and four
            // pauses traced above.
            assertEquals(5, Collections.frequency(clickTypes(received), "3"));
            assertEquals(4, Collections.frequency(clickTypes(received), "4"));
            SQLiteDatabase db = app.openOrCreateDatabase("statistic.db", 0, null);
            // Every uploaded row must also have been deleted, leaving the table empty.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "statistics"));
        } finally {
            // Stopping with delay 0 drops any exchange still in progress, so a failed assert does
            // not leave the address bound for later tests.
            collector.stop(0);
        }
    }

    private static List<String> clickTypes(List<String> uris) {
        List<String> types = new CopyOnWriteArrayList<String>();
        for (String uri : uris) {
            // The whole URI is replaced by the digits after click_type=; a URI without that
            // parameter does not match and comes back unchanged, so it counts as neither type.
            types.add(uri.replaceAll(".*click_type=(\\d+).*", "$1"));
        }
        return types;
    }

    /** Lets the report thread finish, and moves the clock on so the next row gets its own _date key. */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    }
}
