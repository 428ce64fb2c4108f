package com.obrilor.mediarender.remote;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.google.android.exoplayer2.text.Cue;
import com.obrilor.mediarender.player.api.Player;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImagePlayerTest {

    /** A picture that arrives over three seconds shows a download rate every second, not just the first. */
    @Test
    public void rateIsReportedEachSecondOfASlowDownload() throws Exception {
        final byte[] chunk = new byte[64 * 1024];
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
            ImagePlayer player = new ImagePlayer(RuntimeEnvironment.getApplication());
            player.setListener(listener(rates, states));
            player.setImageView(new ImageView(RuntimeEnvironment.getApplication()));
            player.setDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.png");
            player.prepare();
            for (int i = 0; i < 100 && !states.contains("prepared"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(states.toString(), states.contains("prepared"));
            assertTrue(rates.toString(), rates.size() >= 2);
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
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        final List<Integer> rates = new CopyOnWriteArrayList<Integer>();
        final List<String> states = new CopyOnWriteArrayList<String>();
        try {
            ImagePlayer player = new ImagePlayer(RuntimeEnvironment.getApplication());
            player.setListener(listener(rates, states));
            player.setImageView(new ImageView(RuntimeEnvironment.getApplication()));
            player.setDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
            player.prepare();
            for (int i = 0; i < 100 && states.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(states.toString(), states.get(0).startsWith("error"));
            Thread.sleep(1100);
            rates.clear();
            Thread.sleep(2100);
            assertTrue(rates.toString(), rates.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    private static Player.PlayerListener listener(final List<Integer> rates, final List<String> states) {
        return new Player.PlayerListener() {
            public void onBufferUpdate(Player p, int what, int extra) {
                if (what == 704) {
                    rates.add(extra);
                }
            }
            public void onVideoSizeChanged(Player p, int width, int height, int rotationDegrees) { }
            public void onCues(List<Cue> cues) { }
            public void onCompletion(Player p) { }
            public void onError(Player p, int what, int extra) { states.add("error " + extra); }
            public void onPrepared(Player p) { states.add("prepared"); }
            public void onSeekComplete(Player p) { }
        };
    }
}
