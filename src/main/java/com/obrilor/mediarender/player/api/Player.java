/*
 * Common contract for the player backends that BasePlayerProxy creates. It covers loading a
 * source, optionally with local subtitle paths, preparing, start, pause and seek control, position
 * and size queries, and binding a display view. The backend reports events back through
 * PlayerListener, including subtitle cues and video size with rotation. The nested enums choose
 * the view kind and the backend kind.
 */
package com.obrilor.mediarender.player.api;

import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.io.IOException;
import java.util.List;

public interface Player {
    int getDuration();

    int getCurrentPosition();

    int getBufferedPosition();

    boolean isPlaying();

    void stop();

    void prepare();

    void release();

    void reset();

    void seekTo(int position);

    void setDataSource(String url) throws IOException;
    void setDataSource(String url, List<String> localSubtitles) throws IOException;

    void setDisplayView(View view);

    void setListener(PlayerListener playerListener);

    void start();

    void pause();

    int getVideoWidth();

    int getVideoHeight();

    void setSpeed(float speed);

    public enum DisplayType {
        SURFACE_VIEW,
        TEXTURE_VIEW
    }

    /**
     * BasePlayerProxy.createPlayer switches on this value to build a PlayerProxy or a
     * DefaultPlayer.
     */
    public enum PlayerType {
        VIDEO_PLAYER,
        EXO_PLAYER,
        AUDIO_PLAYER
    }

    public interface PlayerListener {
        /**
         * what and extra carry the implementation's info codes, as MediaPlayer's onInfo gives them.
         */
        void onInfo(Player player, int what, int extra);
        void onVideoSizeChanged(Player player, int width, int height, int rotationDegrees);

        void onCues(List<Cue> cues);

        void onCompletion(Player player);

        void onError(Player player, int what, int extra);

        void onPrepared(Player player);

        void onSeekComplete(Player player);
    }
}
