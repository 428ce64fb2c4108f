/*
 * Connects the app's broadcasts to a media renderer. Commands arrive as broadcasts and go to
 * either the MediaRenderServiceInterface singleton or a DefaultRemoteRender, chosen once by
 * useOldPlayer. Renderer callbacks go back out as broadcasts limited to the app's own package. It
 * also runs an idle timer on the shared MessageThread: construction and each reset arm a 30-second
 * KillSelf message plus a progress log every second, and the start of playback cancels both. When
 * the timer fires, it broadcasts the stop-service action and re-arms itself every second.
 */
package com.obrilor.mediarender.remotemediarender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.obrilor.cast.util.AppReceivers;
import com.obrilor.mediarender.remote.DefaultRemoteRender;
import com.obrilor.mediarender.remote.RemoteRenderControl;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderListener;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.utils.MessageThread;

/**
 * One object is both the receiver for the command actions and the listener on the chosen backend,
 * so commands and callbacks always take the same useOldPlayer branch.
 */
public class RemoteRenderProxy extends BroadcastReceiver implements MediaRenderListener {
    private final Context context;
    /**
     * Assigned false in the constructor, so every branch below takes the renderer path.
     */
    private final boolean useOldPlayer;

    /**
     * Set only when useOldPlayer is false and null otherwise, so every use of it must stay behind
     * that flag.
     */
    private RemoteRenderControl renderer;

    private final MessageThread scheduler = MessageThread.getInstance();
    /**
     * One handler serves all three timer tasks. message.what carries a TaskId ordinal, which
     * values()[what] turns back into the enum, so the enum order must match the ordinals of
     * messages already queued.
     */
    private final MessageThread.MessageHandler killCallback = new MessageThread.MessageHandler() {
        @Override
        public void handleMessage(Message message) {
            TaskId taskId = TaskId.values()[message.what];
            switch (taskId) {
                case KillSelf:
                    killSelf();
                    break;

                case CancelKillSelf:
                    cancelKill();
                    break;

                case CheckKillProgress:
                    checkKillProgress(message.arg1);
                    break;
            }
        }
    };

    private final SharedPreferences prefs;

    /**
     * Arms the kill after delayMs and starts the once-a-second progress log, stamped with the
     * current time truncated to int. The truncation is harmless because checkKillProgress
     * subtracts two truncated values, and int subtraction wraps the same way, so the difference
     * stays correct.
     */
    private void scheduleKillSelf(long delayMs) {
        Message message = Message.obtain();
        message.what = TaskId.KillSelf.ordinal();
        scheduler.sendMessageDelayed(message, killCallback, delayMs);

        scheduleKillCheck((int)System.currentTimeMillis());
    }

    /**
     * The listener is attached and the receiver registered before the kill timer starts and before
     * servicestarted goes out, so senders answering that broadcast find the command actions
     * already handled.
     */
    RemoteRenderProxy(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("OrangePlayer", 0);
        useOldPlayer = false;
        Log.i("RemoteRender", "try " + (useOldPlayer ? "old" : "orange") + " player");

        if (useOldPlayer) {
            MediaRenderServiceInterface.initialize(context);
            MediaRenderServiceInterface.getInstance().addListener(this);
        } else {
            renderer = DefaultRemoteRender.getInstance(context);
            renderer.setListener(this);
        }

        registerActions();

        scheduleKillSelf(KILL_MYSELF_INTERVAL);

        notifyServiceStarted();
    }

    private void sendAction(String actionName) {
        sendActionWithParams(actionName, null, null);
    }

    private void sendActionWithParam(String actionName, String param1) {
        sendActionWithParams(actionName, param1, null);
    }

    /**
     * Null parameters are left out of the Intent rather than sent as null extras, and setPackage
     * limits delivery to this app's own package.
     */
    private void sendActionWithParams(String actionName, String param1, String param2) {
        Intent intent = new Intent();
        intent.setAction(actionName);
        if (param1 != null) {
            intent.putExtra("PARAM1", param1);
        }

        if (param2 != null) {
            intent.putExtra("PARAM2", param2);
        }

        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Idle time in milliseconds (30 000) before the service asks to be stopped.
     */
    private static final int KILL_MYSELF_INTERVAL = 30*1000;


    private enum TaskId {
        KillSelf,
        CheckKillProgress,
        CancelKillSelf
    }

    /**
     * checkKillProgress re-posts this every second, so one chain runs until cancelKill or killSelf
     * removes it.
     */
    private void scheduleKillCheck(int startTime) {
        Message message = Message.obtain();
        message.what = TaskId.CheckKillProgress.ordinal();
        message.arg1 = startTime;
        scheduler.sendMessageDelayed(message, killCallback, 1000);
    }

    /**
     * Logs the remaining time as interval minus elapsed: with startTime 1000 and now 6000, diff is
     * 30000 - 6000 + 1000 = 25000, logged as 25s. It clears any queued check before posting the
     * next one, so only one check chain stays pending.
     */
    private void checkKillProgress(int startTime) {
        int now = (int)System.currentTimeMillis();
        int diff = KILL_MYSELF_INTERVAL - now + startTime;
        Log.i("RemoteRender", "will kill my self pid: " + Process.myPid() + " " + diff/1000 + "s later");
        scheduler.removeMessages(TaskId.CheckKillProgress.ordinal(), killCallback);
        scheduleKillCheck(startTime);
    }

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.castapp.remoterender.seturl");
        filter.addAction("android.intent.action.castapp.remoterender.play");
        filter.addAction("android.intent.action.castapp.remoterender.pause");
        filter.addAction("android.intent.action.castapp.remoterender.stop");
        filter.addAction("android.intent.action.castapp.remoterender.seekto");
        filter.addAction("android.intent.action.castapp.remoterender.getpos");
        filter.addAction("android.intent.action.castapp.remoterender.getduration");
        filter.addAction("android.intent.action.castapp.remoterender.echo");
        // Only the app's own senders may drive the renderer.
        AppReceivers.registerNotExported(context, this, filter);
    }

