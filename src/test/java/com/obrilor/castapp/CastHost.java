/*
 * Runs the app inside one Robolectric test that plays the system's part, so the app can be driven
 * from outside while it runs. start() launches the launcher activity, then loops about every 50
 * ms. Each turn moves the main looper on by the real time that passed, creates and starts the
 * services and activities that Robolectric queued, runs at most one command line from the input
 * file, and prints any new screen or toast. The shadows reach the running test through the static
 * host, which start() sets first. The activity stack, the service map and the result requests live
 * on that instance and are changed only through these methods.
 */
package com.obrilor.castapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;


import com.mstar.android.mcast.MCastNative;
import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.miracast.ShadowP2pManager;

/**
 * The start: Android's part for the app, with Robolectric standing in for the device. Robolectric
 * creates CastApp from the manifest; this host then starts the launcher activity and, for as long
 * as -Dhost.seconds says, does what Android would: runs the main looper in step with real time,
 * creates the services the app starts or binds, shows the activities it starts (with their
 * surfaces), answers getRunningTasks with the app's own task, and dispatches
 * the remote's keys read from the file -Dhost.input names, from its start and as lines are
 * appended (one key name a line, e.g. DPAD_CENTER, BACK, MENU; "wait SECONDS" pauses; "shot FILE"
 * saves a PNG of the screen; "start COMPONENT EXTRAS" opens a screen as am start does; what devices
 * and senders do: "broadcast ACTION EXTRAS" (key=value a string, --ei/--el/--ez/--es KEY VALUE typed
 * as am's), "network wifi|ethernet|none", "p2p connected|disconnected", "mcast EVENT" for the
 * Miracast chipset, "airplay METHOD ARGS" for the AirPlay receiver). It prints each screen it shows
 * and each toast. The device is on Wi-Fi; with -Dhost.device=mstar it is of the family that runs
 * the Miracast sink (brand and channel).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {CastHost.HostContextImpl.class, CastHost.HostPackageManager.class, CastHost.HostActivityManager.class,
        ShadowP2pManager.class},
        qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class CastHost {

    /** With -Dhost.device=mstar the host is the device family that runs the Miracast sink. */
    private static final boolean MSTAR = "mstar".equals(System.getProperty("host.device"));

    /** The device's channel, which an mstar device's firmware gives the app. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class HostPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            ApplicationInfo info = super.getApplicationInfo(packageName, flags);
            // The channel is added only on an mstar host and only when the manifest gave
            // meta-data; with a null metaData bundle the info is returned unchanged.
            if (MSTAR && info.metaData != null) {
                info.metaData.putInt("UMENG_CHANNEL", 3172);
            }
            return info;
        }
    }

    /** Android answers getRunningTasks with the caller's own task, its top screen first. */
    @Implements(ActivityManager.class)
    public static class HostActivityManager extends ShadowActivityManager {
        @Implementation
        @Override
        protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            // Reads the static host, which start() sets before the launcher starts, so the stack
            // is the one the host is running.
            Activity top = host.top();
            if (top == null) {
                return Collections.emptyList();
            }
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top.getComponentName();
            // top is non-null here, so the stack has at least one entry: its bottom is the task's
            // base, and its size is the activity count.
            task.baseActivity = host.stack.get(0).get().getComponentName();
            task.numActivities = host.stack.size();
            return Collections.singletonList(task);
        }
    }

    /** Binds a service for real: creates it, and hands its onBind binder to the connection. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class HostContextImpl extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            // The connection is posted to the main looper, as on a device, so it arrives on a
            // later looper turn rather than inside bindService. true is returned before the
            // service is resolved: if nothing resolves, the connection is never called.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Service service = host.service(intent);
                    if (service != null) {
                        IBinder binder = service.onBind(intent);
                        // The component is built from the service instance and its own class, so
                        // it names the class that service() actually created.
                        connection.onServiceConnected(new ComponentName(service, service.getClass()), binder);
                    }
                }
            });
            return true;
        }
    }

    // Static because Robolectric creates the shadow classes itself, and they have no other path to
    // this test instance.
    private static CastHost host;

    // Keyed by class name, so a second start or bind of the same class reuses the one instance
    // until a stop removes it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // The bottom screen is first and the shown one is last; top() and the shadows rely on this
    // order.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Screens started for a result map to their starting intent, which receiveResult needs when
    // the screen finishes and the one below gets its result.
    private final Map<Activity, Intent> forResult = new HashMap<>();
    private Application app;
    private ShadowApplication shadowApp;
    // The last screen printed: printScreen compares against it to avoid printing the same screen
    // on every loop turn.
    private Activity shown;
    // How many of the application's shown toasts are already printed, used as the index of the
    // next one to print.
    private int toasts;

    @Test
    public void start() throws Exception {
        // Set before anything else, because the shadows read host as soon as the application and
        // activities begin calling them.
        host = this;
        // The brand is set before getApplication, so with lazy loading the application is created
        // already seeing the mstar brand.
        if (MSTAR) {
            ShadowBuild.setBrand("mstar");
        }
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Sticky, so receivers that register later still get the Wi-Fi state at once when they
        // register.
        app.sendStickyBroadcast(network("wifi"));
        // A TV's windows are not in touch mode: focus is on a view from the start.
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // Frames come at their times as the clock moves in step with real time; unpaused, each frame
        // of a running animation would move the clock on at once, ahead of real time.
        ShadowChoreographer.setPaused(true);
        // Robolectric's MediaPlayer decodes nothing: every source plays as one minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 200));
        // Defaults to 0, in which case the loop still runs its minimum of 3 seconds and the
        // launcher check at the end applies.
        long seconds = Long.getLong("host.seconds", 0);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Passing null for an empty list turns "nothing found" into a readable assertion failure
        // instead of an index error on the next line.
        assertNotNull("no launcher activity", found.isEmpty() ? null : found.get(0));
        // Gives the intent an explicit component, so runActivities creates it directly without
        // resolving it again.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        File input = new File(System.getProperty("host.input", "keys.txt"));
        long inputRead = 0;
        long waitUntil = 0;
        // Creates and shows the launcher before the clock starts, so the first loop turn already
        // has a screen to print.
        runActivities();
        long begin = realTime();
        // The run lasts at least 3 seconds: with seconds 0 it ends 3000 ms after begin, with
        // seconds 10 after 10000 ms.
        long end = begin + Math.max(seconds, 3) * 1000L;
        long last = begin;
        boolean printedPorts = false;
        while (realTime() < end) {
            Thread.sleep(50);
            long now = realTime();
            // Moves the looper's clock by exactly the real time that passed: a 50 ms sleep that
            // took 53 ms idles for 53 ms, so posted delays fire at their real times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            runServices();
            runActivities();
            // At most one line is taken per turn, and only once the wait has passed and the file
            // has grown. inputRead is the byte offset after the last line read, so lines appended
            // later are picked up.
            if (now >= waitUntil && input.length() > inputRead) {
                try (RandomAccessFile in = new RandomAccessFile(input, "r")) {
                    in.seek(inputRead);
                    String line = in.readLine();
                    inputRead = in.getFilePointer();
                    if (line != null && line.startsWith("wait ")) {
                        // The rest of the line is seconds as a decimal: "wait 1.5" holds the next
                        // line until 1500 ms from now.
                        waitUntil = now + (long) (Double.parseDouble(line.substring(5)) * 1000);
                    } else if (line != null) {
                        command(line.trim());
                        // Every other command holds the next line back by 300 ms, giving the app
                        // time to react.
                        waitUntil = now + 300;
                    }
                }
            }
            printScreen(false);
            // Ports are printed once, on the first turn more than 2 seconds after begin, to give
            // servers time to open.
            if (!printedPorts && now - begin > 2000) {
                printedPorts = true;
                printListening();
            }
        }
        assertNotNull("no screen shown", shown);
        // Without -Dhost.seconds, the run checks that the launcher is still the screen last shown.
        if (seconds == 0) {
            assertEquals(found.get(0).activityInfo.name, shown.getClass().getName());
        }
        // Tears down from the top: the top is paused and stopped, which also destroys its
        // surfaces, before destroy. The screens below it were already stopped when they were
        // covered.
        for (int i = stack.size() - 1; i >= 0; i--) {
            (i == stack.size() - 1 ? stop(stack.get(i).pause()) : stack.get(i)).destroy();
        }
    }

    /** Robolectric answers System.currentTimeMillis with its own clock, which this host drives. */
    private static long realTime() {
        return java.time.Instant.now().toEpochMilli();
    }

    // Resolves an implicit intent to the first matching service and creates each class once with
    // onCreate only; callers do the start or bind. It returns null when nothing resolves or the
    // class is not found, but a class that is not a Service throws from asSubclass.
    Service service(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
            if (found.isEmpty()) {
                return null;
            }
            component = new ComponentName(app, found.get(0).serviceInfo.name);
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(component.getClassName(), controller);
            System.out.println("[host] service created: " + component.getClassName());
        }
        return controller.get();
    }

    // Drains the start and stop requests that Robolectric recorded. Each start calls
    // onStartCommand with flags 0 and startId 1.
    private void runServices() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = service(intent);
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A stop intent without a component gives a null name, which is in no entry of the
            // map, so nothing is destroyed.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            ServiceController<? extends Service> controller = services.remove(name);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    // Works in two phases: it first creates screens for queued starts, then removes screens that
    // finished, resuming the one below and handing it any result.
    private void runActivities() throws Exception {
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            Activity top = top();
            // An implicit intent that nothing in the package manager matches is printed as meant
            // for another app and skipped.
            if (intent.getComponent() == null) {
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
                if (found.isEmpty()) {
                    System.out.println("[host] for another app: Intent { " + intent.toShortString(false, true, true, false) + " }");
                    continue;
                }
                intent.setClassName(app, found.get(0).activityInfo.name);
            }
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // Reuses the top instead of adding a screen when it has the same class and either a
            // launch mode other than standard or the SINGLE_TOP flag. For example, a singleTop
            // screen started twice stays one entry and gets newIntent.
            if (top != null && top.getClass().getName().equals(info.name) && (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                stack.get(stack.size() - 1).newIntent(intent);
                continue;
            }
            boolean wantsResult = false;
            ActivityController<? extends Activity> previous = top == null ? null : stack.get(stack.size() - 1);
            if (previous != null) {
                // Asking the starting screen's shadow whether that start was for a result also
                // takes the record off its queue.
                wantsResult = shadowOf(top).getNextStartedActivityForResult() != null;
                // The old screen is paused before the new one is set up and stopped only after it
                // shows, in Android's order.
                previous.pause();
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible, so the window exists for
            // the focus and surface steps after it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            focusFirst(controller.get());
            surfaces(controller.get().getWindow().getDecorView(), true);
            if (previous != null) {
                stop(previous); // as Android does: once the new screen shows
            }
            if (wantsResult) {
                forResult.put(controller.get(), intent);
            }
        }
        // Walks from the top down, so removing an entry by index does not skip the one after it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                ActivityController<? extends Activity> finished = stack.remove(i);
                // A finishing top screen that is not yet destroyed is still resumed, so it is
                // paused before anything below it resumes.
                if (wasTop && !activity.isDestroyed()) {
                    finished.pause();
                }
                // The result request is removed wherever the screen was in the stack, but a result
                // is delivered only when the screen was on top and something is below it.
                Intent request = forResult.remove(activity);
                Activity below = top();
                if (wasTop && below != null) {
                    if (request != null) {
                        shadowOf(below).receiveResult(request, shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    }
                    // restart runs restart and start, then resume brings the uncovered screen
                    // back, before its focus and surfaces are set up.
                    stack.get(stack.size() - 1).restart().resume();
                    focusFirst(below);
                    surfaces(below.getWindow().getDecorView(), true);
                }
                // A screen the app already destroyed is only dropped; a live top screen is stopped
                // first so its surfaces are destroyed before destroy.
                if (!activity.isDestroyed()) {
                    (wasTop ? stop(finished) : finished).destroy();
                }
            }
        }
    }

    /** A TV has no touch screen: the window gives its first focusable view the focus. */
    private static void focusFirst(Activity activity) {
        // Runs the window's first frame, so layout is done before focus is decided.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // the window's first frame
        View decor = activity.getWindow().getDecorView();
        // ensureTouchMode is not public on ViewRootImpl, so it is called by reflection to take the
        // window out of touch mode.
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        View focused = decor.findFocus();
        if (focused == null) {
            // With nothing focused, restoreDefaultFocus gives the focus to the window's default or
            // first focusable view.
            decor.restoreDefaultFocus();
        } else if (focused instanceof ViewGroup) {
            // a group that took the focus before it was laid out: Android's first layout hands it
            // on to the group's first descendant on screen, if the group lets descendants go first
            focused.requestFocus(View.FOCUS_DOWN);
        }
    }

    /** Android creates a shown window's surfaces (created, then changed) and destroys them when it stops. */
    private static void surfaces(View view, boolean created) {
        // An invisible view's whole subtree is skipped, so a SurfaceView inside a hidden parent
        // gets no callbacks.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes callbacks does not disturb
            // the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                    // The changed call reports the view's laid-out size: a full-screen view under
                    // this config's w1920dp-h1080dp at mdpi gives 1920 by 1080.
                    callback.surfaceChanged(holder, holder.getRequestedFormat(), view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i), created);
        }
    }

    // Destroys the screen's surfaces before onStop and returns the controller, so callers can
    // chain destroy onto it.
    private static ActivityController<? extends Activity> stop(ActivityController<? extends Activity> screen) {
        surfaces(screen.get().getWindow().getDecorView(), false);
        return screen.stop();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // Nothing runs with an empty line or no screen. The command words are checked before any key
    // name, so a line such as "start" is never taken as a key.
    private void command(String line) throws Exception {
        Activity top = top();
        if (line.isEmpty() || top == null) {
            return;
        }
        if (line.startsWith("shot ")) {
            View root = top.getWindow().getDecorView();
            // The size is at least 1 by 1, so a window not yet laid out still gives a bitmap,
            // since createBitmap throws on zero sizes.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is the whole rest of the line, trimmed, so it may contain spaces.
            try (FileOutputStream out = new FileOutputStream(line.substring(5).trim())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[host] saved " + line.substring(5).trim());
            return;
        }
        // Words are split on runs of whitespace; commands that read words[1] throw if nothing
        // follows the command word.
        String[] words = line.split("\\s+");
        if (words[0].equals("broadcast")) {
            app.sendBroadcast(extras(new Intent(words[1]), words));
            return;
        }
        if (words[0].equals("start")) {
            // "pkg/.Cls" or "pkg/full.Cls" is read as a flattened component name; a bare class
            // name is taken as a class in the app's package.
            ComponentName component = words[1].contains("/") ? ComponentName.unflattenFromString(words[1])
                    : new ComponentName(app, words[1]);
            app.startActivity(extras(new Intent().setComponent(component), words).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (words[0].equals("network")) {
            app.sendStickyBroadcast(network(words[1]));
            return;
        }
        if (words[0].equals("p2p")) {
            boolean up = words[1].equals("connected");
            // Builds a Wi-Fi P2P NetworkInfo whose detailed state and state both follow the
            // connected word; any other word means disconnected.
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
            return;
        }
        if (words[0].equals("mcast")) {
            MCastNative.feed(words[1]);
            return;
        }
        if (words[0].equals("airplay")) {
            airplay(words);
            return;
        }
        // The line is a key name without its prefix: "DPAD_CENTER" becomes KEYCODE_DPAD_CENTER.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + line);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("[host] unknown key " + line);
            return;
        }
        // The down event goes first. If no view takes it, BACK goes to onBackPressed and an arrow
        // moves the focus, while other keys do nothing more.
        if (!top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
            if (code == KeyEvent.KEYCODE_BACK) {
                top.onBackPressed();
            }
            // What the window does with an arrow that no view took: move the focus.
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT
                    ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = top.getWindow().getDecorView().findFocus();
            // Non-arrow keys give direction 0 and leave the focus as it is; with nothing focused
            // no move is tried.
            View next = focused == null || direction == 0 ? null : focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        // The up event is sent whether or not the down was handled, so views see a complete press.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs what the key posted, picks up screens it started or finished, and prints the screen
        // even if it did not change.
        shadowOf(Looper.getMainLooper()).idle();
        runActivities();
        System.out.println("[host] key " + line);
        printScreen(true);
    }

    /** The extras from the third word on, as am gives them: key=value a string; --es, --ei, --el, --ez KEY VALUE typed. */
    private static Intent extras(Intent intent, String[] words) {
        // From the third word on: "broadcast A x=1 --ei n 5" gives x as the string "1" and n as
        // the int 5. A word without "=" that is not a flag throws on pair[1].
        for (int i = 2; i < words.length; i++) {
            if (!words[i].startsWith("--e")) {
                String[] pair = words[i].split("=", 2);
                intent.putExtra(pair[0], pair[1]);
                continue;
            }
            String key = words[i + 1];
            String value = words[i + 2];
            // The fourth character is the type letter: "--ei" gives 'i'. --es and any other letter
            // store the value as a string.
            char type = words[i].charAt(3);
            if (type == 'i') {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (type == 'l') {
                intent.putExtra(key, Long.parseLong(value));
            } else if (type == 'z') {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
            // Skips the key and value words that the flag consumed.
            i += 2;
        }
        return intent;
    }

    /** Makes wifi, ethernet or none the active network; gives the connectivity broadcast Android sends for it. */
    private Intent network(String name) {
        // Any name other than "ethernet" uses the Wi-Fi type; "none" gives a null info and sets
        // EXTRA_NO_CONNECTIVITY to true.
        int type = name.equals("ethernet") ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_WIFI;
        NetworkInfo info = name.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            // The private type name is set by reflection, so getTypeName reports "WIFI" or
            // "ETHERNET" to match the name given.
            ReflectionHelpers.setField(info, "mTypeName", name.toUpperCase(Locale.ROOT));
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null);
    }

    /** "airplay METHOD ARGS": what the native receiver calls on the live AirPlayJni (byte[]/short[] from a file). */
    private void airplay(String[] words) throws Exception {
        // Reaches the live object through the private fields service and airPlayJni of the
        // AirPlayManager instance.
        Object service = ReflectionHelpers.getField(AirPlayManager.getInstance(app), "service");
        Object jni = ReflectionHelpers.getField(service, "airPlayJni");
        for (Method method : jni.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The first public method with the given name and argument count is invoked; overloads
            // with the same count are taken in getMethods order.
            if (!method.getName().equals(words[1]) || types.length != words.length - 2) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 2];
                Class<?> t = types[i];
                // Every array parameter reads the file its word names. short[] takes little-endian
                // pairs: bytes 01 00 FF FF give 1 and -1, and an odd last byte is dropped.
                byte[] bytes = t.isArray() ? Files.readAllBytes(Paths.get(word)) : null;
                if (t == byte[].class) {
                    args[i] = bytes;
                } else if (t == short[].class) {
                    short[] pcm = new short[bytes.length / 2];
                    java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                    args[i] = pcm;
                } else {
                    // int, long and double words are parsed; the word "null" passes null and any
                    // other word passes the string itself.
                    args[i] = t == int.class ? Integer.valueOf(word) : t == long.class ? Long.valueOf(word)
                            : t == double.class ? Double.valueOf(word) : "null".equals(word) ? null : word;
                }
            }
            // Prints what the method returned, which is null for a void method.
            System.out.println("[host] airplay " + words[1] + " -> " + method.invoke(jni, args));
            return;
        }
        System.out.println("[host] no AirPlayJni." + words[1] + " with " + (words.length - 2) + " arguments");
    }

    // Each toast is printed once, tracked by the counter. A screen is printed when the top
    // changes, or on every call when always is true, as after a key.
    private void printScreen(boolean always) {
        for (List<Toast> shownToasts = shadowApp.getShownToasts(); toasts < shownToasts.size(); toasts++) {
            // The toast's text is read from its shadow's private text field.
            System.out.println("[host] toast\n  | " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        }
        Activity top = top();
        if (top == null || (!always && top == shown)) {
            return;
        }
        shown = top;
        StringBuilder texts = new StringBuilder();
        collectTexts(top.getWindow().getDecorView(), texts);
        // Prints one line with the class name, then each visible non-empty text, indented, in
        // view-tree order.
        System.out.println("[host] screen " + top.getClass().getName() + texts);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree from the listing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the TCP ports this process listens on, from /proc. */
    private static void printListening() throws Exception {
        // Collects the socket inodes of this process: the link of an fd such as "socket:[12345]"
        // gives "12345".
        Set<String> inodes = new HashSet<>();
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                // An fd that closed in the meantime, or is not a link, throws and is skipped.
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith("socket:[")) {
                    inodes.add(target.substring(8, target.length() - 1));
                }
            } catch (Exception ignored) {
            }
        }
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String row : Files.readAllLines(Paths.get(table))) {
                String[] f = row.trim().split("\\s+");
                // Row fields are local address:port, remote, state and later the inode in field 9.
                // "0A" is the listen state, and the header row fails these checks.
                if (f.length > 9 && "0A".equals(f[3]) && inodes.contains(f[9])) {
                    String[] local = f[1].split(":");
                    // The port is hex: "1F90" prints as 8080.
                    System.out.println("[host] listening on " + address(local[0]) + ":" + Integer.parseInt(local[1], 16));
                }
            }
        }
    }

    // /proc gives an IPv4 address as 8 hex digits in reversed byte order, so the pairs are read
    // from the end: "0100007F" gives 127.0.0.1. IPv4-mapped IPv6 drops its prefix first; other
    // IPv6 prints as [::] when all zero, else as bracketed hex.
    private static String address(String hex) {
        if (hex.startsWith("0000000000000000FFFF0000")) {
            return address(hex.substring(24));
        }
        if (hex.length() != 8) {
            return hex.matches("0+") ? "[::]" : "[" + hex + "]";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 6; i >= 0; i -= 2) {
            out.append(Integer.parseInt(hex.substring(i, i + 2), 16)).append(i > 0 ? "." : "");
        }
        return out.toString();
    }
}
