/*
 * Drives the DLNA renderer end to end inside Robolectric. setUp hands a
 * CustomAndroidUpnpServiceImpl binder to UPNPService and builds it over a MediaRender whose
 * adapter is FakePlayer, then waits until the single local device is registered. Each test then
 * reaches that device over real HTTP on the loopback address: it posts SOAP actions through
 * soap(), fetches the description with get(), or subscribes to AVTransport events with
 * subscribe(). The helpers reread the port and the device from the jupnp router and registry on
 * every call, because a rename or a network change replaces them. State changes happen
 * asynchronously, so they are checked by polling with await() rather than by fixed waits.
 */
package com.obrilor.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.render.MediaRenderAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.types.UDAServiceType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The renderer as the program joins it: UPNPService bound to CustomAndroidUpnpServiceImpl, a
 * DlnaMediaRender whose adapter is a fake player, and SOAP/GENA over HTTP to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {

    /**
     * Metadata for SetAVTransportURI: one video item titled Clip by Band, whose res URL equals the
     * CurrentURI the test sends. It goes through escape() so that it travels as the text of
     * CurrentURIMetaData, not as nested XML.
     */
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Clip</dc:title><upnp:artist>Band</upnp:artist>"
            + "<upnp:class>object.item.videoItem</upnp:class>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://127.0.0.1/clip.mp4</res></item></DIDL-Lite>";

    /** A player that answers the render's commands the way the player screens do. */
    static class FakePlayer extends MediaRenderAdapter {
        /**
         * Commands the render forwarded, in arrival order; a test compares its toString() with the
         * expected sequence, and loadMedia adds nothing to it.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Info bundle from the last loadMedia, written on the thread the render calls from and
         * read on the test thread; volatile so that the read sees the write.
         */
        volatile Bundle loaded;
        /**
         * Last seek target in milliseconds, handed back by getPosition so that GetPositionInfo
         * reports where Seek went.
         */
        volatile int position;

        FakePlayer(MediaRender render) {
            super(render);
        }

        /**
         * Keeps the bundle and reports playback at once through onPlay, so a SetAVTransportURI
         * alone moves the transport to PLAYING without any Play action.
         */
        public void loadMedia(String url, Bundle info) {
            loaded = info;
            onPlay(0, info);
        }

        /**
         * Each command logs itself, then reports the new state straight back; that report is what
         * moves GetTransportInfo to PLAYING, PAUSED_PLAYBACK or STOPPED in the tests.
         */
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

        /**
         * Only stores the target; a Seek to 0:01:05 arrives here as 65000.
         */
        public void seekTo(int ms) {
            calls.add("seek " + ms);
            position = ms;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Fixed two-minute duration, 120000 ms.
         */
        public int getDuration() {
            return 120000;
        }
    }

    private UPNPService upnp;
    private CustomAndroidUpnpServiceImpl service;
    /**
     * The jupnp binder, used to read the registry, the router and the namespace paths; it is the
     * same object UPNPService receives when it binds.
     */
    private AndroidUpnpService binder;
    private FakePlayer player;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaRender render = MediaRender.create(0, context);
        player = new FakePlayer(render);
        render.handleEvent(render.createEvent(1, player));
        // The service is created directly so that its binder can be taken before UPNPService asks
        // for it.
        service = Robolectric.buildService(CustomAndroidUpnpServiceImpl.class).create().get();
        IBinder bound = service.onBind(new Intent());
        binder = (AndroidUpnpService) bound;
        // Robolectric hands this binder to the program's own bindService call.
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.setComponentNameAndServiceForBindService(
                new ComponentName(context, CustomAndroidUpnpServiceImpl.class), bound);
        // The name given here is the friendlyName the description test expects.
        upnp = new UPNPService(context, "Living Room TV", true, render);
        // Binding completes through callbacks that Robolectric queues on the main looper, so each
        // poll idles the looper before counting registered devices; a count of exactly one means
        // the renderer is up.
        await(() -> {
            ShadowLooper.idleMainLooper();
            return binder.getRegistry().getLocalDevices().size() == 1;
        });
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void servesTheRendererDescriptionWithItsThreeServices() throws Exception {
        // A plain GET of the device's descriptor path on the router's current port.
        String description = get(descriptionUrl());
        assertTrue(description.contains("<friendlyName>Living Room TV</friendlyName>"));
        assertTrue(description.contains("urn:schemas-upnp-org:device:MediaRenderer:1"));
        assertTrue(description.contains("urn:schemas-upnp-org:service:AVTransport:1"));
        assertTrue(description.contains("urn:schemas-upnp-org:service:ConnectionManager:1"));
        assertTrue(description.contains("urn:schemas-upnp-org:service:RenderingControl:1"));

        // GetProtocolInfo takes no arguments and no InstanceID; soap() adds an InstanceID only for
        // AVTransport.
        String protocols = soap("ConnectionManager", "GetProtocolInfo", "", true);
        assertTrue(protocols, protocols.contains("http-get:*:video/mp4:*"));
        assertTrue(protocols, protocols.contains("http-get:*:audio/mpeg:*"));
    }

    @Test
    public void controlPointPlaysPausesSeeksAndStopsThroughTheRender() throws Exception {
        soap("AVTransport", "SetAVTransportURI",
                "<CurrentURI>http://127.0.0.1/clip.mp4</CurrentURI><CurrentURIMetaData>" + escape(DIDL)
                        + "</CurrentURIMetaData>", true);
        await(() -> transportState().equals("PLAYING"));
        // The bundle's URL comes from CurrentURI, and its TITLE and ARTIST from the metadata's
        // dc:title and upnp:artist.
        assertEquals("http://127.0.0.1/clip.mp4", player.loaded.getString("URL"));
        assertEquals("Clip", player.loaded.getString("TITLE"));
        assertEquals("Band", player.loaded.getString("ARTIST"));
        String media = soap("AVTransport", "GetMediaInfo", "", true);
        // The stored metadata comes back escaped once more, so the response holds &lt;DIDL-Lite
        // instead of a nested element.
        assertTrue(media, media.contains("<CurrentURIMetaData>&lt;DIDL-Lite"));
        assertTrue(soap("AVTransport", "GetCurrentTransportActions", "", true)
                .contains("<Actions>Stop,Pause,Seek</Actions>"));

        soap("AVTransport", "Pause", "", true);
        await(() -> transportState().equals("PAUSED_PLAYBACK"));
        // The REL_TIME target 0:01:05 is 0 h, 1 min, 5 s = 65 s, which reaches FakePlayer.seekTo
        // as 65000 ms.
        soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:01:05</Target>", true);
        await(() -> player.calls.contains("seek 65000"));
        String position = soap("AVTransport", "GetPositionInfo", "", true);
        // GetPositionInfo turns FakePlayer's 65000 ms back into 00:01:05, with a two-digit hour.
        assertTrue(position, position.contains("<RelTime>00:01:05</RelTime>"));
        soap("AVTransport", "Play", "<Speed>1</Speed>", true);
        await(() -> transportState().equals("PLAYING"));
        soap("AVTransport", "Stop", "", true);
        await(() -> transportState().equals("STOPPED"));
        // The list opens with a play that no Play action sent: the test's only Play comes after
        // the seek, and loadMedia records nothing, so this play follows the load itself.
        assertEquals("[play, pause, seek 65000, play, stop]", player.calls.toString());
    }

    @Test
    public void rejectsAnEmptyUriAndUnsupportedSeekUnits() throws Exception {
        String empty = soap("AVTransport", "SetAVTransportURI",
                "<CurrentURI></CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", false);
        // 402 is UPnP's invalid-args fault, the answer here to an empty CurrentURI.
        assertTrue(empty, empty.contains("<errorCode>402</errorCode>"));
        String track = soap("AVTransport", "Seek", "<Unit>TRACK_NR</Unit><Target>2</Target>", false);
        // 710 is AVTransport's unsupported-seek-mode fault, the answer to the TRACK_NR unit.
        assertTrue(track, track.contains("<errorCode>710</errorCode>"));
        // Neither rejected action reached the player.
        assertTrue(player.calls.isEmpty());
    }

    @Test
    public void setsAndReadsTheDevicesMediaVolumeAndMute() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // RenderingControl calls carry their own InstanceID and Channel in the args, because
        // soap() adds an InstanceID only for AVTransport.
        String master = "<InstanceID>0</InstanceID><Channel>Master</Channel>";
        soap("RenderingControl", "SetVolume", master + "<DesiredVolume>37</DesiredVolume>", true);
        // Robolectric's music stream has 15 steps: 37 is step 6, which reads back as 40
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(soap("RenderingControl", "GetVolume", master, true).contains("<CurrentVolume>40</CurrentVolume>"));
        soap("RenderingControl", "SetMute", master + "<DesiredMute>1</DesiredMute>", true);
        // SetMute acts on the music stream, the same stream SetVolume changed.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(soap("RenderingControl", "GetMute", master, true).contains("<CurrentMute>1</CurrentMute>"));
        soap("RenderingControl", "SetMute", master + "<DesiredMute>0</DesiredMute>", true);
        assertTrue(soap("RenderingControl", "GetMute", master, true).contains("<CurrentMute>0</CurrentMute>"));
    }

    @Test
    public void sendsLastChangeEventsToASubscriberWhilePlaying() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        HttpServer subscriber = subscribe(events);
        try {
            // The first event after SUBSCRIBE carries the current state, which subscribe() has
            // already driven to PLAYING. poll gives null after 10 s, and the test then fails.
            String initial = events.poll(10, TimeUnit.SECONDS);
            assertTrue(initial, initial.contains("TransportState val=\"PLAYING\""));

            soap("AVTransport", "Pause", "", true);
            await(() -> transportState().equals("PAUSED_PLAYBACK"));
            // jupnp sends LastChange at most every 200 ms of wall-clock time (counted from the
            // initial event) and drops a change fired sooner; the firer's 500 ms only pass on
            // Robolectric's clock, so let the wall clock pass them too.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            String event = events.poll(10, TimeUnit.SECONDS);
            assertTrue(event, event.contains("TransportState val=\"PAUSED_PLAYBACK\""));
        } finally {
            // Stops the callback server even when an assertion failed, which frees its port.
            subscriber.stop(0);
        }
    }

    @Test
    public void subscriberHearsStoppedOnStop() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        HttpServer subscriber = subscribe(events);
        try {
            assertTrue(events.poll(10, TimeUnit.SECONDS).contains("TransportState val=\"PLAYING\""));
            // past jupnp's 200 ms between LastChange events (see above); the firer's clock stands still
            Thread.sleep(300);
            // No looper idling here: the event for Stop is expected without moving Robolectric's
            // clock.
            soap("AVTransport", "Stop", "", true);
            String event = events.poll(10, TimeUnit.SECONDS);
            // The null check turns a missing event into an assertion failure instead of a
            // NullPointerException.
            assertTrue(event, event != null && event.contains("TransportState val=\"STOPPED\""));
        } finally {
            subscriber.stop(0);
        }
    }

    @Test
    public void renamesRefreshesTheRouterAndDisconnects() throws Exception {
        // The UDN is saved before the rename so the test can show that renaming keeps the device's
        // identity.
        String udn = device().getIdentity().getUdn().toString();
        upnp.setDeviceName("Bedroom TV");
        // The rename replaces the registry's device, so device() can return null between the
        // removal and the re-adding; the null check keeps the poll going.
        await(() -> {
            LocalDevice device = device();
            return device != null && device.getDetails().getFriendlyName().equals("Bedroom TV");
        });
        assertTrue(get(descriptionUrl()).contains("<friendlyName>Bedroom TV</friendlyName>"));
        assertEquals(udn, device().getIdentity().getUdn().toString());

        // Restarting the router rebinds its HTTP server, on another free port.
        String before = base();
        upnp.onNetworkChanged();
        // Waits for a non-empty server list whose first port differs from the old one; an empty
        // list means the router is still restarting.
        await(() -> {
            List<NetworkAddress> servers = binder.get().getRouter().getActiveStreamServers(null);
            return !servers.isEmpty() && !before.endsWith(":" + servers.get(0).getPort());
        });
        // The renamed description is served again, now from the new port.
        assertTrue(get(descriptionUrl()).contains("Bedroom TV"));

        upnp.disconnect();
        // The devices go before the unbind, on the program's thread: wait for both.
        await(() -> binder.getRegistry().getLocalDevices().isEmpty()
                && shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(upnp));
    }

    // --- helpers ---

    /** Casts a song and subscribes to AVTransport's events, which the returned server adds to events. */
    private HttpServer subscribe(BlockingQueue<String> events) throws Exception {
        // Port 0 lets the system pick a free port; the CALLBACK header later names the port it
        // got.
        HttpServer subscriber = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each event request's body is queued for the test, then answered with 200; the -1 length
        // means the response has no body.
        subscriber.createContext("/", exchange -> {
            events.add(read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        subscriber.start();
        // Casting first, with empty metadata, puts the transport in PLAYING before the
        // subscription, so the initial event already shows that state.
        soap("AVTransport", "SetAVTransportURI", "<CurrentURI>http://127.0.0.1/song.mp3</CurrentURI>"
                + "<CurrentURIMetaData></CurrentURIMetaData>", true);
        await(() -> transportState().equals("PLAYING"));
        // A GENA SUBSCRIBE to the AVTransport event path, with the callback URL in angle brackets
        // and NT set to upnp:event; the reply body is discarded and only its status is checked.
        HttpResponse<Void> subscribed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base()
                + binder.get().getConfiguration().getNamespace().getEventSubscriptionPath(avTransport())))
                .method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody())
                .header("CALLBACK", "<http://127.0.0.1:" + subscriber.getAddress().getPort() + "/>")
                .header("NT", "upnp:event").build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(200, subscribed.statusCode());
        return subscriber;
    }

    /** The registry's device, or null; one look, as a rename removes and adds it again meanwhile. */
    private LocalDevice device() {
        Collection<LocalDevice> devices = binder.getRegistry().getLocalDevices();
        return devices.isEmpty() ? null : devices.iterator().next();
    }

    private org.jupnp.model.meta.LocalService<?> avTransport() {
        // Looks the device up again on each call, so the result follows a rename.
        return device().findService(new UDAServiceType("AVTransport"));
    }

    private String base() throws Exception {
        // Rereads the first active stream server's port on each call, because a router restart
        // binds a new one; throws if none is active.
        return "http://127.0.0.1:" + binder.get().getRouter().getActiveStreamServers(null).get(0).getPort();
    }

    private String descriptionUrl() throws Exception {
        // Descriptor path of the current device, joined to the current port.
        return base() + binder.get().getConfiguration().getNamespace().getDescriptorPath(device());
    }

    private String transportState() throws Exception {
        String info = soap("AVTransport", "GetTransportInfo", "", true);
        // 23 is the length of <CurrentTransportState>, so the substring starts just after that tag
        // and ends at its closing tag; with PLAYING between the tags it returns PLAYING.
        return info.substring(info.indexOf("<CurrentTransportState>") + 23, info.indexOf("</CurrentTransportState>"));
    }

    /** Posts one SOAP action to the named service; with ok set, anything but HTTP 200 fails. */
    private String soap(String serviceName, String action, String args, boolean ok) throws Exception {
        // The type is built with version 1 for every service name, e.g.
        // urn:schemas-upnp-org:service:AVTransport:1.
        String type = "urn:schemas-upnp-org:service:" + serviceName + ":1";
        // AVTransport actions always get InstanceID 0 first; RenderingControl callers pass theirs
        // in args, and ConnectionManager needs none.
        String instance = serviceName.equals("AVTransport") ? "<InstanceID>0</InstanceID>" : "";
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
                + "\">" + instance + args + "</u:" + action + "></s:Body></s:Envelope>";
        // Control URL = the router's current port + the namespace's control path for the named
        // service.
        URL url = new URL(base() + binder.get().getConfiguration().getNamespace()
                .getControlPath(device().findService(new UDAServiceType(serviceName))));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // SOAPACTION is the quoted service type and action joined by #, e.g.
        // "urn:schemas-upnp-org:service:AVTransport:1#Pause".
        connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // A fault's body arrives on the error stream; that body holds the errorCode of a rejected
        // action.
        String response = read(code == 200 ? connection.getInputStream() : connection.getErrorStream());
        if (ok) {
            // The response goes into the failure message, so a fault's body shows why the call
            // failed.
            assertEquals(action + ": " + response, 200, code);
        } else {
            assertNotEquals(200, code);
        }
        return response;
    }

    private static String get(String url) throws IOException {
        return read(new URL(url).openStream());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream (-1); a read that returns 0 also ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String escape(String xml) {
        // The & is replaced first, so the & of the entities added afterwards is not escaped again;
        // <a> becomes &lt;a&gt;.
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s of wall-clock time. The loop idles no looper, so a
        // condition that depends on one must idle it itself.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
