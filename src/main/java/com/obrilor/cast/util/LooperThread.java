/*
 * One shared background thread, created by the first getInstance call, runs the callbacks of many
 * MessageHandler targets one after another. Every send or remove call first looks up that target's
 * Handler, creating it on first use, and then acts through it.
 */
package com.obrilor.cast.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * A started Looper thread that delivers each Message to the MessageHandler it was sent with. Each
 * MessageHandler gets its own Handler on this thread, so Message.what values of different handlers
 * never collide and removeMessages touches the given handler's messages only.
 */
public class LooperThread extends HandlerThread {

    public interface MessageHandler {
        void handleMessage(Message msg);
    }

    /**
     * Created lazily under the class lock, so concurrent callers all get the same thread.
     */
    private static LooperThread instance;

    /**
     * Touched only inside the synchronized handlerOf, because callers on any thread may add
     * entries.
     */
    private final Map<MessageHandler, Handler> handlers = new HashMap<MessageHandler, Handler>();

    public static synchronized LooperThread getInstance() {
        if (instance == null) {
            instance = new LooperThread("LooperThread");
        }
        return instance;
    }

    public LooperThread(String name) {
        super(name);
        // Starting here means getLooper in handlerOf finds a running thread; it waits until the
        // looper is prepared.
        start();
    }

    public synchronized void startLooper() {
        // A second start would throw IllegalThreadStateException, so only a NEW thread is started;
        // after the constructor this normally does nothing.
        if (getState() == State.NEW) {
            start();
        }
    }

    private synchronized Handler handlerOf(final MessageHandler target) {
        Handler handler = handlers.get(target);
        if (handler == null) {
            // Bound to this thread's looper, so target.handleMessage runs here and not on the
            // sending thread.
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    target.handleMessage(msg);
                }
            };
            handlers.put(target, handler);
        }
        return handler;
    }

    public boolean sendMessage(Message msg, MessageHandler target) {
        return handlerOf(target).sendMessage(msg);
    }

    public boolean post(Message msg, MessageHandler target) {
        // Same as sendMessage; only Messages are queued, never Runnables.
        return sendMessage(msg, target);
    }

    public boolean sendMessageDelayed(Message msg, MessageHandler target, long delayMillis) {
        return handlerOf(target).sendMessageDelayed(msg, delayMillis);
    }

    public boolean postDelayed(Message msg, MessageHandler target, long delayMillis) {
        return sendMessageDelayed(msg, target, delayMillis);
    }

    public void removeMessages(int what, MessageHandler target) {
        handlerOf(target).removeMessages(what);
    }

    public void removeAllMessages(MessageHandler target) {
        handlerOf(target).removeCallbacksAndMessages(null);
    }

    public void quitLooper() {
        // Pending messages, delayed ones included, are dropped, and later sends return false.
        quit();
    }

    public void release() {
        quit();
    }
}