    /**
     * Cancels through the scheduler queue instead of calling cancelKill directly, so the removal
     * runs in the same handler as the kill messages it removes.
     */
    private void postCancelKill() {
        Message message = Message.obtain();
        message.what = TaskId.CancelKillSelf.ordinal();
        scheduler.sendMessage(message, killCallback);
    }

    /**
     * Requests a stop with the stop_castapp_remote_render_service broadcast, which
     * ServiceEntryReceiver answers with stopService. It then re-arms the kill one second out, so
     * the request repeats each second until the process ends or a CancelKillSelf clears it.
     */
    private void killSelf() {
        Log.i("RemoteRender", "will kill myself pid: " + Process.myPid());
        sendAction("stop_castapp_remote_render_service");
        scheduler.removeMessages(TaskId.CheckKillProgress.ordinal(), killCallback);
        scheduleKillSelf(1000);
    }

    /**
     * Removes both the pending kill and the progress chain; a later onReset arms them again.
     */
    private void cancelKill() {
        Log.i("RemoteRender", "cancel kill myself with pid: " + Process.myPid());
        scheduler.removeMessages(TaskId.KillSelf.ordinal(), killCallback);
        scheduler.removeMessages(TaskId.CheckKillProgress.ordinal(), killCallback);
    }

    void notifyServiceStarted() {
        sendAction("android.intent.action.castapp.remoterender.servicestarted");
    }

    /**
     * stopType is sent as its decimal string in PARAM1.
     */
    @Override
    public void onStopped(int stopType) {
        Log.i("RemoteRender", "onStopped: stopType is " + stopType);
        String cmd = "android.intent.action.castapp.remoterender.stopped";
        String param = "" + stopType;
        sendActionWithParam(cmd, param);
    }

    @Override
    public void onStatusChanged(int playerStatus, int num) {}

