/*
 * Robolectric tests for the screen-mirroring sink: its singleton handler, the chipset broadcasts
 * it listens to, the P2P shadow it drives and the screen it opens for a session. Each test starts
 * from a supported brand with the statistics singleton cleared. It drives the handler with
 * broadcasts and with events fed to the native stub, then polls with await, because results appear
 * later on other threads or on the main looper. Progress is read from the handler's status field:
 * the tests expect 2 once the P2P link is up, 3 once the source address is known, and 4 after a
 * session ends. After each test the handler is destroyed, and the test waits until its chipset
 * receiver is gone so the next test starts clean.
 */
package com.obrilor.castapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.mstar.android.mcast.MCastNative;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.castapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.miracast.ShadowP2pManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowP2pManager.class, MiracastTest.DevicePackageManager.class})
public class MiracastTest {

    /** The device's channel, which the device family's firmware gives the app. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class DevicePackageManager extends ShadowApplicationPackageManager {
        /**
         * Adds the channel value to each package's metadata bundle when that bundle exists;
         * packages without a bundle are returned unchanged.
         */
        @Implementation
        @Override
        protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            ApplicationInfo info = super.getApplicationInfo(packageName, flags);
            if (info.metaData != null) {
                info.metaData.putInt("UMENG_CHANNEL", 3172);
            }
            return info;
        }
    }

    // Read in the @Before only after the brand is set.
    private Application app;

    @Before
    public void presentSupportedDevice() {
        // the brand before the app starts (lazy start), the channel by DevicePackageManager
        ShadowP2pManager.reset();
        ShadowBuild.setBrand("mstar");
        app = RuntimeEnvironment.getApplication();
        // Drops the cached statistics singleton, so its next use builds a new one bound to this
        // test's application instead of an earlier test's.
        ReflectionHelpers.setStaticField(StatsReporter.class, "instance", null);
    }

    @After
    public void leave() throws Exception {
        // The handler is a process-wide singleton that outlives the test; destroying it and
        // waiting for its chipset receiver to unregister keeps later tests from meeting a sink
        // that is still running.
        MiracastHandler.getInstance().destroy();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !listensToChipset();
            }
        }, 0);
    }

    // With lazy loading, the application is created at the first getApplication call in the
    // @Before, after the brand is set, so app startup sees a supported device; the other tests
    // start the handler themselves.
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void screensStartTheSinkAndLeavingReleasesIt() throws Exception {
        // the app starts on the supported device; a screen in front starts the sink
        Settings.System.putString(app.getContentResolver(), "device_name", "Living room");
        // A bare Activity brought to resumed is enough to start the sink.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        await(new Callable<Boolean>() {
            public Boolean call() {
                // Discovery must run and the P2P name must match the system's device_name setting
                // written above.
                return ShadowP2pManager.isDiscovering() && "Living room".equals(ShadowP2pManager.getDeviceName());
            }
        }, 0);
        // The sink switches the global wifi_display_on setting on.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "wifi_display_on"));
        assertTrue(listensToChipset());
        // only the app and the system reach the sink's receiver
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("android.intent.action.DISPOSE")) {
                // Each receiver for DISPOSE must carry the not-exported flag; masking it out keeps
                // other flags from failing the check.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }

        // Pausing and stopping the only screen puts the app in the background, after which the
        // chipset receiver must be removed.
        screen.pause().stop();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !listensToChipset();
            }
        }, 0);
    }

    @Test
    public void unsupportedDeviceStartsNothing() throws Exception {
        // Overrides the supported brand set in the @Before.
        ShadowBuild.setBrand("generic");
        MiracastHandler handler = MiracastHandler.getInstance();
        handler.init(app);
        handler.setWifiDisplayEnabled(app, true);
        // A real sleep gives any background work of the handler time to run, and idling the looper
        // delivers what it posted, so the negative checks below don't pass just because nothing
        // had time to happen.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertFalse(listensToChipset());
        assertEquals(0, ShadowP2pManager.getDiscoveries());
        // Null means the setting was never written, not even as 0.
        assertNull(Settings.Global.getString(app.getContentResolver(), "wifi_display_on"));
    }

    @Test
    public void sessionsEndOnTheStopEventAndOnBack() throws Exception {
        final MiracastHandler handler = startSink();

        // the device ends the first session; the entry tiles ignore clicks until then
        final ActivityController<MiracastActivity> first = connectAndPlay(handler);
        // The entry screen's mirror tile, used below to check whether clicks start anything.
        View mirrorTile = Robolectric.buildActivity(EntryActivity.class).setup().get().findViewById(R.id.layout_mirror);
        shadowOf(app).clearNextStartedActivities();
        mirrorTile.performClick();
        // While a session is running, the tile starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Events fed to the native stub reach the handler as if they came from the chipset.
        MCastNative.feed("miracast_stop");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Once the first screen is finishing, it no longer consumes the centre key.
                return first.get().isFinishing() && !first.get().dispatchKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        }, 0);
        assertEquals(4, handler.status);
        // Each ended session stores one statistics row.
        assertEquals(1, statisticsRows());
        first.pause().stop().destroy();
        // After the session screen is destroyed, the tile opens the instructions screen again.
        mirrorTile.performClick();
        assertEquals("tv.fun.instructions.InstructionsActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the next session is accepted and BACK on the screen ends it
        final ActivityController<MiracastActivity> second = connectAndPlay(handler);
        // BACK ends the session on key up alone, with no key down sent.
        second.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return handler.status == 4;
            }
        }, 0);
        // The second ended session adds the second row.
        assertEquals(2, statisticsRows());
    }

    @Test
    public void recoversDiscoveryWifiAndDisplayMode() throws Exception {
        final MiracastHandler handler = startSink();
        // started by the sink, by init and after the Wi-Fi check
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowP2pManager.getDiscoveries() >= 3;
            }
        }, 500);
        // Baseline count; the keep-alive restart has to push it higher.
        final int discoveries = ShadowP2pManager.getDiscoveries();

        // discovery stopped by the system is restarted by the keep-alive
        app.sendBroadcast(new Intent("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE").putExtra("discoveryState", 1));
        // Each round advances the clock by 1 s, so a delayed restart of discovery can fire.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowP2pManager.getDiscoveries() > discoveries;
            }
        }, 1000);

        // a frequency conflict turns Wi-Fi off and on again
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A frequency conflict must first turn Wi-Fi off; the second wait moves the clock in 500
        // ms steps until Wi-Fi is back on.
        app.sendBroadcast(new Intent("com.mstar.android.mcast.FREQUENCY_CONFLICT"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !wifi.isWifiEnabled();
            }
        }, 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return wifi.isWifiEnabled();
            }
        }, 500);

        // leaving display mode stops discovery, entering restarts it
        app.sendBroadcast(new Intent("android.intent.action.LEAVEDISPLAYMODE"));
        // Discovery must stop after the leave broadcast and restart after the enter broadcast,
        // with no clock movement needed.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowP2pManager.isDiscovering();
            }
        }, 0);
        app.sendBroadcast(new Intent("android.intent.action.ENTERDISPLAYMODE"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowP2pManager.isDiscovering();
            }
        }, 0);

        // DISPOSE ends a displaying session
        connect(handler);
        // Playing a connected session makes the handler broadcast DISPLAYING; copying the sent
        // intents to an array before scanning avoids walking the live list while broadcasts are
        // added.
        MCastNative.feed("miracast_play");
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                    if ("android.intent.action.DISPLAYING".equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        }, 0);
        // DISPOSE must end the displaying session and bring status to 4.
        app.sendBroadcast(new Intent("android.intent.action.DISPOSE"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return handler.status == 4;
            }
        }, 0);
    }

    // Starts the handler directly instead of through app startup, and returns it once discovery is
    // running.
    private MiracastHandler startSink() throws Exception {
        MiracastHandler handler = MiracastHandler.getInstance();
        handler.init(app);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowP2pManager.isDiscovering();
            }
        }, 0);
        return handler;
    }

    /** A P2P connection and the chipset's connect broadcast; returns the screen it opens. */
    private Intent connect(final MiracastHandler handler) throws Exception {
        // A connected P2P NetworkInfo in the connection-change broadcast is what makes the handler
        // open the session screen and reach status 2.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent("android.net.wifi.p2p.CONNECTION_STATE_CHANGE").putExtra("networkInfo", info));
        final ShadowApplication shadowApp = shadowOf(app);
        // The one-element array lets the callable hand back the started intent;
        // getNextStartedActivity removes it from the queue, so the intent is kept here.
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowApp.getNextStartedActivity();
                return started[0] != null;
            }
        }, 0);
        assertEquals(MiracastActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(2, handler.status);

        app.sendBroadcast(new Intent("com.mstar.android.mcast.P2P_CONNECT_CHANGED")
                .putExtra("host", "127.0.0.1").putExtra("port", 7236));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return handler.status == 3;
            }
        }, 0);
        assertEquals("127.0.0.1:7236", MCastNative.getSource());
        // Returned so the caller can build the session screen from exactly the intent the handler
        // started.
        return started[0];
    }

    // Builds the session screen from that intent, checks that the connect description shows while
    // waiting, then feeds the play event.
    private ActivityController<MiracastActivity> connectAndPlay(MiracastHandler handler) throws Exception {
        final ActivityController<MiracastActivity> screen =
                Robolectric.buildActivity(MiracastActivity.class, connect(handler)).setup();
        final View desc = screen.get().findViewById(R.id.show_connect_desc);
        assertEquals(View.VISIBLE, desc.getVisibility());

        MCastNative.feed("miracast_play");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Playing hides the description, after which the screen consumes the centre key;
                // the status stays 3 while playing.
                return desc.getVisibility() == View.GONE && screen.get().dispatchKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            }
        }, 0);
        assertEquals(3, handler.status);
        return screen;
    }

    // The sink is treated as active while a receiver for the chipset's connect broadcast is
    // registered; this looks for that action among all of the app's receivers.
    private boolean listensToChipset() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.mstar.android.mcast.P2P_CONNECT_CHANGED")) {
                return true;
            }
        }
        return false;
    }

    // Opens statistic.db read-only and counts the rows of its statistics table, closing the
    // database even if the query throws.
    private long statisticsRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("statistic.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "statistics");
        } finally {
            db.close();
        }
    }

    /** Runs the main looper (and the clock by tickMs) until the condition holds, for up to 10 s. */
    private static void await(Callable<Boolean> condition, long tickMs) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, about 10 s plus looper work; with tickMs of
        // 0 the clock stands still, so only work already due runs.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (tickMs > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(tickMs));
            }
            Thread.sleep(10);
        }
        // A final check after the last round fails the test with "timed out".
        assertTrue("timed out", condition.call());
    }
}
