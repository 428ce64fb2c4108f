/*
 * Runs the app as Robolectric starts it and checks the parts CastApp wires together. These are the
 * CastApi control, the init service and its periodic job, and the restart after a crash. They also
 * include the route from the remote render to statistics rows and listener events, the device name
 * published by DLNA and under _airplay._tcp, refreshes on a network change, and the home and
 * settings screens. setUp clears the process-wide singletons so that they hold each test's own
 * application. Tests that need casting call startCast() first, which fills the upnp, dlna and
 * initService fields that dlnaName(), dlnaPort() and tearDown() read.
 */
package com.obrilor.castapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.cast.airplay.AirPlayTest;
import com.obrilor.cast.dlna.CustomAndroidUpnpServiceImpl;
import com.obrilor.cast.report.statistics.StatsReporter;
import com.obrilor.castapp.service.CastInitService;
import com.obrilor.castapp.service.JobSchedulerService;
import com.obrilor.castapp.ui.activity.AboutActivity;
import com.obrilor.castapp.ui.activity.DeviceNameActivity;
import com.obrilor.castapp.ui.activity.EntryActivity;
import com.obrilor.castapp.ui.activity.FeedbackActivity;
import com.obrilor.castapp.ui.activity.HelpActivity;
import com.obrilor.castapp.ui.activity.ProtectionActivity;
import com.obrilor.castapp.ui.activity.SettingsActivity;
import com.obrilor.castapp.ui.activity.SplashActivity;
import com.obrilor.castapp.ui.view.ItemLRSwitcher;
import com.obrilor.castapp.util.PlayerSettings;
import com.obrilor.castsdk.CastApi;
import com.obrilor.castsdk.api.CastControl;
import com.obrilor.castsdk.api.CastEventListener;
import com.obrilor.mediarender.remote.DefaultRemoteRender;
import com.obrilor.mediarender.remote.MediaRenderServiceInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.meta.LocalDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.upgrade.UpgradeServer;
import tv.fun.appupgrade.AppUpgrader;
import tv.fun.appupgrade.core.UpgradeManager;
import tv.fun.appupgrade.core.UpgradePrefs;
import tv.fun.appupgrade.ui.UpgradeActivity;
import tv.fun.instructions.InstructionsActivity;

