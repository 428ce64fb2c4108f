/*
 * Runs its own looper thread that keeps asking the listener to fire LastChange events every 500
 * ms. Code 1 fires and then reschedules itself, code 2 clears the messages queued for this
 * handler, and code 3 quits the looper.
 */
package com.obrilor.cast.dlna;

import android.os.Message;

import com.obrilor.cast.util.LooperThread;

/**
 * this is use to send 'lastChange' message to client
 *
 */
class LastChangeFirer implements LooperThread.MessageHandler {
    private final MediaRenderStateListener listener;
    private final LooperThread messageThread;

    LastChangeFirer(MediaRenderStateListener listener) {
        this.listener = listener;
        messageThread = new LooperThread("FireLastchangeThread");
        // The thread starts in the constructor, so each new instance owns a running thread until
        // code 3 is handled.
        messageThread.startLooper();
    }

    void scheduleFire() {
        Message msg = Message.obtain();
        msg.what = 1;
        messageThread.sendMessageDelayed(msg, this, 500L);
    }

    void requestStop() {
        Message msg = Message.obtain();
        msg.what = 2;
        messageThread.sendMessage(msg, this);
    }

    void quitThread() {
        Message msg = Message.obtain();
        msg.what = 3;
        messageThread.sendMessage(msg, this);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            this.listener.requestFireLastChange();
            // Rescheduling after each fire keeps the 500 ms loop going until code 2 clears the
            // queue.
            scheduleFire();
        } else if (msg.what == 2) {
            // Drops the messages still queued for this handler, which stops the pending fire from
            // running.
            messageThread.removeAllMessages(this);
        } else if (msg.what == 3) {
            messageThread.quitLooper();
        }
    }
}
