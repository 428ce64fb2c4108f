package com.obrilor.mediarender.utils;

import android.os.Message;

import com.obrilor.cast.util.LooperThread;

/** The media side's name for {@link LooperThread}: tasks arrive at {@link Callback#handleTask}. */
public class WorkerThread extends LooperThread {

    public interface Callback extends LooperThread.MessageHandler {
        void handleTask(Message msg);

        @Override
        default void handleMessage(Message msg) {
            handleTask(msg);
        }
    }

    public WorkerThread(String name) {
        super(name);
    }
}
