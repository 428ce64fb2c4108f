/*
 * Robolectric tests that drive AirPlayService and the AirPlayJni it creates, and check the results
 * through three channels: log lines under the AirPlayJni tag (nativeCalls, count), mDNS browse
 * results (browse, ending) and rows in the statistics database (statistics). Work runs on other
 * threads and on the main looper, so every check polls with waitFor or restarted, which advance
 * the main looper and sleep until a condition holds or ten real seconds pass. setUp clears the
 * AirPlayManager and StatsReporter singletons and installs a connected Wi-Fi network, so each test
 * starts with no service and an active network. start builds a service and reaches the live
 * AirPlayJni by reflection, for tests that call into it directly.
 */
package com.obrilor.cast.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDService;
import com.obrilor.airplay.sdk.funcast.jni.AirPlayJni;
import com.obrilor.airplay.sdk.funcast.player.MirrorActivity;
import com.obrilor.airplay.sdk.funcast.player.MusicActivity;
import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.render.MediaRenderAdapter;
import com.obrilor.cast.report.statistics.StatsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The receiver under the libfuncast stand-in (stubs/native) and the dnssd stand-in. The stand-in
 * tells each native call back through AirPlayJni.sendMsg, which logs it. All tests here keep the
 * default sandbox configuration: only one class loader may load libfuncast.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    /**
     * Fresh for each test, from RuntimeEnvironment.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the manager is a process-wide singleton; each test's application gets its own
        setStatic(AirPlayManager.class, "instance", null);
        // Cleared like the manager, so no reporter from an earlier test carries over.
        setStatic(StatsReporter.class, "instance", null);
        // a connected Wi-Fi network, named as a device names it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the field is set by reflection for
        // any code that reads getTypeName.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Installed before any service is built, so the first start already sees a connected
        // network.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @Test
    public void startAdvertisesBothServicesKeepsRunningAndRenames() throws Exception {
        // Both browses start before the service, so the found events for its registrations are
        // caught. The lists then change with each found and lost event.
        final List<String> airplay = browse("_airplay._tcp");
        final List<String> raop = browse("_raop._tcp");
        // Building the service is enough to start it and advertise.
        AirPlayService service = new AirPlayService(app, "Living Room", MediaRender.create(0, app));

        // The condition needs the exact name under _airplay._tcp, exactly one _raop._tcp name
        // ending in "@Living Room", and exactly one native start.
        waitFor("both services", new Callable<Boolean>() {
            public Boolean call() {
                return airplay.contains("Living Room") && ending(raop, "@Living Room").size() == 1 && count("airplay started") == 1;
            }
        });
        // The first native call must be the start. Its text carries the name, an id of six
        // colon-separated hex pairs, three numeric ports and a mirror size.
        String started = nativeCalls().get(0);
        assertTrue(started, started.matches("airplay started name:Living Room id:([0-9a-f]{2}:){5}[0-9a-f]{2} raop:\\d+ airplay:\\d+ mirror:\\d+x\\d+"));
        // Keeps the text between " id:" and the next space.
        String id = started.replaceAll(".* id:(\\S+) .*", "$1");
        // The raop name is the id without colons, then "@", then the device name. For example, id
        // aa:bb:cc:dd:ee:ff gives aabbccddeeff@Living Room.
        assertEquals(id.replace(":", "") + "@Living Room", ending(raop, "@Living Room").get(0));

        // the 5 s health check finds the native side running and leaves it alone
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // Real time for work triggered during those 11 virtual seconds, which cover two 5 s
        // checks, to finish before stops are counted.
        Thread.sleep(300);
        assertEquals(0, count("airplay stopped"));

        // A rename first stops the native side and withdraws both registrations, and only later
        // restarts.
        service.requestDeviceNameChange("Bedroom");
        waitFor("stop for the rename", new Callable<Boolean>() {
            public Boolean call() {
                return count("airplay stopped") == 1 && !airplay.contains("Living Room") && ending(raop, "@Living Room").isEmpty();
            }
        });
        // Advances virtual time so the delayed restart can run.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The new name must appear under both service types, with exactly one start under it.
        waitFor("restart under the new name", new Callable<Boolean>() {
            public Boolean call() {
                return airplay.contains("Bedroom") && ending(raop, "@Bedroom").size() == 1
                        && count("airplay started name:Bedroom") == 1;
            }
        });

        // CastApi.stopAirplay
        service.requestDisconnect();
        // Two stops in total: one from the rename and one from this disconnect.
        waitFor("stop", new Callable<Boolean>() {
            public Boolean call() {
                return count("airplay stopped") == 2 && !airplay.contains("Bedroom") && ending(raop, "@Bedroom").isEmpty();
            }
        });

        // once stopped, a network change starts nothing
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ethernet, "mTypeName", "Ethernet");
        // Switching to Ethernet and broadcasting the change would restart a running service, as
        // the next test shows.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ethernet);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Twenty rounds of 500 ms give 10 s of virtual time plus about a second of real time. That
        // covers the health check and restart delays, so a wrongly scheduled start would show up.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Still exactly one start under Bedroom, so nothing restarted after the explicit stop.
        assertEquals(1, count("airplay started name:Bedroom"));

        // started again, it listens for the mirror and music reports again
        service.requestStartAirplay();
        waitFor("the report receiver", new Callable<Boolean>() {
            public Boolean call() {
                // The receiver is recognised by its filter action, which is built from the package
                // name.
                for (ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers()) {
                    if (w.getIntentFilter().hasAction(app.getPackageName() + "_funcast.intent.action.airplay.mirror_start")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void restartsWhenTheNativeSideStopsOrTheNetworkChanges() throws Exception {
        AirPlayJni jni = start("Kitchen", MediaRender.create(0, app));
        // The native side is stopped directly, without going through the service, which must
        // notice and start it again.
        jni.stopAirPlayService();
        // The counts are totals since the test began, so the network-triggered restart below waits
        // for 3.
        restarted("Kitchen", 2);

        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ethernet, "mTypeName", "Ethernet");
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ethernet);
        // A network change while running must produce one more stop and start under the same name.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        restarted("Kitchen", 3);
    }

    /** Lets virtual time pass (health check, restart delays) until the n-th stop and start reached the native side. */
    private static void restarted(String name, int n) throws Exception {
        // Ten real seconds, independent of how much virtual time passes.
        long end = System.currentTimeMillis() + 10000;
        // Both counts must equal n exactly; a count that overshoots n keeps the loop running until
        // it fails.
        while (count("airplay stopped") != n || count("airplay started name:" + name) != n) {
            if (System.currentTimeMillis() > end) {
                fail("no restart " + n + "; native calls: " + nativeCalls());
            }
            // Each round advances 500 ms of virtual time and then sleeps 50 ms of real time for
            // the other threads.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void videoUrlPlaysThroughTheRenderAndReportsBack() throws Exception {
        MediaRender render = MediaRender.create(0, app);
        final Player player = new Player(render);
        // The Player is attached to the render through an event the render builds itself, before
        // the service starts, so video commands from the native side reach it.
        render.handleEvent(render.createEvent(1, player));
        AirPlayJni jni = start("Video TV", render);

        // the sender starts half way through
        jni.startVideo(null, "http://placeholder.host/movie.mp4", 0.5);
        waitFor("started", new Callable<Boolean>() {
            public Boolean call() {
                // Three calls: load, play and the starting seek.
                return count("videoPlay session:null") == 1 && player.calls.size() == 3;
            }
        });
        // The duration reported back to the native side is the Player's 100000 ms.
        assertTrue(nativeCalls().contains("videoDuration session:null value:100000"));
        // seek 50000 matches the 0.5 start fraction times the 100000 ms duration. The order shows
        // the render answers onPlay with play and then the seek.
        assertEquals("[load http://placeholder.host/movie.mp4 airplay, play, seek 50000]", player.calls.toString());

        jni.pauseVideo();
        // 12 here arrives at the Player as seek 12000, so the value is multiplied by 1000 on the
        // way.
        jni.seekToVideo(12);
        jni.stopVideo();
        waitFor("paused and stopped", new Callable<Boolean>() {
            public Boolean call() {
                return count("videoPause session:null") == 1 && count("videoStop session:null") == 1;
            }
        });
        // subList(3, 6) skips the three calls made during the start.
        assertEquals("[pause, seek 12000, stop]", player.calls.subList(3, 6).toString());
        // Signals completion the way a player would, which must reach the native side as
        // videoComplete.
        player.onComplete();
        waitFor("completed", new Callable<Boolean>() {
            public Boolean call() {
                return count("videoComplete session:null") == 1;
            }
        });
        assertEquals(100000, jni.getDuration());
        // Both getters come from the Player through the render: 100000 and 42000.
        assertEquals(42000, jni.getCurrentPosition());
    }

    @Test
    public void mirrorOpensTheScreenFeedsItsDecoderAndExitsOnDoubleBack() throws Exception {
        final List<Integer> decoded = Collections.synchronizedList(new ArrayList<Integer>());
        // Registers a video/avc decoder that records the size of each input buffer and writes 16
        // bytes of output for it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.add(in.remaining());
                        out.put(new byte[16]);
                    }
                }));
        AirPlayJni jni = start("Mirror TV", MediaRender.create(0, app));

        jni.startMirror();
        // startMirror launches MirrorActivity. The test takes that intent and builds the activity
        // from it by hand.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MirrorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MirrorActivity> controller = Robolectric.buildActivity(MirrorActivity.class, intent).setup();
        MirrorActivity activity = controller.get();
        // The surface callback is called by hand with the first SurfaceView in the layout. It must
        // tell the native side mirrorPrepared.
        activity.surfaceCreated(surfaceOf(activity.getWindow().getDecorView()).getHolder());
        assertTrue(nativeCalls().contains("mirrorPrepared"));

        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xe9};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        // The config buffer is sps followed by pps: 9 + 8 = 17 bytes.
        byte[] config = new byte[sps.length + pps.length];
        System.arraycopy(sps, 0, config, 0, sps.length);
        System.arraycopy(pps, 0, config, sps.length, pps.length);
        // Only the config call carries the sps and pps lengths and the 1280x720 size. The two
        // frames after it pass zeros for those.
        jni.recvMirrorData(config, 0, 1000, 1, sps.length, pps.length, 1280, 720);
        jni.recvMirrorData(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5}, 0, 2000, 0, 0, 0, 0, 0);
        jni.recvMirrorData(new byte[]{0, 0, 0, 1, 0x41, 6, 7, 8}, 0, 3000, 0, 0, 0, 0, 0);
        waitFor("the decoder fed", new Callable<Boolean>() {
            public Boolean call() {
                return decoded.size() == 3;
            }
        });
        // Each buffer reaches the decoder whole and in order: 17, 10 and 8 bytes.
        assertEquals(Arrays.asList(config.length, 10, 8), decoded);
        // a resize without extras keeps the screen's size
        app.sendBroadcast(new Intent("com.obrilor.funcast.MIRROR_RESIZE"));
        // Idling delivers the broadcast. It must not break the running screen.
        ShadowLooper.idleMainLooper();

        activity.onBackPressed();
        // The first back press only arms the exit. The second one finishes and sends mirrorStop.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(nativeCalls().contains("mirrorStop"));
        // Pausing and stopping the activity drives the end report.
        controller.pause().stop();
        waitFor("the mirror statistics", new Callable<Boolean>() {
            public Boolean call() {
                return statistics("screen_type=1&").size() == 2;
            }
        });
        // Two mirror rows, screen_type 1, of which the later one is the end report.
        assertTrue(statistics("screen_type=1&").get(1).contains("report=end&"));
    }

    @Test
    public void musicOpensTheScreenPlaysPcmAndReportsItsEnd() throws Exception {
        AirPlayJni jni = start("Music TV", MediaRender.create(0, app));

        jni.startMusic();
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        MusicActivity activity = controller.get();
        // The screen's root view is the first child of the content frame. Its background must
        // already hold a bitmap before any cover is sent.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) root.getBackground()).getBitmap());

        // a little over a second of PCM: the player logs what it wrote once a second
        short[] pcm = new short[704];
        for (int i = 0; i < 60; i++) {
            // Timestamps rise by 8 per packet, from 1000 to 1472, and the 20 ms sleeps spread the
            // 60 packets over about 1.2 s.
            jni.recvMirrorAudioData(pcm, 1000 + i * 8);
            Thread.sleep(20);
        }
        waitFor("PCM written to the track", new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AirPlay_Audio")) {
                    // The logged length equals the 704 shorts sent per packet.
                    if (item.msg.endsWith("pcm len:704")) {
                        return true;
                    }
                }
                return false;
            }
        });

        jni.stopMusic();
        // stopMusic finishes the screen at once, with no looper idling needed.
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        waitFor("the music statistics", new Callable<Boolean>() {
            public Boolean call() {
                return statistics("screen_type=3&").size() == 2;
            }
        });
        // Same pattern as the mirror test, under screen_type 3.
        assertTrue(statistics("screen_type=3&").get(1).contains("report=end&"));
    }

    @Test
    public void musicScreenShowsTheSentTitleArtistAndCover() throws Exception {
        AirPlayJni jni = start("Cover TV", MediaRender.create(0, app));
        jni.startMusic();
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        File cover = new File(app.getCacheDir(), "cover.png");
        // A 24x16 PNG in the cache dir serves as the cover file.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", cover);

        // The arguments are album, band and song. The assertion below expects the screen to show
        // only Song and Band, in that order.
        jni.recvAudioMetaData("Album", "Band", "Song");
        jni.saveCoverImage(cover.getPath());
        // Applies the updates posted for the metadata and the cover.
        ShadowLooper.idleMainLooper();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<String>();
        Bitmap shown = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) root.getChildAt(i)).getText().toString());
            } else if (root.getChildAt(i) instanceof ImageView) {
                shown = ((BitmapDrawable) ((ImageView) root.getChildAt(i)).getDrawable()).getBitmap();
            }
        }
        assertEquals(Arrays.asList("Song", "Band"), texts);
        // The size matches the PNG, so the bitmap was decoded from the given path.
        assertEquals(24, shown.getWidth());
        assertEquals(16, shown.getHeight());
        jni.stopMusic();
    }

    /**
     * Depth-first search. Returns the first SurfaceView found, or null.
     */
    private static SurfaceView surfaceOf(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = surfaceOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The statistics rows written so far whose data holds the given text, oldest first. */
    private List<String> statistics(String part) {
        List<String> rows = new ArrayList<String>();
        File file = app.getDatabasePath("statistic.db");
        // Nothing has been reported yet, so the result is empty rather than an error.
        if (!file.exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The part is wrapped in % for LIKE. The underscore in "screen_type" also matches any
        // single character. Rows come back ordered by _date.
        Cursor cursor = db.rawQuery("SELECT _data FROM statistics WHERE _data LIKE ? ORDER BY _date", new String[]{"%" + part + "%"});
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** The player screen's side of the render: acts on commands and signals back as a player does. */
    private static class Player extends MediaRenderAdapter {
        /**
         * Synchronized because waitFor conditions read it from the test thread.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        Player(MediaRender render) {
            super(render);
        }

        public void loadMedia(String url, Bundle info) {
            // The FROMAIRPLAY flag in the info bundle adds " airplay" to the entry.
            calls.add("load " + url + (info.getBoolean("FROMAIRPLAY") ? " airplay" : ""));
            // Reports back as a real player would, so the render moves on to play and the start
            // seek.
            onPlay(0, info);
        }

        public void play() {
            calls.add("play");
            onStarted();
        }

        public void pause() {
            calls.add("pause");
            onPaused();
        }

        public void stop() {
            calls.add("stop");
            onStopped(0);
        }

        public void seekTo(int ms) {
            // Records the seek only and signals nothing back.
            calls.add("seek " + ms);
        }

        public int getDuration() {
            // The fixed 100000 ms duration and the 42000 position below are what the video test
            // asserts.
            return 100000;
        }

        public int getPosition() {
            return 42000;
        }
    }

    /** Starts the receiver as CastApi.startAirplay does; returns the live AirPlayJni once the native side runs. */
    private AirPlayJni start(final String name, MediaRender render) throws Exception {
        // As in the first test, building the service is enough to start it.
        new AirPlayService(app, name, render);
        waitFor("native start", new Callable<Boolean>() {
            public Boolean call() {
                return count("airplay started name:" + name) == 1;
            }
        });
        Thread.sleep(100); // the health check is armed after the native start returns
        // The path is AirPlayManager's service field, then its airPlayJni field. Both are private,
        // so they are read by reflection.
        Object aps = ReflectionHelpers.getField(AirPlayManager.getInstance(app), "service");
        return ReflectionHelpers.getField(aps, "airPlayJni");
    }

    /** The names an mDNS browse for regType finds, kept up to date (also used by CastAppTest). */
    public static List<String> browse(final String regType) throws Exception {
        // Synchronized so ending can lock the list while iterating. serviceLost removes one entry
        // of that name.
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        new DNSSDBindable(null).browse(regType, new BrowseListener() {
            public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String type, String domain) {
                names.add(serviceName);
            }

            public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String type, String domain) {
                names.remove(serviceName);
            }

            public void operationFailed(DNSSDService service, int errorCode) {
                fail("browse failed " + errorCode);
            }
        });
        return names;
    }

    /** What reached the native stand-in, in order. */
    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AirPlayJni")) {
            // Keeps only the message after the prefix.
            if (item.msg.startsWith("sendMsg call java method msg:")) {
                calls.add(item.msg.substring("sendMsg call java method msg:".length()));
            }
        }
        return calls;
    }

    private static List<String> ending(List<String> names, String suffix) {
        List<String> result = new ArrayList<String>();
        // Iterating a synchronizedList requires holding its lock, because browse callbacks change
        // the list at the same time.
        synchronized (names) {
            for (String name : names) {
                if (name.endsWith(suffix)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Counts native calls starting with prefix. "airplay started" counts every start, while
     * "airplay started name:Bedroom" counts only starts under that name, and also under any name
     * that begins with it.
     */
    private static int count(String prefix) {
        int n = 0;
        for (String call : nativeCalls()) {
            if (call.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms of real time and idles the main looper each round. After ten real
        // seconds it fails, listing the native calls so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; native calls: " + nativeCalls());
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The field is private and static, so setAccessible is needed and null is passed as the
        // target. A null value resets a singleton.
        field.set(null, value);
    }
}
