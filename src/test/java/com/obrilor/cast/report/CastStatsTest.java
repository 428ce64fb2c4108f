/*
 * Checks the statistics path from CastReporter into statistic.db, and from there out to a
 * collector. Reporting runs on the shared LooperThread, so after each call the tests use drain()
 * before reading the table with rows(). Each test first resets StatsReporter's singleton so that
 * it writes under that test's data directory. The first test checks that a session's end row
 * carries only its own rate. The second checks that a session writes a begin row and an end row,
 * and that these plus six click reports are all uploaded in order and then removed from the table.
 */
package com.obrilor.cast.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.cast.util.LooperThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.shell.StatsCollector;

@RunWith(RobolectricTestRunner.class)
public class CastStatsTest {

    /** Waits until the shared LooperThread has handled everything posted before. */
    static void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        LooperThread.getInstance().sendMessage(Message.obtain(), new LooperThread.MessageHandler() {
            public void handleMessage(Message msg) {
                done.countDown();
            }
        });
        // Fails if the latch does not open within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static List<String> rows(Context context) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("statistic.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Each row is written as /service/func?data, the same shape as the request paths the
        // collector receives.
        Cursor c = db.rawQuery("SELECT service, func, _data FROM statistics ORDER BY _date", null);
        while (c.moveToNext()) {
            rows.add("/" + c.getString(0) + "/" + c.getString(1) + "?" + c.getString(2));
        }
        c.close();
        db.close();
        return rows;
    }

    static void freshStatsReporter() throws Exception {
        // The reporter keeps the first context it saw; each test has its own data directory.
        Field instance = StatsReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aFailedSessionReportsOnlyItsOwnReceiveRates() throws Exception {
        freshStatsReporter();
        Context context = RuntimeEnvironment.getApplication();
        CastReporter reporter = new CastReporter(context);
        Bundle meta = new Bundle();
        meta.putString("URL", "http://127.0.0.1/movie.mp4");
        for (int session = 0; session < 2; session++) {
            // Each session starts at 1024×1000 received bytes and ends at 1024×1600, so 600 KiB
            // arrive over about the 600 ms slept in between.
            ShadowTrafficStats.setTotalRxBytes(1024 * 1000);
            reporter.onPlay(MediaRender.MediaType.Video.ordinal(), meta);
            drain();
            Thread.sleep(600);
            ShadowTrafficStats.setTotalRxBytes(1024 * 1600);
            // The session ends in an error, not a stop. The loop runs it twice, so the second end
            // row could pick up the first session's rate.
            reporter.onError(1, 2);
            drain();
        }

        List<String> rows = rows(context);
        String end = rows.get(rows.size() - 1);
        assertTrue(end, end.contains("report=end&"));
        // split with limit -1 keeps trailing empty parts, so one kBps gives two parts and a count
        // of 1; two rates in the row would give 2.
        assertEquals(end, 1, end.split("kBps", -1).length - 1);
    }

    @Test
    public void castSessionWritesBeginAndEndRowsAndEightRowsAreUploaded() throws Exception {
        freshStatsReporter();
        Context context = RuntimeEnvironment.getApplication();
        CastReporter reporter = new CastReporter(context);
        Bundle meta = new Bundle();
        meta.putString("URL", "http://127.0.0.1/movie.mp4");
        meta.putBoolean("FROMAIRPLAY", false);
        reporter.onPlay(MediaRender.MediaType.Video.ordinal(), meta);
        reporter.onStarted();
        drain();
        reporter.onStopped("0");
        reporter.onReset();
        drain();

        List<String> rows = rows(context);
        // One begin row and one end row for the session, ordered by _date.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("/fun_ott/cast_screen?"));
        assertTrue(rows.get(0), rows.get(0).contains("report=begin&") && rows.get(0).contains("protocal_id=DLNA&"));
        assertTrue(rows.get(1), rows.get(1).contains("report=end&"));

        StatsCollector collector = null;
        // Retries every 200 ms while the address is busy, and rethrows the BindException after 101
        // tries.
        for (int i = 0; collector == null; i++) {
            try {
                collector = new StatsCollector("127.0.0.2", 80);
            } catch (BindException e) {
                // another run on this machine holds the collector's address for a moment
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        try {
            for (int i = 0; i < 6; i++) {
                Thread.sleep(5); // _date, the row's key, is the time in ms
                ContentValues values = new ContentValues();
                values.put("click_type", i);
                // Six click reports, with click_type 0 to 5, join the two session rows, making
                // eight uploads.
                StatsReporter.report(context, "fun_ott", "castscreen_click", values);
            }
            // Waits up to 100 × 100 ms = 10 s for all eight requests and an empty table, because
            // uploaded rows leave the table.
            for (int i = 0; i < 100 && !(collector.requests().size() == 8 && rows(context).isEmpty()); i++) {
                Thread.sleep(100);
            }
            assertEquals(8, collector.requests().size());
            // Uploads follow the table's _date order: the begin row goes first and the last click,
            // click_type 5, goes last.
            assertTrue(collector.requests().get(0).contains("report=begin&"));
            String last = collector.requests().get(7);
            assertTrue(last, last.startsWith("/fun_ott/castscreen_click?") && last.contains("click_type=5&"));
            // The uploaded request also carries ctime and mac parameters.
            assertTrue(last, last.contains("&ctime=") && last.contains("&mac="));
            assertEquals(0, rows(context).size());
        } finally {
            collector.stop();
        }
    }
}
