/*
 * Declares the renderer's public API and its State and MediaType enums, and holds the single
 * MediaRenderService instance. initialize must run before getInstance: its first call sets up
 * MediaEnvironment and builds the instance, later calls do nothing, and getInstance returns null
 * until it has run.
 */
package com.obrilor.mediarender.remotemediarender.render;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.obrilor.mediarender.remotemediarender.player.AdPlayer;
import com.obrilor.mediarender.utils.MediaEnvironment;

public abstract class MediaRenderServiceInterface {
    /**
     * Of these, notifyStateChanged reports Null, Prepared, Playing and Paused to listeners;
     * Created and Preparing produce no callback.
     */
    public enum State{
        Null,
        Created,
        Preparing,
        Prepared,
        Playing,
        Paused
    };

    /**
     * Typed as the concrete service so that only initialize creates it; it is never cleared once
     * set.
     */
    private static MediaRenderService instance;

    /**
     * before call MediaRenderServiceInterface.getInstance, initialize the singleton instance
     * @param context
     */
    public static void initialize(Context context) {
        if (instance == null) {
            MediaEnvironment.setupEnvironment(context,"RemoteMediaRender");
            instance = new MediaRenderService(context);
        }
    }

    /**
     *  call initialize before MediaRenderServiceInterface.getInstance
     * @return singleton MediaRender instance
     */
    public static MediaRenderServiceInterface getInstance() {
        return instance;
    }

    public abstract int getPosition();

    public abstract void seekTo(int position, boolean insertFront);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setAdPlayer(AdPlayer adPlayer);

    public abstract void addListener(MediaRenderListener listener);

    public abstract void setUrl(String url, Bundle mediaMeta,boolean insertFront);

    public abstract void prepare(boolean insertFront);

    public abstract int getDuration();

    /**
     * MediaRenderService converts MediaTypeRetriever's result to this enum by ordinal, so the
     * constant order must stay aligned with that enum.
     */
    static public enum MediaType {
        VIDEOTYPE,
        AUDIOTYPE,
        IMAGETYPE,
        UNKNOWN
    }

    public abstract void removeListener(MediaRenderListener listener);

    public abstract void play(boolean insertFront);

    public abstract boolean isReady();

    public abstract void stop(boolean insertFront);

    public abstract State getState();

    public abstract void pause(boolean insertFront);

    public abstract boolean isIdle();

    public abstract int getBufferingPercent();
}
