/*
 * Drives the remote render path end to end under Robolectric. Each test casts a URL with metadata
 * through a RenderAdapter, catches the activity start the adapter requests, builds that activity
 * itself, and then checks the callbacks recorded in the events list, the player state and the
 * views. A local HTTP server on a free loopback port serves generated PNG images, while
 * ShadowMediaPlayer is given a duration or a failure for each media URL before it is cast.
 * Playback work runs partly on other threads, so waitFor alternates main-looper runs, real sleeps
 * and fake clock steps until a condition holds. Several checks read private fields by reflection,
 * so they depend on those field names.
 */
package com.obrilor.mediarender.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.obrilor.mediarender.R;
import com.obrilor.mediarender.player.api.CacheMode;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.exoplayer.ExoPlayerWrapper;
import com.obrilor.mediarender.player.exoplayer.MediaPlayerWrapper;
import com.obrilor.mediarender.ui.PlayerView;
import com.obrilor.mediarender.utils.LyricFetcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.media.LyricsServer;

/**
 * Casts through the render API (RenderAdapter -> DefaultRemoteRender) and drives the screen it
 * starts, with media served from this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {
    /**
     * Callback texts in arrival order, such as "started", "stopped 4" or "error 1 -9010". Tests
     * assert on the whole list, on its tail or on last().
     */
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private HttpServer server;
    /**
     * Scheme, host and chosen port of the local server, so each URL is built as base plus a path.
     */
    private String base;
    private RenderAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The render singleton is cleared before each test so a cast from an earlier test cannot
        // leak into this one. This relies on the static field being named instance.
        Field instance = DefaultRemoteRender.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only these two image paths get handlers. The media URLs in the tests are registered with
        // ShadowMediaPlayer through DataSource instead.
        serve("/red.png", png(0xFFFF0000));
        serve("/blue.png", png(0xFF0000FF));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each callback only records a text form of its event. onPlay records just the media type,
        // so a video cast yields "info 0".
        adapter = new RenderAdapter(app, new RenderAdapter.RenderCallback() {
            public void onStarted() { events.add("started"); }
            public void onStopped(int reason) { events.add("stopped " + reason); }
            public void onError(int extra, int errcode) { events.add("error " + extra + " " + errcode); }
            public void onPlay(int mediaType, Bundle meta) { events.add("info " + mediaType); }
            public void onPaused() { events.add("paused"); }
            public void onReset() { events.add("reset"); }
            public void onComplete() { events.add("complete"); }
            public void onPowerDown() { events.add("powerDown"); }
        });
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port for the next test.
        server.stop(0);
    }

    @Test
    public void videoPlaysAndAnswersPhoneCommandsAndRemoteKeys() throws Exception {
        String url = base + "/clip.mp4";
        // MediaInfo gives the shadow player a 60000 ms duration and a 0 ms preparation delay,
        // which getDuration reports below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<RemoteVideoActivity> screen = cast(url, "http-get:*:video/mp4:*", "Clip");
        RemoteVideoActivity activity = screen.get();
        waitFor(() -> events.contains("started"));
        // onPlay arrives before onStarted, so the list reads info first, then started.
        assertEquals("[info 0, started]", events.toString());
        assertEquals(60000, adapter.getDuration());
        // The platform MediaPlayer is the first player used for video; player() digs it out of the
        // screen's proxy.
        assertEquals(MediaPlayer.class, player(activity).getClass());

        adapter.pause();
        idle();
        assertEquals("paused", last());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer(activity).getState());
        adapter.play();
        idle();
        assertEquals("started", last());
        // The seek completes asynchronously, so the test waits until the reported position reaches
        // the 30000 ms target.
        adapter.seekTo(30000);
        waitFor(() -> adapter.getPosition() >= 30000);

        // ENTER on the remote toggles playback: the first press pauses and the second resumes,
        // both reported through the same callbacks as the phone's commands.
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("paused", last());
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("started", last());
        key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remote_video_menu).getVisibility());
        // Picking a clarity option in the menu also closes the menu.
        activity.findViewById(R.id.remote_clarity_full).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.remote_video_menu).getVisibility());
        key(activity, KeyEvent.KEYCODE_MENU);
        // BACK while the menu is open only closes the menu and does not count toward the exit
        // sequence below.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.remote_video_menu).getVisibility());

        // Leaving takes two BACK presses. The first only shows a toast; the second finishes the
        // screen and reports stopped with reason 4, followed by reset.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(app.getString(R.string.remote_back_toast_msg), ShadowToast.getTextOfLatestToast());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals("[stopped 4, reset]", events.subList(events.size() - 2, events.size()).toString());
    }

    @Test
    public void landscapeVideoNarrowerThanTheWindowKeepsItsAspect() throws Exception {
        // The window is 640 by 360 and the video 640 by 480. Scaling the video to the full height
        // of 360 gives a width of 640 * 360 / 480 = 480, which is narrower than the window, so the
        // surface is 480 by 360 rather than stretched.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        String url = base + "/clip43.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The create listener runs for each shadow player made afterwards, so the screen's player
        // already has this video size when it reports it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
        RemoteVideoActivity activity = this.<RemoteVideoActivity>cast(url, "http-get:*:video/mp4:*", "Clip").get();
        waitFor(() -> events.contains("started"));
        PlayerView playerView = ReflectionHelpers.getField(activity, "playerView");
        View surface = playerView.getView(Player.DisplayType.SURFACE_VIEW);
        assertEquals(480, surface.getLayoutParams().width);
        assertEquals(360, surface.getLayoutParams().height);
    }

    @Test
    public void badVideoUrlShowsErrorAndCloses() throws Exception {
        String url = base + "/missing.mp4";
        // addException makes setting this URL as the data source throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
        // like the platform player, prepareAsync without a data source throws
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<RemoteVideoActivity> screen = cast(url, "http-get:*:video/mp4:*", "Missing");
        idle();
        assertEquals(app.getString(R.string.error_url_unsupport), ShadowToast.getTextOfLatestToast());
        // The failure is reported through onError as "error 1 -9010", along with the
        // unsupported-URL toast.
        assertTrue(events.contains("error 1 -9010"));
        // The screen closes only after a delay, so 2000 ms of main-looper time pass before
        // finishing and "stopped 2" are checked.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(screen.get().isFinishing());
        assertTrue(events.contains("stopped 2"));
    }

    @Test
    public void platformPlayerErrorSwitchesToExoPlayer() throws Exception {
        String url = base + "/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RemoteVideoActivity activity = this.<RemoteVideoActivity>cast(url, "http-get:*:video/mp4:*", "Clip").get();
        waitFor(() -> events.contains("started"));
        // An error from the platform player makes the screen report it, stop with reason 6 and
        // reset. The screen then keeps running with an ExoPlayerWrapper as the proxy's delegate
        // instead of finishing.
        shadowPlayer(activity).invokeErrorListener(1, -1004);
        idle();
        assertTrue(events.toString(), events.containsAll(Arrays.asList("error 1 -1004", "stopped 6", "reset")));
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "playerProxy"), "player");
        assertEquals(ExoPlayerWrapper.class, ReflectionHelpers.getField(player, "delegate").getClass());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void musicPlaysWithMetaArtAndLyrics() throws Exception {
        // The lyric file is named after the title sent in the cast, "Blue Song". LyricsServer
        // serves the directory from a loopback address on port 80.
        File dir = Files.createTempDirectory("lrc").toFile();
        // The file holds two timed lines, starting at 0.5 s and at 2 s.
        Files.write(new File(dir, "Blue Song.lrc").toPath(), "[00:00.50]first line\n[00:02.00]second line\n".getBytes("UTF-8"));
        LyricsServer lyrics = new LyricsServer("127.0.0.5", 80, dir);
        try {
            String url = base + "/song.mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));
            Bundle meta = new Bundle();
            meta.putString("ARTIST", "The Band");
            meta.putString("ALBUM", "Colours");
            meta.putString("ALBUMARTURI", base + "/blue.png");
            ActivityController<RemoteMusicActivity> screen = cast(url, "http-get:*:audio/mpeg:*", "Blue Song", meta);
            final RemoteMusicActivity activity = screen.get();
            // Playback start, lyric display and album-art loading complete separately, so all
            // three are awaited together. The art is the blue image from the local server.
            waitFor(() -> events.contains("started")
                    && activity.findViewById(R.id.lyricView).getVisibility() == View.VISIBLE
                    && ((ImageView) activity.findViewById(R.id.music_dis_img)).getDrawable() instanceof BitmapDrawable);
            assertEquals("Blue Song", text(activity, R.id.music_title_txt));
            assertEquals("Colours", text(activity, R.id.music_album_txt));
            assertEquals("The Band", text(activity, R.id.music_artist_txt));
            assertEquals(120000, adapter.getDuration());
            // past the last line's start, the last line is the current one
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            View lyricView = activity.findViewById(R.id.lyricView);
            // Index 1 is the second line. Its 2 s start has passed after the 3 s advance.
            waitFor(() -> (int) ReflectionHelpers.getField(lyricView, "lyricIndex") == 1);

            adapter.pause();
            idle();
            assertEquals("paused", last());
            adapter.play();
            idle();
            assertEquals("started", last());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(activity).getState());

            // Two BACK presses close the music screen too, which here reports stopped with reason
            // 0.
            key(activity, KeyEvent.KEYCODE_BACK);
            key(activity, KeyEvent.KEYCODE_BACK);
            assertTrue(activity.isFinishing());
            assertTrue(events.contains("stopped 0"));
        } finally {
            lyrics.stop();
        }
    }

    @Test
    public void lyricsWithTranslationsUnderTheSameTimesParseInTimeOrder() {
        // three verses of four lines, the two-line chorus after each tagged with its three times,
        // every line followed by its translation under the same times
        List<String> lrc = new ArrayList<String>();
        for (int verse = 0; verse < 3; verse++) {
            for (int line = 0; line < 4; line++) {
                String tag = lrcTime(verse * 18 + line * 3);
                lrc.add(tag + "verse " + verse + " line " + line);
                lrc.add(tag + "verse " + verse + " line " + line + " translated");
            }
            // The chorus is written only once, after verse 0, with three time tags per line. The
            // verse == 0 term in the loop condition skips the loop for later verses.
            for (int line = 0; verse == 0 && line < 2; line++) {
                String tags = lrcTime(12 + line * 3) + lrcTime(30 + line * 3) + lrcTime(48 + line * 3);
                lrc.add(tags + "chorus line " + line);
                lrc.add(tags + "chorus line " + line + " translated");
            }
        }
        // The document comes from the loop above.
        List<String> lines = new LyricFetcher().parseLyrics(lrc.toArray(new String[0]));
        // Verses give 12 lines and the chorus gives 2 lines at 3 times each, and every line is
        // doubled by its translation: (12 + 6) * 2 = 36 entries.
        assertEquals(36, lines.size());
        assertEquals(Arrays.asList("verse 2 line 3", "verse 2 line 3 translated", "chorus line 0", "chorus line 0 translated",
                "chorus line 1", "chorus line 1 translated"), lines.subList(30, 36));
    }

    private static String lrcTime(int seconds) {
        // Formats whole seconds as [mm:ss.00]; for example, 48 gives [00:48.00].
        return String.format("[%02d:%02d.00]", seconds / 60, seconds % 60);
    }

    @Test
    public void sameUrlSentAgainBeforeItsScreenRegistersStartsOneScreen() {
        Bundle meta = new Bundle();
        meta.putString("PROTOCOLINFO", "http-get:*:image/png:*");
        adapter.setUrl(base + "/red.png", meta);
        // The second identical setUrl arrives before any screen is built. Only one activity start
        // may be requested, so the second getNextStartedActivity finds nothing.
        adapter.setUrl(base + "/red.png", meta);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pictureIsShownReplacedAndClosedByRemoteStop() throws Exception {
        ActivityController<RemoteImageActivity> screen = cast(base + "/red.png", "http-get:*:image/png:*", "Red");
        final RemoteImageActivity activity = screen.get();
        final ImageView image = activity.findViewById(R.id.image_player_img);
        waitFor(() -> events.contains("started") && image.getDrawable() != null);
        // Pixel (1, 1) lies inside the 8 by 4 image, and every pixel of that image has the served
        // color.
        assertEquals(0xFFFF0000, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.img_buffering_info).getVisibility());

        // The list is cleared so the next wait sees only the started caused by the replacement.
        events.clear();
        Bundle meta = new Bundle();
        meta.putString("PROTOCOLINFO", "http-get:*:image/png:*");
        // A new image URL while the screen is open replaces the picture in the same activity
        // rather than finishing it.
        adapter.setUrl(base + "/blue.png", meta);
        waitFor(() -> events.contains("started") && image.getDrawable() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) == 0xFF0000FF);
        assertTrue(!activity.isFinishing());

        adapter.stop();
        // The stop takes effect on the main looper, so 200 ms of looper time are run before
        // finishing, "stopped 3" and reset are checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertEquals("[stopped 3, reset]", events.subList(events.size() - 2, events.size()).toString());
    }

    @Test
    public void platformPlayerTimedTextReachesTheListenerAsCues() {
        // The wrapper is built directly, without a screen. Its platform player's timed-text
        // listener is read from MediaPlayer's private field mOnTimedTextListener.
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        final List<List<Cue>> cues = new ArrayList<List<Cue>>();
        wrapper.setListener(cueListener(cues));
        MediaPlayer player = ReflectionHelpers.getField(wrapper, "player");
        MediaPlayer.OnTimedTextListener timedText = ReflectionHelpers.getField(player, "mOnTimedTextListener");
        assertNotNull(timedText);
        // a timed-text event without text clears the subtitle
        timedText.onTimedText(player, null);
        assertEquals(1, cues.size());
        assertTrue(cues.get(0).isEmpty());
    }

    @Test
    public void exoPlayerSubtitlesReachTheListenerAsCues() throws Exception {
        // ExoPlayer's internal componentListener is the TextOutput that receives subtitle cues, so
        // calling onCues on it delivers a cue as a decoded subtitle would.
        ExoPlayerWrapper wrapper = new ExoPlayerWrapper(app, CacheMode.DEFAULT_STRATEGY, false);
        final List<List<Cue>> cues = new ArrayList<List<Cue>>();
        wrapper.setListener(cueListener(cues));
        Object player = ReflectionHelpers.getField(wrapper, "player");
        TextOutput output = ReflectionHelpers.getField(player, "componentListener");
        output.onCues(Arrays.asList(new Cue("line")));
        assertEquals(1, cues.size());
        assertEquals("line", cues.get(0).get(0).text.toString());
        // Releasing the wrapper frees the ExoPlayer built for this test.
        wrapper.release();
    }

    @Test
    public void exoPlayerBufferingPollRunsOnceAndEndsAtRelease() throws Exception {
        ExoPlayerWrapper wrapper = new ExoPlayerWrapper(app, CacheMode.DEFAULT_STRATEGY, false);
        wrapper.setListener(cueListener(new ArrayList<List<Cue>>()));
        // The inner PlayerEventListener cannot be reached from the test, so it is constructed by
        // reflection with the wrapper as its enclosing instance.
        Constructor<?> constructor = Class.forName(ExoPlayerWrapper.class.getName() + "$PlayerEventListener")
                .getDeclaredConstructor(ExoPlayerWrapper.class);
        constructor.setAccessible(true);
        com.google.android.exoplayer2.Player.EventListener events =
                (com.google.android.exoplayer2.Player.EventListener) constructor.newInstance(wrapper);
        // buffering, a pause and a resume while still buffering
        events.onPlayerStateChanged(true, com.google.android.exoplayer2.Player.STATE_BUFFERING);
        // A second BUFFERING report while one is already in progress must not start another poll.
        events.onPlayerStateChanged(true, com.google.android.exoplayer2.Player.STATE_BUFFERING);
        // a started thread shows its frames once it runs
        Thread.sleep(300);
        // Exactly one live thread may be running code nested in PlayerEventListener.
        assertEquals(1, bufferingPolls());
        wrapper.release();
        Thread.sleep(300);
        // After release, the polling thread must have ended within the 300 ms sleep.
        assertEquals(0, bufferingPolls());
    }

    /**
     * Counts live threads with at least one stack frame in a class nested in PlayerEventListener,
     * whose names begin with its name and $. The break counts each thread at most once.
     */
    private static int bufferingPolls() {
        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(ExoPlayerWrapper.class.getName() + "$PlayerEventListener$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * The listener ignores everything but cues and appends each list as it is received.
     */
    private static Player.PlayerListener cueListener(final List<List<Cue>> cues) {
        return new Player.PlayerListener() {
            public void onInfo(Player player, int what, int extra) { }
            public void onVideoSizeChanged(Player player, int width, int height, int rotationDegrees) { }
            public void onCues(List<Cue> list) { cues.add(list); }
            public void onCompletion(Player player) { }
            public void onError(Player player, int what, int extra) { }
            public void onPrepared(Player player) { }
            public void onSeekComplete(Player player) { }
        };
    }

    /**
     * Casts with an empty metadata bundle.
     */
    private <T extends Activity> ActivityController<T> cast(String url, String protocol, String title) {
        return cast(url, protocol, title, new Bundle());
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> cast(String url, String protocol, String title, Bundle meta) {
        meta.putString("PROTOCOLINFO", protocol);
        meta.putString("TITLE", title);
        adapter.setUrl(url, meta);
        // setUrl only requests the start. Robolectric records the intent instead of launching it,
        // and the activity is built here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume. The looper is then run so posted startup work
            // happens before the caller's checks.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void serve(String path, final byte[] body) {
        // Each context answers every request with 200 and the fixed body, whatever the method or
        // query.
        server.createContext(path, exchange -> {
            // Passing the exact length sends a fixed Content-Length instead of a chunked response.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    /**
     * Builds an 8 by 4 PNG filled with one ARGB color, so any pixel read back equals that color.
     */
    private static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void key(Activity activity, int code) {
        // A full press is down then up; the looper run in idle makes its effects visible at once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private static void idle() {
        // Runs only the main-looper tasks already due; delayed ones need a clock advance.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper and lets the worker threads work until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 400 rounds, about 8 s of real sleep. Each round also advances the fake
        // clock by 10 ms, so delayed main-thread tasks and clock-based progress move forward.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        throw new AssertionError("timed out");
    }

    private String last() {
        // Throws an index error when nothing has been recorded.
        return events.get(events.size() - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The platform player inside the screen's proxy. */
    private static Object player(Object screen) throws Exception {
        Object proxy = ReflectionHelpers.getField(screen, "playerProxy");
        Object player = ReflectionHelpers.getField(proxy, "player");
        // The proxy's player is either the MediaPlayerWrapper itself or a wrapper around it. That
        // wrapper is found under delegate for a PlayerProxy and under core for any other class.
        Object wrapper = player instanceof MediaPlayerWrapper ? player : ReflectionHelpers.getField(player, player.getClass().getSimpleName().equals("PlayerProxy") ? "delegate" : "core");
        return ReflectionHelpers.getField(wrapper, "player");
    }

    private static ShadowMediaPlayer shadowPlayer(Object screen) throws Exception {
        // Shadow.extract returns Robolectric's shadow of that MediaPlayer, used to read its state
        // and to inject errors.
        return Shadow.extract(player(screen));
    }

}