/**
 * The app as it starts under the build's manifest: CastApp, its start-up chain, the init service
 * with the DLNA and AirPlay stand-ins, and the home and settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CastAppTest {
    private CastApp app;
    private CustomAndroidUpnpServiceImpl upnp;
    private AndroidUpnpService dlna;
    private ServiceController<CastInitService> initService;

    @Before
    public void setUp() throws Exception {
        app = (CastApp) RuntimeEnvironment.getApplication();
        // process-wide singletons keep the first test's application
        setStatic(AirPlayManager.class, "instance", null);
        setStatic(StatsReporter.class, "instance", null);
        for (Class<?> c : new Class<?>[] {AppUpgrader.class, UpgradeManager.class, UpgradePrefs.class}) {
            setStatic(c, "instance", null);
        }
        // Invoked after the clearing above, so whatever checkUpgrade creates is tied to this
        // test's application; the method is private, hence the reflective call.
        ReflectionHelpers.callInstanceMethod(app, "checkUpgrade");
    }

    @After
    public void tearDown() {
        // Only tests that called startCast() have services to stop; DLNA and AirPlay are stopped
        // through CastControl before the init service is destroyed.
        if (initService != null) {
            app.getCastControl().stopDlna();
            app.getCastControl().stopAirplay();
            initService.destroy();
        }
        if (upnp != null) {
            upnp.onDestroy();
        }
    }

    @Test
    public void startUpBuildsTheCastChainStartsTheServiceSchedulesTheJobAndRestartsAfterACrash() throws Exception {
        assertTrue(app.getCastControl() instanceof CastApi);
        // Application start-up has already asked for the init service to be started.
        assertEquals(CastInitService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Job id 0 is looked up directly; that job must target JobSchedulerService and repeat.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(new ComponentName(app, JobSchedulerService.class), job.getService());
        assertTrue(job.isPeriodic());

        // the renderer's media info and reset reach the reporter through RenderAdapter, the bridge
        // and the DLNA render
        Bundle meta = new Bundle();
        meta.putString("URL", "http://127.0.0.1/clip.mp4");
        meta.putBoolean("FROMAIRPLAY", false);
        // A video's media info opens a session and onReset closes it, which should leave one begin
        // row and one end row under cast_screen.
        DefaultRemoteRender.getInstance(app).notifyMediaInfo(MediaRenderServiceInterface.MediaType.VIDEOTYPE, meta);
        DefaultRemoteRender.getInstance(app).onReset();
        waitFor("begin and end rows", () -> statistics("cast_screen").size() == 2);
        assertTrue(statistics("cast_screen").get(0).contains("report=begin&"));
        assertTrue(statistics("cast_screen").get(1).contains("report=end&"));

        // Calls the installed default handler directly, as an uncaught crash would, without
        // throwing on the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        // The handler must leave an alarm whose PendingIntent starts CastInitService as a service,
        // and must kill its own process, which ShadowProcess only records.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CastInitService.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void renderEventsReachTheCastListenerUnderTheirOwnNames() throws Exception {
        // Synchronized because the listener may be called off the test thread; waitFor polls the
        // list's size.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        app.getCastControl().setListener(new CastEventListener() {
            public void onRenderAttached(CastControl c) { events.add("attached"); }
            public void onRenderUpdated(CastControl c, int type, int data) { events.add("updated"); }
            public void onRenderDetached(CastControl c) { events.add("detached"); }
            public void onRenderStarted(CastControl c) { events.add("started"); }
            public void onRenderPaused(CastControl c) { events.add("paused"); }
            public void onRenderStopped(CastControl c) { events.add("stopped"); }
            public void onRenderResumed(CastControl c) { events.add("resumed"); }
        });
        Bundle meta = new Bundle();
        meta.putString("URL", "http://127.0.0.1/clip.mp4");
        DefaultRemoteRender render = DefaultRemoteRender.getInstance(app);
        render.notifyMediaInfo(MediaRenderServiceInterface.MediaType.VIDEOTYPE, meta);
        render.onStarted();
        render.onPaused();
        render.onStopped(0);
        render.onReset();
        // The media info maps to attached and onReset to detached; the three playback calls keep
        // their own names in between.
        waitFor("five events", () -> events.size() == 5);
        assertEquals(Arrays.asList("attached", "started", "paused", "stopped", "detached"), events);
    }

    @Test
    public void initServiceStartsDlnaAndAirplayAndARenameFromSettingsReachesBoth() throws Exception {
        // Browsing starts before the cast; the test checks the returned list for the device name
        // as the list fills.
        final List<String> airplay = AirPlayTest.browse("_airplay._tcp");
        startCast();
        final String name = AppHelper.getDeviceName();
        // Both protocols must publish the name AppHelper holds.
        waitFor("DLNA and AirPlay under " + name, () -> name.equals(dlnaName()) && airplay.contains(name));
        // The init service runs in the foreground with notification id 1000.
        assertEquals(1000, shadowOf(initService.get()).getLastForegroundNotificationId());
        // Starting the cast writes one castscreen_click row.
        assertEquals(1, statistics("castscreen_click").size());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.setting_device_name).performClick();
        // The device-name row opens DeviceNameActivity for a result, passing the current name as
        // the name extra.
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DeviceNameActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(name, edit.getStringExtra("name"));
        // Returning RESULT_OK with a new name stores it, updates the row's text and renames the
        // DLNA device.
        shadowOf(settings).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("name", "Bedroom"));
        assertEquals("Bedroom", AppHelper.getDeviceName());
        assertEquals("Bedroom", text(settings, R.id.tv_device_name_info));
        waitFor("DLNA renamed", () -> "Bedroom".equals(dlnaName()));
        // AirPlay restarts under the new name after a delay
        waitFor("AirPlay renamed", () -> {
            // Each poll moves the main looper 100 ms forward, so the delayed restart comes due
            // during the 15 s wait.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return airplay.contains("Bedroom");
        });
    }

    @Test
    public void aNetworkChangeRefreshesDlnaOnlyForANewNetwork() throws Exception {
        startCast();
        waitFor("DLNA", () -> dlnaName() != null && !dlnaPort().isEmpty());
        String port = dlnaPort();
        // Going from Wi-Fi to Ethernet counts as a new network, so the router restarts and its
        // port changes; an empty port means the restart is still under way.
        setNetwork(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        waitFor("a refresh for ethernet", () -> !dlnaPort().isEmpty() && !port.equals(dlnaPort()));

        String refreshed = dlnaPort();
        // The same network again. After a second of wall-clock time and an idle main looper the
        // port must be unchanged, which shows no refresh happened.
        setNetwork(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(refreshed, dlnaPort());

        // Returning to Wi-Fi is a new network again and triggers another refresh.
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        waitFor("a refresh for Wi-Fi again", () -> !dlnaPort().isEmpty() && !refreshed.equals(dlnaPort()));
    }

    @Test
    public void homeShowsNetworkAndNameAndItsTilesOpenGuidesAndSettings() throws Exception {
        // No active network when the home screen is built, so it starts in the disconnected state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EntryActivity home = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Building the home screen starts SplashActivity first.
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.network_disconnect), text(home, R.id.network_text));
        ImageView icon = home.findViewById(R.id.network_icon);
        assertEquals(R.drawable.icon_network_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(AppHelper.getDeviceName(), text(home, R.id.device_name_text));

        // setNetwork broadcasts the change and idles the main looper, so the home screen shows the
        // new text and icon by the time it returns.
        setNetwork(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        assertEquals(app.getString(R.string.network_ethernet), text(home, R.id.network_text));
        assertEquals(R.drawable.icon_network_ethernet, shadowOf(icon.getDrawable()).getCreatedFromResId());

        int[] tiles = {R.id.layout_picture, R.id.layout_video, R.id.layout_mirror};
        // Each tile opens InstructionsActivity with its position as Index: picture 0, video 1,
        // mirror 2.
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent guide = shadowOf(home).getNextStartedActivity();
            assertEquals(InstructionsActivity.class.getName(), guide.getComponent().getClassName());
            assertEquals(i, guide.getIntExtra("Index", -1));
        }
        home.findViewById(R.id.layout_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of main-looper time are enough for the splash to finish itself.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void settingsRowsSwitchThePlayerCheckForUpgradesAndOpenTheirScreens() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        // The UpgradeServer is built over a 1000-byte, zero-filled APK file in a fresh temporary
        // directory.
        File dir = Files.createTempDirectory("upgrade").toFile();
        File apk = new File(dir, "castapp-100-1.0.0.apk");
        Files.write(apk.toPath(), new byte[1000]);
        UpgradeServer server = new UpgradeServer(apk);
        // Retries every 200 ms while the address is taken, and rethrows after 101 tries.
        for (int i = 0; ; i++) {
            try {
                server.start("127.0.0.3", 443);
                break;
            } catch (BindException e) {
                // another run on this machine holds the stand-in's address for a moment
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            View player = settings.findViewById(R.id.setting_switch_player);
            ItemLRSwitcher switcher = settings.findViewById(R.id.tv_switch_player_option);
            // AUTO is the starting mode. The right key moves to EXOPLAYER at index 1, and two left
            // keys from there end at MEDIAPLAYER, index 2.
            assertEquals(PlayerSettings.PLAYER_MODE_AUTO, PlayerSettings.getPlayerMode(app));
            player.requestFocus();
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertEquals(PlayerSettings.PLAYER_MODE_EXOPLAYER, PlayerSettings.getPlayerMode(app));
            assertEquals(1, switcher.getCurTextIndex());
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            assertEquals(PlayerSettings.PLAYER_MODE_MEDIAPLAYER, PlayerSettings.getPlayerMode(app));
            assertEquals(2, switcher.getCurTextIndex());

            settings.findViewById(R.id.setting_upgrade).performClick();
            // The manual check answers by opening UpgradeActivity; each poll takes the next
            // started activity until that one appears.
            waitFor("the manual check's answer on the upgrade screen", () -> {
                Intent next = shadowOf(settings).getNextStartedActivity();
                return next != null && UpgradeActivity.class.getName().equals(next.getComponent().getClassName());
            });

            int[] rows = {R.id.setting_about, R.id.setting_feedback, R.id.setting_help, R.id.setting_protection};
            List<Class<? extends Activity>> screens = Arrays.asList(AboutActivity.class, FeedbackActivity.class,
                    HelpActivity.class, ProtectionActivity.class);
            // Each row must open its own screen, which is then built from the started intent to
            // check that it sets up.
            for (int i = 0; i < rows.length; i++) {
                // a right-key release on a row clicks it, as OK does
                settings.findViewById(rows[i]).requestFocus();
                settings.findViewById(rows[i]).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                Intent next;
                // Skips any other started activities until the row's screen turns up or the queue
                // is empty.
                while ((next = shadowOf(settings).getNextStartedActivity()) != null
                        && !screens.get(i).getName().equals(next.getComponent().getClassName())) {
                }
                assertTrue(screens.get(i).getName(), next != null);
                Robolectric.buildActivity(screens.get(i), next).setup();
            }
        } finally {
            // The APK is deleted before its directory, because the directory can be removed only
            // once it is empty.
            server.stop();
            apk.delete();
            dir.delete();
        }
    }

    // --- helpers ---

    /** Binds the DLNA stand-in service as the program's bindService gets it, then starts casting. */
    private void startCast() {
        // The network is set to Wi-Fi before anything starts.
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        upnp = Robolectric.buildService(CustomAndroidUpnpServiceImpl.class).create().get();
        IBinder bound = upnp.onBind(new Intent());
        dlna = (AndroidUpnpService) bound;
        // Registered before the init service is created, so the binder is in place when the app
        // binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CustomAndroidUpnpServiceImpl.class), bound);
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        initService = Robolectric.buildService(CastInitService.class).create().startCommand(0, 1);
    }

    private String dlnaName() {
        // Returns the first local device's friendly name, or null while no device is registered.
        for (LocalDevice device : dlna.getRegistry().getLocalDevices()) {
            return device.getDetails().getFriendlyName();
        }
        return null;
    }

    /** The DLNA HTTP server's port ("" while the router restarts): a refresh rebinds it. */
    private String dlnaPort() throws Exception {
        List<NetworkAddress> servers = dlna.get().getRouter().getActiveStreamServers(null);
        return servers.isEmpty() ? "" : "" + servers.get(0).getPort();
    }

    private void setNetwork(int type, String typeName) {
        // A connected NetworkInfo of the given type. newInstance takes no type name, so mTypeName
        // is set by reflection for code that reads getTypeName().
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast goes to the app's connectivity receivers, and idling the main looper runs
        // them before the method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private List<String> statistics(String func) {
        List<String> rows = new ArrayList<String>();
        File db = app.getDatabasePath("statistic.db");
        // Returns an empty list until the reporter has created the database file.
        if (!db.exists()) {
            return rows;
        }
        SQLiteDatabase statistics = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Only the _data column of the rows for the given func, in _date order.
            Cursor c = statistics.rawQuery("SELECT _data FROM statistics WHERE func = ? ORDER BY _date", new String[] {func});
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
            c.close();
        } catch (SQLiteException e) {
            // the reporter is still creating the table
        }
        statistics.close();
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the main looper each round so that posted work
        // keeps running; on timeout it fails with the name of the awaited condition.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Sets a static field by reflection, even a private one.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
