/*
 * Exercises the broadcast-driven render path and the MediaRenderActivity screens under
 * Robolectric. A MediaRender client sends a DIDL-Lite description; the test then catches and
 * builds the service and activity that the resulting intents request, and checks listener events,
 * platform player states and view visibility. Other tests drive MediaRenderServiceInterface
 * directly or send dlna.url broadcasts. Setup clears the static instances of two singletons and
 * serves a short video body and a red PNG from a loopback HTTP server. waitFor steps the main
 * looper, real time and the fake clock together because render work runs on other threads.
 */
package com.obrilor.mediarender.remotemediarender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.mediarender.R;
import com.obrilor.mediarender.remote.DefaultRemoteRender;
import com.obrilor.mediarender.remote.RemoteVideoActivity;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface.State;
import com.obrilor.mediarender.remotemediarender.ui.MediaRenderActivity;
import com.obrilor.mediarender.remotemediarender.ui.TestActivity;
import com.obrilor.mediarender.remotemediarender.ui.video.VideoPlayerUI;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The render side of the other version. Broadcasts: MediaRenderIndirect (through
 * MediaInfoExchanger) starts the service and sends the commands, RemoteRenderProxy drives
 * DefaultRemoteRender and answers by broadcast. MediaRenderActivity shows what its render service
 * plays. TestActivity casts the URL of a dlna.url broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaRenderTest {
    /**
     * A copy-on-write list, because listener callbacks may be added from render threads while
     * waitFor conditions read the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Application app;
    private HttpServer server;
    private String url;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Both singletons keep a static field named instance; setting it to null makes each test
        // start from fresh instances.
        for (Class<?> singleton : new Class<?>[]{DefaultRemoteRender.class, MediaRenderServiceInterface.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Clearing recorded service starts makes waitForService return the start this test causes.
        shadowOf(app).clearStartedServices();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The served body is only eight bytes. The duration the player reports comes from the
        // ShadowMediaPlayer entry registered below for the same URL.
        serve("/clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Builds an 8 by 4 image filled with opaque red, so any pixel of the picture read back is
        // red.
        BufferedImage red = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                red.setRGB(x, y, 0xFFFF0000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        serve("/red.png", png.toByteArray());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        url = base + "/clip.mp4";
        // A 60000 ms duration with no preparation delay; getDuration and the 00:01:00 display
        // later read this value.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void broadcastsStartTheServiceAndDriveTheRender() throws Exception {
        MediaRender render = MediaRender.create(1, app);
        render.addListener(new MediaRender.Listener() {
            public void onStarted() { events.add("started"); }
            public void onStopped(String stopResult) { events.add("stopped " + stopResult); }
            public void onReset() { events.add("reset"); }
            public void onPaused() { events.add("paused"); }
            public void onPlay(int er, Bundle meta) { events.add("onplay " + er + " " + meta.getString("TITLE")); }
            public void onComplete() { events.add("complete"); }
            public void onError(int what1, int what2) { events.add("error " + what1 + " " + what2); }
            public boolean isAirplay() { return false; }
        });

        // The metadata is one DIDL-Lite item with the title Clip, a video item class and this URL
        // as its resource with the mp4 protocol info. onPlay later shows the title.
        render.setDataSource(url, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">" + url + "</res></item></DIDL-Lite>", false);
        // The first effect is a request to start RemoteRenderService, which Robolectric records
        // but does not run. Creating the service here lets the cast go on to request the video
        // screen.
        Intent start = waitForService();
        assertEquals(RemoteRenderService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(RemoteRenderService.class, start).create();

        Intent screen = waitForActivity();
        ActivityController<RemoteVideoActivity> video = Robolectric.buildActivity(RemoteVideoActivity.class, screen).setup();
        waitFor(() -> events.contains("started"));
        assertEquals("[onplay 0 Clip, started]", events.toString());
        // getduration is answered by its own duration broadcast
        final int[] durations = new int[1];
        // The counter lets the wait require both the right duration value and at least one
        // duration broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { durations[0]++; }
        }, new IntentFilter("android.intent.action.castapp.remoterender.duration"));
        waitFor(() -> render.getDuration() == 60000 && durations[0] > 0);

        render.pause();
        waitFor(() -> events.contains("paused"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState(video.get()));
        render.play();
        // play adds the fourth event, after onplay, started and paused.
        waitFor(() -> events.size() == 4);
        assertEquals("started", events.get(3));
        render.seekTo(30000);
        waitFor(() -> render.getPosition() >= 30000);

        // A remote stop must finish the screen and end with reset and "stopped 3".
        render.stop();
        waitFor(() -> video.get().isFinishing());
        waitFor(() -> events.contains("reset"));
        assertTrue(events.toString(), events.contains("stopped 3"));

        // the exchange stays inside the app: its broadcasts name the app, its receivers are not exported
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().startsWith("android.intent.action.castapp.remoterender.")) {
                // The action is passed as the failure message so a failing broadcast is named.
                assertEquals(sent.getAction(), app.getPackageName(), sent.getPackage());
            }
        }
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("android.intent.action.castapp.remoterender.seturl")
                    || w.getIntentFilter().hasAction("android.intent.action.castapp.remoterender.started")) {
                // Masking with RECEIVER_NOT_EXPORTED checks only that flag, whatever other
                // registration flags are set.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Test
    public void testActivityPlaysTheUrlOfADlnaUrlBroadcast() throws Exception {
        // TestActivity is set up before the broadcast is sent so it is there to receive it.
        Robolectric.buildActivity(TestActivity.class).setup();
        app.sendBroadcast(new Intent("dlna.url").putExtra("url", url));
        Intent screen = waitForActivity();
        // The started screen gets the broadcast URL as its url extra.
        assertEquals(url, screen.getStringExtra("url"));
        ActivityController<RemoteVideoActivity> video = Robolectric.buildActivity(RemoteVideoActivity.class, screen).setup();
        waitFor(() -> playerState(video.get()) == ShadowMediaPlayer.State.STARTED);

        // Later dlna.url broadcasts carry a param command instead of a url.
        app.sendBroadcast(new Intent("dlna.url").putExtra("param", "pause"));
        waitFor(() -> playerState(video.get()) == ShadowMediaPlayer.State.PAUSED);
        app.sendBroadcast(new Intent("dlna.url").putExtra("param", "play"));
        waitFor(() -> playerState(video.get()) == ShadowMediaPlayer.State.STARTED);
        app.sendBroadcast(new Intent("dlna.url").putExtra("param", "stop"));
        waitFor(() -> video.get().isFinishing());
    }

    @Test
    public void mediaRenderActivityShowsTheVideoUiOfWhatItsRenderPlays() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("TITLE", "Clip");
        meta.putString("PROTOCOLINFO", "http-get:*:video/mp4:*");
        // Media type 0 opens the video controls; the picture test uses 2.
        MediaRenderActivity activity = showMediaRenderActivity(0, meta);
        waitFor(() -> activity.findViewById(R.id.videocontrol).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.picturecontrol).getVisibility());
        waitForRenderListener();

        MediaRenderServiceInterface render = MediaRenderServiceInterface.getInstance();
        // setUrl then play(false) on the shared service instance starts playback, which the screen
        // shows through its registered UI.
        render.setUrl(url, meta, false);
        render.play(false);
        waitFor(() -> render.getState() == State.Playing
                && activity.findViewById(R.id.progress_control).getVisibility() == View.VISIBLE);
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        // The 60000 ms duration is shown as 00:01:00.
        assertEquals("00:01:00", ((TextView) activity.findViewById(R.id.duration)).getText().toString());

        // ENTER on the screen pauses the service and brings back the play button.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> render.getState() == State.Paused
                && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void videoPanelStaysItsFullFiveSeconds() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("PROTOCOLINFO", "http-get:*:video/mp4:*");
        MediaRenderActivity activity = showMediaRenderActivity(0, meta);
        waitForRenderListener();
        MediaRenderServiceInterface render = MediaRenderServiceInterface.getInstance();
        render.setUrl(url, meta, false);
        render.play(false);
        View panel = activity.findViewById(R.id.progress_control);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The panel is still shown after 4 s and hidden after 1.5 s more, 5.5 s in all, so it
        // hides between 4 s and 5.5 s after it appears.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void videoUiAttachesNoSurfaceDestroyedBeforeItsPrepare() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("PROTOCOLINFO", "http-get:*:video/mp4:*");
        MediaRenderActivity activity = showMediaRenderActivity(0, meta);
        waitForRenderListener();
        VideoPlayerUI ui = activity.findViewById(R.id.videocontrol);
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.videodisp)).getHolder();
        // Destroy and release before any surface exists, then a size change and another destroy,
        // all before requestPrepare. Once playback starts, the player manager must hold no
        // display, so a surface that was already destroyed is not attached.
        ui.surfaceDestroyed(holder);
        ui.requestRelease();
        ui.surfaceChanged(holder, 0, 1920, 1080);
        ui.surfaceDestroyed(holder);
        ui.requestPrepare(activity, meta);

        MediaRenderServiceInterface render = MediaRenderServiceInterface.getInstance();
        render.setUrl(url, meta, false);
        render.play(false);
        waitFor(() -> render.getState() == State.Playing);
        // display is read from the service's playerManager field by reflection.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(render, "playerManager"), "display"));
    }

    @Test
    public void mediaRenderActivityWithoutAMediaTypeTakesKeysAndCloses() throws Exception {
        // Without a MediaType extra, the screen must still accept a key and go through its whole
        // lifecycle. Its static instance must be null after destroy; the test waits for that.
        ActivityController<MediaRenderActivity> screen = Robolectric.buildActivity(MediaRenderActivity.class,
                new Intent(app, MediaRenderActivity.class)).setup();
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        screen.pause().stop().destroy();
        waitFor(() -> MediaRenderActivity.getInstance() == null);
    }

    @Test
    public void mediaRenderActivityShowsThePictureItsRenderDownloads() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("PROTOCOLINFO", "http-get:*:image/png:*");
        MediaRenderActivity activity = showMediaRenderActivity(2, meta);
        waitFor(() -> activity.findViewById(R.id.picturecontrol).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.videocontrol).getVisibility());
        waitForRenderListener();

        MediaRenderServiceInterface render = MediaRenderServiceInterface.getInstance();
        render.setUrl(base + "/red.png", meta, false);
        render.play(false);
        ImageView picture = activity.findViewById(R.id.background);
        // Both the playing state and a decoded bitmap from the local server are awaited, since
        // they are set separately.
        waitFor(() -> render.getState() == State.Playing && picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(0xFFFF0000, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1));
    }

    /** The screen's UI registers with the render service on its own thread once attached. */
    private void waitForRenderListener() throws Exception {
        // listeners is read by reflection as a list, and any entry counts as a registered UI.
        waitFor(() -> !((java.util.List<?>) ReflectionHelpers.getField(MediaRenderService.getInstance(), "listeners")).isEmpty());
    }

    /** The screen in front, as the task list reports it. */
    private MediaRenderActivity showMediaRenderActivity(int mediaType, Bundle meta) {
        // The bundle travels as the META extra, and the media type as MediaType.
        Intent intent = new Intent(app, MediaRenderActivity.class).putExtra("MediaType", mediaType).putExtra("META", meta);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        // setTasks makes ActivityManager report this component as the top activity of the only
        // running task.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        return Robolectric.buildActivity(MediaRenderActivity.class, intent).setup().get();
    }

    private void serve(String path, final byte[] body) {
        // Each context answers every request with 200 and the fixed body; the exact length gives a
        // fixed Content-Length.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    private Intent waitForService() throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedService removes the intent it returns, so the lambda keeps it in the array
        // instead of calling twice.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    private Intent waitForActivity() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    private static ShadowMediaPlayer.State playerState(Activity screen) throws Exception {
        Object proxy = ReflectionHelpers.getField(screen, "playerProxy");
        Object player = ReflectionHelpers.getField(proxy, "player");
        // A PlayerProxy holds its wrapper under delegate, and any other class under core.
        Object wrapper = ReflectionHelpers.getField(player, player.getClass().getSimpleName().equals("PlayerProxy") ? "delegate" : "core");
        // The platform MediaPlayer is one field away for a MediaPlayerWrapper and two fields away
        // for any other wrapper.
        Object mediaPlayer = wrapper.getClass().getSimpleName().equals("MediaPlayerWrapper") ? ReflectionHelpers.getField(wrapper, "player") : ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper, "player"), "player");
        return shadowOf((android.media.MediaPlayer) mediaPlayer).getState();
    }


    /** Runs the main looper and lets the render threads work until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 300 rounds, about 6 s of real sleep and 3 s of fake time.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        throw new AssertionError("timed out");
    }
}
