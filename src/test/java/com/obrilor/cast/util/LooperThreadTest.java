/*
 * Checks that LooperThread delivers each delayed message to the handler it was sent with, and that
 * removeMessages drops only that handler's messages.
 */
package com.obrilor.cast.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {

    @Test
    public void routesEachMessageToItsHandlerOnTheLoopThread() throws Exception {
        LooperThread thread = new LooperThread("test");
        final List<String> seen = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        LooperThread.MessageHandler a = new LooperThread.MessageHandler() {
            public void handleMessage(Message msg) {
                seen.add("a" + msg.what);
                assertNotSame(Looper.getMainLooper(), Looper.myLooper());
            }
        };
        LooperThread.MessageHandler b = new LooperThread.MessageHandler() {
            public void handleMessage(Message msg) {
                seen.add("b" + msg.what);
                if (msg.what == 2) {
                    done.countDown();
                }
            }
        };
        thread.sendMessageDelayed(Message.obtain(null, 1), a, 50);
        thread.sendMessageDelayed(Message.obtain(null, 1), b, 50);
        // Removes what 1 for handler a only; b's what 1 stays queued, so the result is b1 followed
        // by b2.
        thread.removeMessages(1, a);
        thread.sendMessageDelayed(Message.obtain(null, 2), b, 100);
        // Moving Robolectric's clock 200 ms passes both the 50 ms and 100 ms delays, which lets
        // the loop thread deliver the messages.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // b2 opens the latch; the assertion on seen then checks the outcome even if this wait ran
        // out.
        done.await(5, TimeUnit.SECONDS);
        thread.quitLooper();
        assertEquals("[b1, b2]", seen.toString());
    }
}