    /**
     * The error codes go out as int extras under their own names, not through the PARAM1 string
     * path, and errorStr is not put in the broadcast.
     */
    @Override
    public void onError(int errorTypeNum, int errorValueNum, String errorStr) {
        Log.i("RemoteRender", "onError: errorType is " + errorTypeNum + " errorValue" + errorValueNum);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.castapp.remoterender.error");
        intent.putExtra("ERRORTYPE", errorTypeNum);
        intent.putExtra("ERRORVALUE", errorValueNum);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Playback starting cancels the idle kill before anything else. extras must be non-null.
     * TITLE, URL and PROTOCOLINFO are dropped when missing or empty, while FROMAIRPLAY is always
     * sent and is false when absent from extras.
     */
    @Override
    public void onPlay(int type, Bundle extras) {
        postCancelKill();
        Intent intent = new Intent();
        intent.setAction("android.intent.action.castapp.remoterender.onplay");
        Log.i("RemoteRender", "OnPlay: mediaType is " + type);
        intent.putExtra("MEDIATYPE", type);

        String title = extras.getString("TITLE");
        String url = extras.getString("URL");
        String protocolInfo = extras.getString("PROTOCOLINFO");
        boolean fromAirplay = extras.getBoolean("FROMAIRPLAY");

        if (title != null && title.length() > 0) {
            intent.putExtra("TITLE", title);
        }
        if (url != null && url.length()> 0) {
            intent.putExtra("URL", url);
        }
        if (protocolInfo != null && protocolInfo.length() > 0) {
            intent.putExtra("PROTOCOLINFO", protocolInfo);
        }
        intent.putExtra("FROMAIRPLAY", fromAirplay);

        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onStateChanged(MediaRenderServiceInterface mediaRenderService, int newState, int oldState) {

    }

    @Override
    public void onAttached(Object mediaRenderService) {}

    @Override
    public void onPowerDown() {
        String cmd = "android.intent.action.castapp.remoterender.powerdown";
        sendAction(cmd);
    }

    @Override
    public void onDetached(Object mediaRenderService) {}

    /**
     * The duration broadcast is sent before the started broadcast, with the duration read from the
     * active backend.
     */
    @Override
    public void onStarted() {
        int duration = 0;
        if (useOldPlayer) {
            duration = MediaRenderServiceInterface.getInstance().getDuration();
        } else {
            duration = renderer.getDuration();
        }

        Log.i("RemoteRender", "onStarted");
        String cmd = "android.intent.action.castapp.remoterender.duration";
        String param = "" + duration;
        sendActionWithParam(cmd, param);

        cmd = "android.intent.action.castapp.remoterender.started";
        sendAction(cmd);
    }

    /**
     * After a reset, the 30-second idle countdown is armed again, as at construction.
     */
    @Override
    public void onReset() {
        Log.i("RemoteRender", "onReset: ");
        String cmd = "android.intent.action.castapp.remoterender.reset";
        sendAction(cmd);

        scheduleKillSelf(KILL_MYSELF_INTERVAL);
    }

    @Override
    public void onPaused() {
        String cmd = "android.intent.action.castapp.remoterender.paused";
        sendAction(cmd);
    }

    @Override
    public void onCompleted() {
        Log.i("RemoteRender", "onCompleted: ");
        String cmd = "android.intent.action.castapp.remoterender.oncomplete";
        sendAction(cmd);
    }

    /**
     * Sends the same position broadcast that a getpos request gets, with the position as a decimal
     * string in PARAM1.
     */
    @Override
    public void reportPosition() {
        int pos = useOldPlayer ? MediaRenderServiceInterface.getInstance().getPosition() : renderer.getPosition();
        String cmd = "android.intent.action.castapp.remoterender.position";
        String param = "" + pos;
        sendActionWithParam(cmd, param);
    }

    @Override
    public String getName() {
        return "RemoteRenderProxy";
    }

    /**
     * Dispatches on the action string. Every branch matches an action added in registerActions,
     * and any other action falls through with no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String desc = null;
        if (action.equals("android.intent.action.castapp.remoterender.seturl")) {
            desc = "SetUrl";
            // The URL arrives in PARAM1, while TITLE and PROTOCOLINFO use their own extra names
            // and are copied only when present. FROMAIRPLAY defaults to true when the sender
            // leaves it out, unlike onPlay, where it defaults to false.
            String url = intent.getStringExtra("PARAM1");
            String title = intent.getStringExtra("TITLE");
            String protocolInfo = intent.getStringExtra("PROTOCOLINFO");
            boolean fromAirplay = intent.getBooleanExtra("FROMAIRPLAY", true);
            Bundle bundle = new Bundle();
            if (title != null || protocolInfo != null) {
                if (title != null) {
                    bundle.putString("TITLE", title);
                }

                if(protocolInfo != null) {
                    bundle.putString("PROTOCOLINFO", protocolInfo);
                }
            }

            bundle.putString("URL", url);
            bundle.putBoolean("FROMAIRPLAY", fromAirplay);
            if (useOldPlayer) {
                MediaRenderServiceInterface.getInstance().setUrl(url, bundle, false);
            } else {
                renderer.setUrl(url, bundle);
            }

        } else if (action.equals("android.intent.action.castapp.remoterender.play")) {
            desc = "Play";
            if (useOldPlayer) {
                MediaRenderServiceInterface.getInstance().play(false);
            } else {
                renderer.play();
            }
        } else if (action.equals("android.intent.action.castapp.remoterender.pause")) {
            desc = "Pause";
            if (useOldPlayer) {
                MediaRenderServiceInterface.getInstance().pause(false);
            } else {
                renderer.pause();
            }
        } else if (action.equals("android.intent.action.castapp.remoterender.stop")) {
            if (useOldPlayer) {
                MediaRenderServiceInterface.getInstance().stop(false);
            } else {
                renderer.stop(true);
            }
            desc = "Stop";
        } else if (action.equals("android.intent.action.castapp.remoterender.seekto")) {
            // PARAM1 must hold a decimal integer; if it is missing or not numeric,
            // Integer.parseInt throws.
            String cmd = intent.getStringExtra("PARAM1");
            if (useOldPlayer) {
                MediaRenderServiceInterface.getInstance().seekTo(Integer.parseInt(cmd), false);
            } else {
                renderer.seekTo(Integer.parseInt(cmd));
            }

            desc = "SeekTo";
        } else if (action.equals("android.intent.action.castapp.remoterender.getpos")) {
            // The query actions answer with a broadcast instead of changing playback, and they
            // leave desc null, so they are not logged.
            int pos = useOldPlayer ? MediaRenderServiceInterface.getInstance().getPosition() : renderer.getPosition();
            String cmd = "android.intent.action.castapp.remoterender.position";
            String param = "" + pos;
            sendActionWithParam(cmd, param);
        } else if (action.equals("android.intent.action.castapp.remoterender.getduration")) {
            int dura = useOldPlayer ? MediaRenderServiceInterface.getInstance().getDuration() : renderer.getDuration();
            String cmd = "android.intent.action.castapp.remoterender.duration";
            String param = "" + dura;
            sendActionWithParam(cmd, param);
        } else if (action.equals("android.intent.action.castapp.remoterender.echo")) {
            String cmd = "android.intent.action.castapp.remoterender.echoans";
            sendAction(cmd);
        }

        if (desc != null) {
            Log.i("RemoteRender", desc);
        }
    }
}
