/*
 * Routes every message through a per-handler Counter that tracks how many messages of each what
 * are queued, which feeds getPendingCount and isIdle. The send methods count a message, then pass
 * it to LooperThread with the Counter as the handler. The Counter subtracts one on delivery and
 * then calls the real handler. removeMessages drops the queued messages and the count for that
 * what. All counters lock on this MessageThread, so the total stays consistent across handlers.
 */
package com.obrilor.mediarender.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrilor.cast.util.LooperThread;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote render's name for {@link LooperThread}. Built with a Handler it runs its messages on
 * that Handler's thread (the UI thread) instead of its own.
 */
public class MessageThread extends LooperThread {

    public interface MessageHandler extends LooperThread.MessageHandler {
    }

    /**
     * Created lazily by the synchronized getInstance; create builds separate instances that are
     * not shared.
     */
    private static MessageThread instance;
    /**
     * Non-null only when built from a Handler.
     */
    private Looper target;
    /** Each handler's messages go through a Counter, which counts them until they run. */
    private final Map<LooperThread.MessageHandler, Counter> counters = new HashMap<>();
    private int pendingCount;
    private boolean handling;

    public static synchronized MessageThread getInstance() {
        if (instance == null) {
            instance = new MessageThread("MessageThread");
        }
        return instance;
    }

    public static MessageThread create() {
        return new MessageThread("MessageThread");
    }

    public MessageThread(String name) {
        super(name);
    }

    public MessageThread(Handler handler, String name) {
        super(name);
        // Quits the base thread's own loop and points getLooper at the given handler's looper.
        super.quit();
        target = handler.getLooper();
    }

    @Override
    public Looper getLooper() {
        return target != null ? target : super.getLooper();
    }

    @Override
    public boolean quit() {
        // A borrowed looper is never quit: with target set, this returns false without calling
        // super.quit.
        return target == null && super.quit();
    }

    /**
     * One Counter per handler, reused, so removeMessages passes LooperThread the same wrapper that
     * the send methods used.
     */
    private synchronized Counter counterOf(LooperThread.MessageHandler handler) {
        Counter counter = counters.get(handler);
        if (counter == null) {
            counter = new Counter(handler);
            counters.put(handler, counter);
        }
        return counter;
    }

    @Override
    public boolean sendMessage(Message msg, LooperThread.MessageHandler handler) {
        Counter counter = counterOf(handler);
        counter.add(msg.what, 1);
        // LooperThread sees only the Counter, never the caller's handler.
        return super.sendMessage(msg, counter);
    }

    @Override
    public boolean sendMessageDelayed(Message msg, LooperThread.MessageHandler handler, long delayMillis) {
        Counter counter = counterOf(handler);
        counter.add(msg.what, 1);
        return super.sendMessageDelayed(msg, counter, delayMillis);
    }

    @Override
    public void removeMessages(int what, LooperThread.MessageHandler handler) {
        Counter counter = counterOf(handler);
        super.removeMessages(what, counter);
        // Clears the whole count for this what, however many of those messages were still queued.
        counter.clear(what);
    }

    /** Messages sent and not yet run or removed. */
    public synchronized int getPendingCount() {
        return pendingCount;
    }

    /** Whether no message is being handled right now. */
    public synchronized boolean isIdle() {
        return !handling;
    }

    public boolean send(Message msg, LooperThread.MessageHandler handler) {
        return sendMessage(msg, handler);
    }

    public boolean sendDelayed(Message msg, LooperThread.MessageHandler handler, long delayMillis) {
        return sendMessageDelayed(msg, handler, delayMillis);
    }

    public void cancel(int what, LooperThread.MessageHandler handler) {
        removeMessages(what, handler);
    }

    private class Counter implements LooperThread.MessageHandler {
        private final LooperThread.MessageHandler handler;
        /**
         * Maps each what to its number of queued messages; an entry can drop to 0 and stay in the
         * map.
         */
        private final Map<Integer, Integer> pending = new HashMap<>();

        Counter(LooperThread.MessageHandler handler) {
            this.handler = handler;
        }

        void add(int what, int count) {
            synchronized (MessageThread.this) {
                Integer n = pending.get(what);
                // Example: two sends of what 3 give {3:2} and pendingCount 2. One delivery gives
                // {3:1} and 1, and cancel removes the entry, leaving 0.
                pending.put(what, (n == null ? 0 : n) + count);
                pendingCount += count;
            }
        }

        void clear(int what) {
            synchronized (MessageThread.this) {
                Integer n = pending.remove(what);
                pendingCount -= (n == null ? 0 : n);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (MessageThread.this) {
                add(msg.what, -1);
                // handling is set before the real handler runs and is cleared in finally, so
                // isIdle reports idle again even if the handler throws.
                handling = true;
            }
            try {
                // The real handler runs outside the lock, so other threads can send and count
                // while it works.
                handler.handleMessage(msg);
            } finally {
                synchronized (MessageThread.this) {
                    handling = false;
                }
            }
        }
    }
}
