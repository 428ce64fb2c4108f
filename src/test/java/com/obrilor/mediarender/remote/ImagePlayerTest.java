/*
 * Tests for the image player, its HTTP downloader and the bitmap decoder, each run against a local
 * server. The JDK HttpServer serves well-formed slow or missing replies, and answerOnce serves raw
 * socket replies that are split, cut short or stalled. The player's reports are collected into two
 * thread-safe lists through a PlayerListener: rates from the info callback, and "prepared" or
 * "error <code>" states. The download runs off the test thread while reports pass through the main
 * looper and its clock, so the waits idle the looper and move the clock along with real time.
 */
package com.obrilor.mediarender.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.google.android.exoplayer2.text.Cue;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.utils.BitmapDecoder;
import com.obrilor.mediarender.utils.http.Downloader;
import com.obrilor.mediarender.utils.http.HttpDownloaderNIOImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePlayerTest {

    /** A picture that arrives over three seconds shows a download rate every second, not just the first. */
    @Test
    public void rateIsReportedEachSecondOfASlowDownload() throws Exception {
        // Sixteen chunks of 64 KiB make 1,048,576 bytes, sent one chunk every 200 ms, so the body
        // takes about 3.2 s.
        final byte[] chunk = new byte[64 * 1024];
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.png", exchange -> {
            exchange.sendResponseHeaders(200, chunk.length * 16L);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = 0; i < 16; i++) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.close();
        });
        server.start();
        final List<Integer> rates = new CopyOnWriteArrayList<Integer>();
        final List<String> states = new CopyOnWriteArrayList<String>();
        try {
            start("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.png", rates, states);
            // Up to 100 rounds of a 50 ms sleep and a 50 ms clock step, about 5 s; keeping the
            // clock in step with real time lets per-second rate timers fire.
            for (int i = 0; i < 100 && !states.contains("prepared"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            }
            assertTrue(states.toString(), states.contains("prepared"));
            assertTrue(rates.toString(), rates.size() >= 2);
            // The first and last rates are skipped because they may cover only part of a second;
            // with five reports the middle three must be positive, and with two reports nothing is
            // checked.
            for (int rate : rates.subList(1, rates.size() - 1)) {
                assertTrue(rates.toString(), rate > 0);
            }
        } finally {
            server.stop(0);
        }
    }

    /** After a failed download no more rates are reported. */
    @Test
    public void rateReportsEndWhenTheDownloadFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing.png", exchange -> {
            try {
                // answered once the player has set its listener: the downloader tells nobody before
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        final List<Integer> rates = new CopyOnWriteArrayList<Integer>();
        final List<String> states = new CopyOnWriteArrayList<String>();
        try {
            start("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png", rates, states);
            waitFor(() -> !states.isEmpty(), 5000);
            assertTrue(states.toString(), states.get(0).startsWith("error"));
            // A rate already pending within about a second is allowed and then cleared; in the two
            // seconds after, none may arrive.
            Thread.sleep(1100);
            rates.clear();
            Thread.sleep(2100);
            assertTrue(rates.toString(), rates.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /** A server that ends its answer before the whole body is sent makes the download fail. */
    @Test
    public void bodyCutShortIsAnError() throws Exception {
        ServerSocket server = answerOnce(s -> {
            // answered once the player has set its listener: the downloader tells nobody before
            Thread.sleep(200);
            // Content-Length promises 1000 bytes but 100 are sent and the output is shut down, so
            // the stream ends early; the long sleep keeps the socket open, so the failure comes
            // from the early end rather than from a closed connection.
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + "x".repeat(100)).getBytes());
            s.shutdownOutput();
            Thread.sleep(6000);
        });
        try {
            assertEquals("[error -5009]", play("http://127.0.0.1:" + server.getLocalPort() + "/cut.png").toString());
        } finally {
            server.close();
        }
    }

    /** A header that comes in two parts is read whole. */
    @Test
    public void headerInTwoPartsIsReadWhole() throws Exception {
        ServerSocket server = answerOnce(s -> {
            // The status line arrives alone and the rest of the header with its 10-byte body
            // follows 300 ms later; reading until the client closes keeps the connection open
            // meanwhile.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
            Thread.sleep(300);
            s.getOutputStream().write("Content-Length: 10\r\n\r\n0123456789".getBytes());
            while (s.getInputStream().read() >= 0) {
            }
        });
        try {
            // Exactly one state, "prepared", is reached.
            assertEquals("[prepared]", play("http://127.0.0.1:" + server.getLocalPort() + "/parts.png").toString());
        } finally {
            server.close();
        }
    }

    /** A name that doesn't resolve is reported as an error. */
    @Test
    public void unresolvableHostIsAnError() throws Exception {
        // Names under the reserved .invalid domain never resolve.
        assertEquals("[error -4097]", play("http://no-such-host.invalid/a.png").toString());
    }

    /** A reset while the server has stopped sending closes the connection. */
    @Test
    public void resetDuringAStalledDownloadClosesTheConnection() throws Exception {
        final CountDownLatch sent = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        ServerSocket server = answerOnce(s -> {
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + "x".repeat(100)).getBytes());
            sent.countDown();
            // The server side blocks reading until the client closes the connection, and only then
            // releases the closed latch.
            while (s.getInputStream().read() >= 0) {
            }
            closed.countDown();
        });
        try {
            ImagePlayer player = start("http://127.0.0.1:" + server.getLocalPort() + "/stall.png", new CopyOnWriteArrayList<Integer>(), new CopyOnWriteArrayList<String>());
            assertTrue(waitFor(() -> sent.getCount() == 0, 5000));
            // A condition that never holds simply waits 300 ms while idling the looper, leaving
            // the download blocked on the 900 missing bytes.
            waitFor(() -> false, 300);
            // Reset must close the socket, which makes the server's read return -1.
            player.reset();
            assertTrue(waitFor(() -> closed.getCount() == 0, 5000));
        } finally {
            server.close();
        }
    }

    /** A picture that can't be stored is an error, not a finished download. */
    @Test
    public void failedWriteIsAnErrorNotCompletion() throws Exception {
        // Holds the server's reply until the listener is set, so no event is lost.
        final CountDownLatch listening = new CountDownLatch(1);
        ServerSocket server = answerOnce(s -> {
            listening.await(5, TimeUnit.SECONDS);
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\n".getBytes());
            Thread.sleep(300);
            s.getOutputStream().write("12345678".getBytes());
            while (s.getInputStream().read() >= 0) {
            }
        });
        final List<String> events = new CopyOnWriteArrayList<String>();
        // Every single-byte write throws, and OutputStream's default bulk writes go through
        // write(int), so any attempt to store data fails.
        Downloader downloader = new HttpDownloaderNIOImpl("http://127.0.0.1:" + server.getLocalPort() + "/full.png",
                new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("no space left");
                    }
                });
        downloader.setListener(new Downloader.Listener() {
            public void onProgress(int downloaded, int total) { events.add(downloaded + "/" + total); }
            public void onError(int errorCode, String reason) { events.add("error " + errorCode); }
            public void onLength(int contentLength) { }
        });
        listening.countDown();
        try {
            waitFor(() -> events.size() == 2, 5000);
            // One progress event of 0 out of 8 comes with the header, then the error code for the
            // failed write, and no completion.
            assertEquals("[0/8, error -1003]", events.toString());
        } finally {
            downloader.close();
            server.close();
        }
    }

    /** Decoding a picture file leaves no file open. */
    @Test
    public void decodingAFileClosesIt() throws Exception {
        File png = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Counts open descriptors through /proc/self/fd, so this test needs Linux.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(40, BitmapDecoder.decodeFile(png.getPath()).getWidth());
        }
        int after = new File("/proc/self/fd").list().length;
        // Twenty decodes that each leaked a file would add 20 descriptors; growth under 10 leaves
        // room for unrelated descriptors.
        assertTrue(before + " -> " + after, after - before < 10);
    }

    /**
     * The server's side of one exchange, run after the request has been read.
     */
    private interface Answer {
        void send(Socket socket) throws Exception;
    }

    /** Serves one connection on 127.0.0.1: reads the request up to its blank line, then answers. */
    private static ServerSocket answerOnce(final Answer answer) throws IOException {
        // Backlog of 1 on loopback with a free port, enough for the single connection served.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The 8 s timeout ends reads that wait for the client to close; the timeout
                // exception is swallowed below.
                socket.setSoTimeout(8000);
                InputStream in = socket.getInputStream();
                String request = "";
                // Reads byte by byte up to the blank line that ends the headers; if the client
                // closes first, nothing is answered.
                while (!request.endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    request += (char) b;
                }
                answer.send(socket);
            } catch (Exception e) {
                // the test sees what reached the player
            }
        });
        // Daemon, so a server thread still blocked in accept or read doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Starts playing url, the rates and states it reports going to the two lists. */
    private static ImagePlayer start(String url, List<Integer> rates, List<String> states) throws IOException {
        ImagePlayer player = new ImagePlayer(RuntimeEnvironment.getApplication());
        // The listener is set before prepare starts the download, so early reports are not lost.
        player.setListener(listener(rates, states));
        player.setImageView(new ImageView(RuntimeEnvironment.getApplication()));
        player.setDataSource(url);
        player.prepare();
        return player;
    }

    /** Plays url and returns the states the player reached once the first one came (at most 5 s). */
    private static List<String> play(String url) throws Exception {
        List<String> states = new CopyOnWriteArrayList<String>();
        start(url, new CopyOnWriteArrayList<Integer>(), states);
        // The live list is returned, so states that arrive after the wait still show when the
        // caller prints it.
        waitFor(() -> !states.isEmpty(), 5000);
        return states;
    }

    private static Player.PlayerListener listener(final List<Integer> rates, final List<String> states) {
        return new Player.PlayerListener() {
            public void onInfo(Player p, int what, int extra) {
                // Only info code 704 is collected, with its extra recorded as the rate.
                if (what == 704) {
                    rates.add(extra);
                }
            }
            public void onVideoSizeChanged(Player p, int width, int height, int rotationDegrees) { }
            public void onCues(List<Cue> cues) { }
            public void onCompletion(Player p) { }
            // Errors are recorded as "error " plus the extra, which is the form the tests compare,
            // for example "error -4097".
            public void onError(Player p, int what, int extra) { states.add("error " + extra); }
            public void onPrepared(Player p) { states.add("prepared"); }
            public void onSeekComplete(Player p) { }
        };
    }

    /** Runs the main looper and moves the clock with real time until the condition holds. */
    private static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is in wall time; each round idles the looper, sleeps 20 ms and advances the
        // clock by 20 ms, so Android timers follow real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        // A last check after the deadline is returned rather than asserted, so each caller decides
        // whether a timeout fails.
        return condition.call();
    }
}
