/*
 * Connects a renderer with the app's render service through broadcasts. Commands go out as
 * broadcasts with the package set to this app. Replies arrive in onReceive, which either caches a
 * number or forwards an event to MediaRenderIndirect. registerReceiver must be called before any
 * reply can be seen. Position and duration are asynchronous: each getter sends a request and
 * returns the value cached from an earlier reply.
 */
package com.obrilor.cast.render;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.obrilor.cast.dlna.DidlUtils;
import com.obrilor.cast.util.AppReceivers;

public class MediaInfoExchanger extends BroadcastReceiver {
    private final Context context;

    private final MediaRenderIndirect renderer;

    /**
     * Both stay 0 until the first reply arrives, so the first getter calls return 0.
     */
    private int duration = 0;
    private int position = 0;

    MediaInfoExchanger(Context context, MediaRenderIndirect renderer) {
        this.context = context;
        this.renderer = renderer;
    }

    /**
     * The URL and metadata are added only when they are non-null, while FROMAIRPLAY is always set.
     * Setting the package limits delivery to components in this app.
     */
    private void sendSetUrl(String url, String metadata, boolean fromAirplay) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.castapp.remoterender.seturl");
        if (url != null) {
            intent.putExtra("PARAM1", url);
        }

        if (metadata != null) {
            DidlUtils.putDidlMetadataIntoIntent(metadata, intent);
        }

        intent.putExtra("FROMAIRPLAY", fromAirplay);
        intent.setPackage(this.context.getPackageName());
        this.context.sendBroadcast(intent);
    }

    /**
     * Values go into the PARAM1 and PARAM2 string extras, and a null parameter is left out
     * entirely.
     */
    private void sendActionWithParams(String action, String param1, String param2) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (param1 != null) {
            intent.putExtra("PARAM1", param1);
        }

        if (param2 != null) {
            intent.putExtra("PARAM2", param2);
        }

        intent.setPackage(this.context.getPackageName());
        this.context.sendBroadcast(intent);
    }

    @SuppressWarnings("SameParameterValue")
    private void sendActionWithParam(String action, String param) {
        this.sendActionWithParams(action, param, null);
    }

    private void sendAction(String action) {
        this.sendActionWithParams(action, null, null);
    }

    /**
     * Listens for all twelve reply actions that onReceive handles.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.castapp.remoterender.servicestarted");
        filter.addAction("android.intent.action.castapp.remoterender.duration");
        filter.addAction("android.intent.action.castapp.remoterender.position");
        filter.addAction("android.intent.action.castapp.remoterender.started");
        filter.addAction("android.intent.action.castapp.remoterender.stopped");
        filter.addAction("android.intent.action.castapp.remoterender.reset");
        filter.addAction("android.intent.action.castapp.remoterender.paused");
        filter.addAction("android.intent.action.castapp.remoterender.echoans");
        filter.addAction("android.intent.action.castapp.remoterender.error");
        filter.addAction("android.intent.action.castapp.remoterender.onplay");
        filter.addAction("android.intent.action.castapp.remoterender.oncomplete");
        filter.addAction("android.intent.action.castapp.remoterender.powerdown");
        // Only the app's own render service may answer.
        AppReceivers.registerNotExported(this.context, this, filter);
    }

    /**
     * Sent to this app's package like every other command, so only the app's own render service
     * can start on it.
     */
    void startRenderService() {
        this.sendAction("start_castapp_remote_render_service");
    }

    /**
     * Returns the value from the last reply, one round trip old. If the last reply was 12000,
     * 12000 is returned while a fresh request goes out.
     */
    public int getPosition() {
        this.sendAction("android.intent.action.castapp.remoterender.getpos");
        return this.position;
    }

    public int getDuration() {
        this.sendAction("android.intent.action.castapp.remoterender.getduration");
        return this.duration;
    }

    void setUrl(String url, String metadata, boolean fromAirplay) {
        this.sendSetUrl(url, metadata, fromAirplay);
    }

    void play() {
        this.sendAction("android.intent.action.castapp.remoterender.play");
    }

    void stop() {
        this.sendAction("android.intent.action.castapp.remoterender.stop");
    }

    void pause() {
        this.sendAction("android.intent.action.castapp.remoterender.pause");
    }

    /**
     * The position is sent as a decimal string in PARAM1, so 5000 becomes "5000".
     */
    void seekTo(int pos) {
        this.sendActionWithParam("android.intent.action.castapp.remoterender.seekto", "" + pos);
    }

    void echo() {
        this.sendAction("android.intent.action.castapp.remoterender.echo");
    }

    /**
     * Actions are compared without regard to case. For duration and position, PARAM1 goes through
     * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException. Missing
     * error extras read as -1. For onplay, FROMAIRPLAY defaults to true and MEDIATYPE to 0, and
     * FROMAIRPLAY is put in the bundle before the other extras are copied. Actions not listed here
     * are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.duration")) {
            this.duration = Integer.parseInt(intent.getStringExtra("PARAM1"));
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.position")) {
            this.position = Integer.parseInt(intent.getStringExtra("PARAM1"));
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.started")) {
            this.renderer.signalStarted();
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.stopped")) {
            String stopType = intent.getStringExtra("PARAM1");
            this.renderer.signalStopped(stopType);
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.reset")) {
            this.renderer.signalReset();
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.paused")) {
            this.renderer.signalPaused();
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.error")) {
            int errorType = intent.getIntExtra("ERRORTYPE", -1);
            int errorValue = intent.getIntExtra("ERRORVALUE", -1);
            this.renderer.signalError(errorType, errorValue);
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.onplay")) {
            boolean fromAirplay = intent.getBooleanExtra("FROMAIRPLAY", true);
            int mediaType = intent.getIntExtra("MEDIATYPE", 0);
            Bundle extra = new Bundle();
            extra.putBoolean("FROMAIRPLAY", fromAirplay);
            DidlUtils.copyIntentExtrasToBundle(extra, intent);
            this.renderer.signalOnPlay(mediaType, extra);
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.oncomplete")) {
            this.renderer.signalOnComplete();
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.powerdown")) {
            this.renderer.signalPowerDown();
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.servicestarted")) {
            this.renderer.signalServiceStarted();
        } else if (action.equalsIgnoreCase("android.intent.action.castapp.remoterender.echoans")) {
            this.renderer.signalEchoReceived();
        }
    }
}
