package com.mstar.android.mcast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the chipset SDK's Miracast sink (a device). listenForRemoteDisplay starts a session
 * with the source at host:port; the device's events (miracast_connect, miracast_play,
 * miracast_stop) are fed by the host or a test through {@link #feed(String)}, as the device would
 * raise them, and waitForEvent hands them out one at a time. miracast_stop ends the session;
 * dispose() ends a running session, after which the device reports miracast_stop.
 */
public class MCastNative {

    private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private static String source;

    public MCastNative() {
    }

    /** Returns 0 when the sink listens for the source at host:port, -1 without a host. */
    public int listenForRemoteDisplay(String host, int port) {
        if (host == null || port <= 0) {
            return -1;
        }
        synchronized (MCastNative.class) {
            source = host + ":" + port;
        }
        return 0;
    }

    public void dispose() {
        synchronized (MCastNative.class) {
            if (source != null) {
                feed("miracast_stop");
            }
        }
    }

    /** Blocks until the device has an event. */
    public static String waitForEvent() {
        try {
            return events.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** The device side: raises an event for waitForEvent. */
    public static synchronized void feed(String event) {
        if ("miracast_stop".equals(event)) {
            source = null;
        }
        events.add(event);
    }

    /** The source of the running session, host:port, or null. */
    public static synchronized String getSource() {
        return source;
    }
}
