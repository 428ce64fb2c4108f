/*
 * Replaces parts of WifiP2pManager under Robolectric so that peer discovery, stopping it and
 * renaming the device succeed and record what was asked. initialize keeps a Handler on the
 * channel's looper. Each of the three calls updates static state and posts onSuccess through that
 * handler rather than calling it inline. Tests read the state through the static getters, and
 * reset() clears it between tests. initialize must run before any of these calls that passes a
 * listener, because answer() posts through channelHandler.
 */
package stubs.miracast;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stands in for the Android host's Wi-Fi P2P service where Robolectric's shadow has no answer:
 * discoverPeers, stopPeerDiscovery and setDeviceName succeed, keep the device's discovery state and
 * name, and answer the listener on the channel's looper as the framework does.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {

    /**
     * Static, so it is shared by every manager instance and holds only the looper of the most
     * recent initialize.
     */
    private static Handler channelHandler;
    /**
     * Volatile so a test thread reading the getters sees writes made on another thread.
     */
    private static volatile int discoveries;
    private static volatile boolean discovering;
    private static volatile String deviceName;

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper,
            WifiP2pManager.ChannelListener listener) {
        channelHandler = new Handler(looper);
        return super.initialize(context, looper, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Counts every call, including repeats while discovery is already on.
        discoveries++;
        discovering = true;
        // The listener hears success only when the channel's looper runs the posted task, never
        // during this call.
        answer(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Stopping does not touch the discovery count, so getDiscoveries() keeps growing across
        // stop and start cycles.
        discovering = false;
        answer(listener);
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel channel, String name,
            WifiP2pManager.ActionListener listener) {
        deviceName = name;
        answer(listener);
    }

    private static void answer(final WifiP2pManager.ActionListener listener) {
        // With a null listener the state still changes and nothing is posted.
        if (listener != null) {
            channelHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /** How many discoveries were started. */
    public static int getDiscoveries() {
        return discoveries;
    }

    public static boolean isDiscovering() {
        return discovering;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    @Resetter
    public static void reset() {
        // The parent shadow's static state is cleared too, so the two shadows start each test
        // together.
        ShadowWifiP2pManager.reset();
        channelHandler = null;
        discoveries = 0;
        discovering = false;
        deviceName = null;
    }
}
