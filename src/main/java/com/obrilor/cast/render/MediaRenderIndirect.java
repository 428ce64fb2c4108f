/*
 * Drives playback in a separate render service through a MediaInfoExchanger, which is created and
 * registered in the constructor. A URL that arrives before the service start signal is cached and
 * the service is started; the start signal later replays it through setDataSource. After each
 * accepted URL, an echo loop on the shared queue sends an echo every 2.5 seconds, each followed by
 * a check one second later. Three unanswered checks return the state to Null.
 */
package com.obrilor.cast.render;

import android.content.Context;
import android.os.Message;

import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.LooperThread;

public class MediaRenderIndirect extends MediaRender {
    private String pendingUrl;
    private String pendingMeta;
    private boolean pendingAirplay;
    private State state;
    /**
     * Counts failure checks that found no echo. handleEchoReceived and a started service reset it.
     */
    private int echoFailures;

    @Override
    public int getDuration() {
        return exchanger.getDuration();
    }

    @Override
    public int getPosition() {
        return exchanger.getPosition();
    }

    private final MediaInfoExchanger exchanger;

    MediaRenderIndirect(Context context) {
        super(context);
        pendingUrl = null;
        pendingMeta = null;
        pendingAirplay = true;
        state = State.Null;
        echoFailures = 0;
        exchanger = new MediaInfoExchanger(context, this);
        exchanger.registerReceiver();
    }

    /**
     * Posts the echo (immediately or after 2500 ms) and always a failure check 1000 ms from now. A
     * reply cancels pending checks before they fire.
     */
    private void sendEcho(boolean delayed) {
        Message msg = Message.obtain();
        msg.what = TaskId.SendEcho.ordinal();
        taskQueue.postDelayed(msg, echoHandler, delayed ? 2500 : 0);

        scheduleEchoCheck();
    }

    // 1 秒后检查是否收到回应
    private void scheduleEchoCheck() {
        Message msg = Message.obtain();
        msg.what = TaskId.CheckEchoFailure.ordinal();
        taskQueue.postDelayed(msg, echoHandler, 1000);
    }

    void signalServiceStarted() {
        CastLog.info("MediaRender", "service started");
        Message msg = Message.obtain();
        msg.what = TaskId.SignalServiceStarted.ordinal();
        taskQueue.post(msg, echoHandler);
    }

    void signalEchoReceived() {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalEchoReceived.ordinal();
        taskQueue.post(msg, echoHandler);
    }

    @Override
    protected boolean platformSetUrl(String url, String pinfo, boolean isAirplay) {
        if (url != null && !url.trim().isEmpty()) {
            // In the shown code, state only moves to Created on a start signal and back to Null
            // after three failed checks.
            if (state == State.Null) {
                CastLog.warn("MediaRender", "service is not started. Start service firstly");
                exchanger.startRenderService();
                // Only the latest URL is kept. Returns false because nothing is loaded yet.
                pendingUrl = url;
                pendingMeta = pinfo;
                pendingAirplay = isAirplay;
                return false;
            } else {
                VersionLogger.logVersion();
                sendEcho(false);
                // Cleared so that a later start signal cannot replay a URL that was already sent.
                pendingUrl = null;
                exchanger.setUrl(url, pinfo, isAirplay);
                play();
                return true;
            }
        } else {
            CastLog.error("MediaRender", "received empty url");
            return false;
        }
    }

    @Override
    protected void platformPlay() {
        exchanger.play();
    }

    @Override
    protected void platformStop() {
        exchanger.stop();
    }

    @Override
    protected void platformPause() {
        exchanger.pause();
    }

    @Override
    protected void platformSeekTo(int offset) {
        exchanger.seekTo(offset);
    }

    private void handleSendEcho() {
        exchanger.echo();
        // Drops queued echoes so only the one rescheduled below remains, which keeps a single loop
        // running.
        taskQueue.removeMessages(TaskId.SendEcho.ordinal(), echoHandler);
        sendEcho(true);
    }

    // 连续三次未收到回应则认为远程渲染进程不存在
    private void handleCheckEchoFailure() {
        ++echoFailures;
        // Three checks with no reply in between raise the count to 1, 2, 3. At 3 the state becomes
        // Null, the cache is dropped and queued echoes are removed, which ends the loop.
        if (echoFailures > 2) {
            CastLog.warn("MediaRender", "onCheckEchoFailure. remote render process seems not exist");
            state = State.Null;
            pendingUrl = null;
            taskQueue.removeMessages(TaskId.SendEcho.ordinal(), echoHandler);
        }

    }

    private void handleServiceStarted() {
        // A repeated start signal while Created is ignored, so the cached URL is not replayed.
        if (state != State.Null) {
            CastLog.info("MediaRender", "received service is already in use");
        } else {
            CastLog.info("MediaRender", "service is started");
            state = State.Created;
            echoFailures = 0;
            if (pendingUrl != null && pendingUrl.length() > 0) {
                CastLog.info("MediaRender", "playing cache url");
                // Re-enters the queue as a new SetUrl, which now takes the Created branch.
                setDataSource(pendingUrl, pendingMeta, pendingAirplay);
            }

        }
    }

    private void handleEchoReceived() {
        echoFailures = 0;
        // Removes every pending check, including the extra one queued by sendEcho(false).
        taskQueue.removeMessages(TaskId.CheckEchoFailure.ordinal(), echoHandler);
    }

    private LooperThread.MessageHandler echoHandler = new LooperThread.MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            TaskId taskId = TaskId.values()[msg.what];
            switch (taskId) {
                case SendEcho:
                    handleSendEcho();
                    break;

                case CheckEchoFailure:
                    handleCheckEchoFailure();
                    break;

                case SignalServiceStarted:
                    handleServiceStarted();
                    break;

                case SignalEchoReceived:
                    handleEchoReceived();
                    break;
            }
        }
    };

    private enum State {
        Null, Created, Started, Stopped, Reset
    }

    private enum TaskId {
        SendEcho, CheckEchoFailure, SignalServiceStarted, SignalEchoReceived;
    }
}
