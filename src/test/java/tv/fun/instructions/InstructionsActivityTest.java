/*
 * Robolectric tests of InstructionsActivity started with the extras a home-screen tile sends
 * ("Index", "LaunchType", "PATH"). One test serves pictures from a local image host and checks the
 * page count, that the loaded picture replaces the placeholder, that paging is held to one step
 * per 500 ms, and that back closes the screen. Another uses LaunchType 1 and drives Miracast state
 * by broadcasts: an overlay comes and goes, keys are swallowed, and only a second back sends a
 * DISPOSE broadcast. The last sets the app's channel meta-data to 3165, which must pick a
 * different picture table.
 */
package tv.fun.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.instructions.ImageHostServer;

@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {

    /** As the home screen's tiles open it. */
    private static InstructionsActivity launch(int index, int launchType) {
        Intent intent = new Intent().putExtra("Index", index).putExtra("LaunchType", launchType)
                .putExtra("PATH", "cast");
        return Robolectric.buildActivity(InstructionsActivity.class, intent).setup().get();
    }

    /**
     * A key press is a down and up pair. Idling afterwards runs anything the key handling posted,
     * so assertions see its effect.
     */
    private static void press(InstructionsActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts DISPOSE broadcasts among all intents the application has broadcast so far in this
     * test.
     */
    private static int disposals() {
        int n = 0;
        Application app = RuntimeEnvironment.getApplication();
        for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            n += "android.intent.action.DISPOSE".equals(sent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tilePagesThroughItsPicturesOnePageEachHalfSecondAndBackCloses() throws Exception {
        ImageHostServer host = new ImageHostServer();
        // The test waits below for the host's 1280-wide picture to reach the page, so the activity
        // must load its pictures from this host.
        host.start("127.0.0.4", 80);
        InstructionsActivity activity;
        ViewPager pager;
        try {
            activity = launch(1, 0);
            pager = activity.findViewById(AppResources.IdRes.detail_viewpager);
            assertEquals(4, pager.getAdapter().getCount());
            ImageView picture = pager.getChildAt(0).findViewById(AppResources.IdRes.detail_image);
            // the placeholder shows first, then the host's 1280 x 720 picture
            for (int i = 0; i < 100 && picture.getDrawable().getIntrinsicWidth() != 1280; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(1280, picture.getDrawable().getIntrinsicWidth());
        } finally {
            // Stopped in finally so a failed load still frees port 80. By the time the paging
            // steps below run, the picture is already loaded.
            host.stop();
        }
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, pager.getCurrentItem());
        // A second right press straight after the first is ignored. Once 500 ms of looper time
        // pass, a third press moves on to page 2.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, pager.getCurrentItem());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miracastSessionShowsOverlaySwallowsKeysAndSecondBackDisposes() {
        InstructionsActivity activity = launch(0, 1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewPager pager = activity.findViewById(AppResources.IdRes.detail_viewpager);
        // Child count of the content view before any broadcast, so the overlay shows as exactly
        // one extra child.
        int children = content.getChildCount();
        // CONNECTING must add the overlay, and DISPLAYING must remove it again.
        activity.sendBroadcast(new Intent("android.intent.action.CONNECTING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children + 1, content.getChildCount());
        activity.sendBroadcast(new Intent("android.intent.action.DISPLAYING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children, content.getChildCount());

        // During a Miracast session, right must not turn the page.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, pager.getCurrentItem());
        // The first back only shows the back_exit_miracast toast, sends no DISPOSE and keeps the
        // activity open. The second back sends exactly one DISPOSE.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(activity.getString(AppResources.StringRes.back_exit_miracast),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, disposals());
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, disposals());
    }

    @Test
    public void channel3165PicksItsOwnTableAndAnIndexOutsideTheTableFinishes() {
        // imageUrls is static, so it is saved here and put back in finally. Otherwise a change
        // made under channel 3165 would reach other tests running in the same JVM.
        String[][] table = InstructionsActivity.imageUrls;
        Application app = RuntimeEnvironment.getApplication();
        // Puts the channel into the meta-data of the app's own package info, where the activity
        // reads it at launch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("UMENG_CHANNEL", 3165);
        try {
            ViewPager pager = launch(0, 0).findViewById(AppResources.IdRes.detail_viewpager);
            // Under this channel, index 0 has two pictures.
            assertEquals(2, pager.getAdapter().getCount());
            // Index 3 lies outside this channel's table, so the activity must finish as soon as it
            // starts.
            assertTrue(launch(3, 0).isFinishing());
        } finally {
            InstructionsActivity.imageUrls = table;
        }
    }
}
