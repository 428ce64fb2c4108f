package tv.fun.appupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrilor.castapp.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.upgrade.UpgradeServer;
import tv.fun.appupgrade.base.BaseUpgradeInfo;
import tv.fun.appupgrade.core.RequestCallback;
import tv.fun.appupgrade.core.UpgradeManager;
import tv.fun.appupgrade.core.UpgradePrefs;
import tv.fun.appupgrade.ui.UpgradeActivity;

/** Drives AppUpgrader as CastApp and the settings screen do, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgraderTest {

    private Application app;
    private UpgradeServer server;
    private File apk;
    private byte[] apkBytes;
    /**
     * Every built screen is recorded here so tearDown can take it down; tests that destroy a
     * screen themselves remove it first.
     */
    private final List<ActivityController<UpgradeActivity>> screens = new ArrayList<>();
    /**
     * 0 means the check has not finished; the callback stores the state it reports.
     */
    private int finishedState;

    @Before
    public void setUp() throws Exception {
        // the upgrader's singletons and FileProvider's roots outlive one test's application
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing FileProvider's static root cache makes content URIs resolve against the current
        // application's cache dir.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nulling each static instance makes getInstance() build a new object bound to this test's
        // application.
        for (Class<?> c : new Class<?>[] {AppUpgrader.class, UpgradeManager.class, UpgradePrefs.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        AppUpgrader.getInstance().init(new AppUpgrader.Builder(app)
                .setAppName(app.getString(R.string.app_name))
                .setAppType(20)
                .setChannel("1000")
                .setUrl("https://upgrade.example/ottauth-service/app/outgoing/update/index").build());
    }

    private void serve(String name) throws Exception {
        File dir = Files.createTempDirectory("upgrade").toFile();
        apk = new File(dir, name);
        apkBytes = new byte[50000];
        // Seed 1 gives the same 50000 bytes on every run.
        new Random(1).nextBytes(apkBytes);
        Files.write(apk.toPath(), apkBytes);
        server = new UpgradeServer(apk);
        server.setUpdateLog("Faster casting");
        // The tests pair castapp-101-1.0.1.apk with a found newer version and
        // castapp-100-1.0.0.apk with none.
        server.start("127.0.0.3", 443);
    }

    @After
    public void tearDown() {
        for (ActivityController<UpgradeActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
            apk.delete();
            apk.getParentFile().delete();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most about 1000 × 10 ms = 10 s, running the main looper each round so posted
        // callbacks and UI updates happen.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    private int check(boolean manual) throws Exception {
        // Reset first so the state from an earlier check cannot end the wait at once.
        finishedState = 0;
        AppUpgrader.getInstance().startUpgrade(manual, new RequestCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(int state, String msg, BaseUpgradeInfo upgradeInfo) {
                finishedState = state;
            }
        }, null);
        waitFor(() -> finishedState != 0);
        return finishedState;
    }

    /** Activity start requests so far, oldest first (Robolectric hands out the newest first). */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Inserting at the front reverses Robolectric's newest-first order.
            intents.add(0, it);
        }
        return intents;
    }

    /** The upgrade screen as its start requests build it (single task: later ones are new intents). */
    private UpgradeActivity shownScreen() {
        // The first upgrade request creates the activity and later ones reach it as onNewIntent;
        // it returns null when none was started.
        ActivityController<UpgradeActivity> screen = null;
        for (Intent it : started()) {
            // Start requests for other screens are skipped, and they are drained as well.
            if (!UpgradeActivity.class.getName().equals(it.getComponent().getClassName())) {
                continue;
            }
            if (screen == null) {
                screen = Robolectric.buildActivity(UpgradeActivity.class, it).setup();
                screens.add(screen);
            } else {
                screen.newIntent(it);
            }
        }
        return screen == null ? null : screen.get();
    }

    private Intent installIntent() {
        for (Intent it : started()) {
            // The first VIEW request found is taken as the installer hand-off; it returns null if
            // there is none.
            if (Intent.ACTION_VIEW.equals(it.getAction())) {
                return it;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void backgroundCheckShowsNewerVersionWithLog() throws Exception {
        serve("castapp-101-1.0.1.apk");
        // A background check finding a newer version finishes with state 2.
        assertEquals(2, check(false));
        UpgradeActivity screen = shownScreen();
        assertEquals("New version 1.0.1", text(screen, R.id.title));
        assertEquals("Faster casting", text(screen, R.id.detail));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_ignore_upgrade).getVisibility());
    }

    @Test
    public void nothingNewerIsToldOnlyOnManualCheck() throws Exception {
        serve("castapp-100-1.0.0.apk");
        check(false);
        // A background check with nothing newer opens no upgrade screen.
        assertNull(shownScreen());
        check(true);
        // Any start requests from the manual check are consumed before the toast is read.
        shownScreen();
        assertEquals("This is already the latest version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeDownloadsVerifiesAndHandsApkToInstaller() throws Exception {
        serve("castapp-101-1.0.1.apk");
        check(false);
        UpgradeActivity screen = shownScreen();
        screen.findViewById(R.id.rl_do_upgrade).performClick();
        // The screen finishes itself once the download completes and the APK has been handed off.
        waitFor(screen::isFinishing);
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
        Intent install = installIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider authority as download/upgrade.apk under
        // the cache dir.
        assertEquals("content://com.obrilor.castapp.fileprovider/download/upgrade.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apkBytes, Files.readAllBytes(new File(app.getCacheDir(), "download/upgrade.apk").toPath()));
    }

    @Test
    public void downloadResumesFromSavedPosition() throws Exception {
        serve("castapp-101-1.0.1.apk");
        check(false);
        UpgradeActivity screen = shownScreen();
        // a first attempt stopped after 20000 bytes; the whole file again would overflow the size
        Files.write(new File(app.getCacheDir(), "download/upgrade.apk_tmp").toPath(),
                Arrays.copyOf(apkBytes, 20000));
        // With 20000 bytes on disk and the saved position at 20000, only the remaining 30000 may
        // be fetched to reach the 50000-byte file.
        UpgradePrefs.getInstance().saveDownloadPosition(20000);
        screen.findViewById(R.id.rl_do_upgrade).performClick();
        waitFor(screen::isFinishing);
        assertArrayEquals(apkBytes, Files.readAllBytes(new File(app.getCacheDir(), "download/upgrade.apk").toPath()));
    }

    @Test
    public void leavingTheScreenCancelsTheDownloadAndTheNextOneCompletes() throws Exception {
        serve("castapp-101-1.0.1.apk");
        check(false);
        shownScreen().findViewById(R.id.rl_do_upgrade).performClick();
        // Removed from the list so tearDown does not take it down a second time.
        screens.remove(0).pause().stop().destroy();
        // Gives a download that was not cancelled time to finish and request an install.
        Thread.sleep(1000);
        assertNull(installIntent());
        // The same version is offered again, and the new download must produce the complete file.
        check(false);
        UpgradeActivity screen = shownScreen();
        screen.findViewById(R.id.rl_do_upgrade).performClick();
        waitFor(screen::isFinishing);
        assertArrayEquals(apkBytes, Files.readAllBytes(new File(app.getCacheDir(), "download/upgrade.apk").toPath()));
    }

    @Test
    public void leavingTheScreenDuringTheCheckLetsTheNextCheckRun() throws Exception {
        // a server that has not answered yet
        try (ServerSocket slow = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.3"))) {
            // Manual check with no callback, so nothing here waits for it to finish.
            AppUpgrader.getInstance().startUpgrade(true, null, null);
            shownScreen();
            // The screen is destroyed while the request is pending, and the socket closes when the
            // block exits.
            screens.remove(0).pause().stop().destroy();
        }
        serve("castapp-101-1.0.1.apk");
        // The earlier stalled check must not block this one, which finds the newer version.
        assertEquals(2, check(true));
    }

    @Test
    public void wrongMd5EndsInRetry() throws Exception {
        serve("castapp-101-1.0.1.apk");
        check(false);
        UpgradeActivity screen = shownScreen();
        // One byte of the served file is changed after the check, so the download no longer
        // matches what the check described.
        apkBytes[7]++;
        Files.write(apk.toPath(), apkBytes);
        screen.findViewById(R.id.rl_do_upgrade).performClick();
        waitFor(() -> "Retry".equals(text(screen, R.id.btn_do_upgrade)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_container).getVisibility());
        assertNull(installIntent());
        // A file that fails verification must not be left at the install location.
        assertFalse(new File(app.getCacheDir(), "download/upgrade.apk").exists());
    }

    @Test
    public void ignoredVersionStaysQuietInBackground() throws Exception {
        serve("castapp-101-1.0.1.apk");
        check(false);
        UpgradeActivity screen = shownScreen();
        screen.findViewById(R.id.rl_ignore_upgrade).performClick();
        // Ignoring closes the screen at once, without waiting on the looper.
        assertTrue(screen.isFinishing());
        // State 5 is what a background check reports for the ignored version, and no screen opens.
        assertEquals(5, check(false));
        assertNull(shownScreen());
    }

    @Test
    public void forcedUpgradeHidesIgnoreAndBlocksBack() throws Exception {
        serve("castapp-101-1.0.1.apk");
        server.setForced(true);
        check(false);
        UpgradeActivity screen = shownScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.btn_ignore_upgrade).getVisibility());
        // With a forced upgrade, back must leave the screen open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }
}
