/*
 * Base for objects that own one Player and receive its events. A subclass sets playerType and
 * isLocal, then calls createPlayer, which builds the matching backend and registers this object as
 * its listener, so callbacks come back here. The wrapper methods delegate control to that player.
 * Size changes are only logged and cues are ignored, while the remaining PlayerListener callbacks
 * and onMessage are left abstract for subclasses.
 */
package com.obrilor.mediarender.player.proxy2;

import android.content.Context;
import android.util.Log;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.api.PlayerUiListener;
import com.obrilor.mediarender.player.impl.DefaultPlayer;
import com.obrilor.mediarender.player.impl.PlayerProxy;
import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public abstract class BasePlayerProxy implements Player.PlayerListener, PlayerUiListener {
    protected boolean isLocal;
    protected Player player;
    protected Player.PlayerType playerType;
    private Context context;

    public BasePlayerProxy(Context context) {
        this.context = context;
    }

    public void createPlayer() {
        // A null playerType makes this switch throw NullPointerException, so it must be set before
        // this call.
        switch (this.playerType) {
            case VIDEO_PLAYER:
                Log.i("BasePlayerProxy", "video player type, use MediaPlayer");
                this.player = new PlayerProxy(this.context, false, false, this.isLocal);
                this.player.setListener(this);
                return;
            case EXO_PLAYER:
                Log.i("BasePlayerProxy", "video player type, use ExoPlayer");
                // ExoPlayer buffers more (its fullBuffer flag true) only for a source that is not
                // local. The isLocal value is passed through as is.
                if (this.isLocal) {
                    this.player = new PlayerProxy(this.context, true, false, this.isLocal);
                } else {
                    this.player = new PlayerProxy(this.context, true, true, this.isLocal);
                }

                this.player.setListener(this);
                return;
            case AUDIO_PLAYER:
                Log.i("BasePlayerProxy", "audio player type");
                // Audio uses DefaultPlayer, and isLocal has no effect on it.
                this.player = new DefaultPlayer(this.context);
                this.player.setListener(this);
                return;
            default:
                // An unknown type leaves player as it was, possibly null.
                Log.i("BasePlayerProxy", "unknown player type");
        }
    }

    /**
     * startPlayer, pausePlayer and seekPlayerTo need createPlayer to have made a player.
     * stopPlayer, resetPlayer and releasePlayer skip a null player.
     */
    public void startPlayer() {
        this.player.start();
    }

    public void pausePlayer() {
        this.player.pause();
    }

    @Override
    public void onVideoSizeChanged(Player source, int width, int height, int rotationDegrees) {
        Log.i("BasePlayerProxy", "onVideoSizeChanged: width is " + width + ", height is " + height + ", rotation is " + rotationDegrees);
    }

    @Override
    public void onCues(List<Cue> cues) {
    }

    public void stopPlayer() {
        if (this.player != null) {
            this.player.stop();
        }
    }

    public void resetPlayer() {
        if (this.player != null) {
            this.player.reset();
        }
    }

    public void releasePlayer() {
        if (this.player != null) {
            this.player.release();
        }
    }

    public void seekPlayerTo(int position) {
        Log.i("BasePlayerProxy", "seekTo " + position);
        // Logs the requested position before delegating to the player.
        this.player.seekTo(position);
    }
}
