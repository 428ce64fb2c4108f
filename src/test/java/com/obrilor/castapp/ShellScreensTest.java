/*
 * Robolectric tests for three simple screens: a name editor that returns a trimmed name as its
 * result, a feedback grid that logs one event per chosen item and thanks the user, and a help
 * screen that loads a web page behind a progress view. Each test builds its activity through
 * create, start and resume, drives the views directly or with key events, and reads the outcome
 * from shadows: the result intent, the latest toast, log entries and the last loaded URL.
 */
package com.obrilor.castapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import com.obrilor.castapp.ui.activity.DeviceNameActivity;
import com.obrilor.castapp.ui.activity.FeedbackActivity;
import com.obrilor.castapp.ui.activity.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    /**
     * Resolves a string resource through the test application, so expectations follow the app's
     * resources rather than copied text.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Starts the name screen the way a caller would, with the current name in the "name" extra,
     * and runs it up to resumed so its views accept clicks.
     */
    private static DeviceNameActivity deviceName(String current) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceNameActivity.class)
                .putExtra("name", current);
        return Robolectric.buildActivity(DeviceNameActivity.class, intent).setup().get();
    }

    @Test
    public void deviceNameReturnsTrimmedNameByButtonOrImeDone() {
        DeviceNameActivity activity = deviceName("Old");
        EditText edit = activity.findViewById(R.id.device_edit);
        // The current name from the extra is prefilled in the edit box.
        assertEquals("Old", edit.getText().toString());
        edit.setText("  Living room ");
        activity.findViewById(R.id.device_name_btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the outer spaces are dropped: "  Living room " comes back as "Living room".
        assertEquals("Living room", shadowOf(activity).getResultIntent().getStringExtra("name"));

        activity = deviceName("Old");
        edit = activity.findViewById(R.id.device_edit);
        // The IME done action confirms like the button; with the text untouched, the unchanged
        // name is returned.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(activity.isFinishing());
        assertEquals("Old", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void deviceNameRefusesEmptyAndOverlongNames() {
        // Twenty characters already fill the box, so appending one more must be refused.
        DeviceNameActivity activity = deviceName("12345678901234567890");
        EditText edit = activity.findViewById(R.id.device_edit);
        edit.append("1");
        // The append is rejected, the length stays at 20, and a toast explains the limit.
        assertEquals(20, edit.getText().length());
        assertEquals(str(R.string.device_name_error_message), ShadowToast.getTextOfLatestToast());

        // Text of only spaces counts as empty after trimming, so the screen stays open and shows a
        // prompt instead of returning.
        edit.setText("   ");
        activity.findViewById(R.id.device_name_btn_confirm).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(str(R.string.device_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackItemSendsItsEventAndThanks() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.feedback_device_info_tv);
        // Removing the placeholder from the format string leaves its fixed prefix, which the
        // filled-in device text must start with.
        assertTrue(info.getText().toString().startsWith(str(R.string.feedback_device_info).replace("%s", "")));
        GridView grid = activity.findViewById(R.id.feedback_item_gv);
        String[] descs = activity.getResources().getStringArray(R.array.feedback_desc);
        String[] ids = activity.getResources().getStringArray(R.array.feedback_desc_eventid);
        assertEquals(descs.length, grid.getAdapter().getCount());
        // There is one cell and one event id per description, so item i pairs with ids[i].
        assertEquals(descs.length, ids.length);

        // The remote, as a TV's window does it: no touch mode, the first focusable view has the focus,
        // an arrow moves it, OK goes to the focused view.
        View decor = activity.getWindow().getDecorView();
        // Robolectric windows start in touch mode, where D-pad focus and key clicks behave
        // differently; leaving it through the view root's hidden method makes focus act as it does
        // on a TV.
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // Outside touch mode the default focus lands on the first item.
        decor.restoreDefaultFocus();
        assertEquals(descs[0], ((TextView) decor.findFocus()).getText().toString());
        // Clearing the log means the event count below covers only the two presses.
        ShadowLog.clear();
        pressOk(activity);
        assertEquals(str(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        // Moving right from the first cell reaches the second description.
        View next = decor.findFocus().focusSearch(View.FOCUS_RIGHT);
        assertEquals(descs[1], ((TextView) next).getText().toString());
        next.requestFocus();
        pressOk(activity);
        // Each press logs one line under this tag, ending with the pressed item's event id, in
        // press order.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MobclickAgent");
        assertEquals(2, events.size());
        assertTrue(events.get(0).msg.endsWith(ids[0]));
        assertTrue(events.get(1).msg.endsWith(ids[1]));
    }

    /**
     * Sends a full press, down then up, because views click on release; running the main looper
     * afterwards lets the posted click and its toast happen before the caller asserts.
     */
    private static void pressOk(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void helpLoadsTheHelpPageWithProgress() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.help_webview);
        View progress = activity.findViewById(R.id.help_load_progress);
        // The screen loads its help URL on creation, and the test reads that URL back from the
        // shadow.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://tv-help.example/screencopy/help/", url);
        // The client's callbacks are called directly: page start must show the progress view and
        // page finish must hide it with GONE.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
