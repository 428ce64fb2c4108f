/*
 * Adapts android.media.MediaPlayer to the project's player interface. Each control call goes
 * straight to one MediaPlayer built in the constructor, and each MediaPlayer event is forwarded to
 * the inherited listener with this wrapper as the source. Callers follow MediaPlayer's own order:
 * set a data source, prepare (which runs asynchronously), wait for onPrepared, then start, pause,
 * seek or stop. After release the player reference is null, so every control call becomes a no-op
 * and the getters return 0 or false. On API 16 and later, timed-text events are also turned into
 * cue lists for the listener.
 */
package com.obrilor.mediarender.player.exoplayer;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.obrilor.mediarender.player.api.MediaInfo;
import com.google.android.exoplayer2.text.Cue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrap the MediaPlayer in the Player interface.
 */

public final class MediaPlayerWrapper extends BasePlayer implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MediaPlayerWrapper";
    /**
     * The single MediaPlayer. It is null only after release(), which is the case every method's
     * null check guards against.
     */
    private MediaPlayer player;
    private MediaPlayer.OnTimedTextListener timedTextListener;
    /**
     * Subtitle descriptions recorded by the two-argument setDataSource; each such call clears and
     * refills the list.
     */
    private List<MediaInfo> subtitles = new ArrayList<>();

    public MediaPlayerWrapper() {
        player = new MediaPlayer();
        // Registering this object for all five events routes them to the on* methods at the end of
        // the class.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        // OnTimedTextListener exists from API 16 (Jelly Bean), so the listener is only built and
        // registered there and stays null on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            timedTextListener = new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                    // Each timed-text event becomes a one-cue list holding the event's whole text;
                    // a null event (no text to show) becomes an empty list, which clears the cues.
                    List<Cue> cues = new ArrayList<>();
                    if (text != null)
                        cues.add(new Cue(text.getText()));
                    MediaPlayerWrapper.this.listener.onCues(cues);
                }
            };
            player.setOnTimedTextListener(timedTextListener);
        }
    }

    @Override
    public void setDisplayView(View displayView) {
        if (displayView == null || player == null)
            return;

        // A SurfaceView supplies a holder for setDisplay. Any other view is cast to TextureView,
        // and its SurfaceTexture is wrapped in a new Surface. If the holder or texture is not
        // available yet, only an error is logged and no output is set.
        if (displayView instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) displayView).getHolder();
            if (holder != null)
                player.setDisplay(holder);
            else
                Log.e(TAG, "setDisplay: surfaceHolder is null");
        } else {
            SurfaceTexture holder = ((TextureView) displayView).getSurfaceTexture();
            if (holder != null)
                player.setSurface(new Surface(holder));
            else
                Log.e(TAG, "setDisplay: surfaceTexture is null");
        }

        // Keeps the screen on during playback; it is applied even when no output surface was set
        // above.
        player.setScreenOnWhilePlaying(true);
    }

    @Override
    public void setDataSource(String url) throws IOException {
        if (player == null)
            return;

        player.setDataSource(url);
    }

    @Override
    public void setDataSource(String url, List<String> subtitleList) throws IOException{
        if (player == null) {
            return;
        }
        // Only the video url goes to MediaPlayer; the subtitle urls are only stored in the
        // subtitles list.
        player.setDataSource(url);
        if (subtitles != null && subtitles.size() > 0) {
            subtitles.clear();
        }
        // Numbering starts at 1 and is used for both the title suffix and mediaType, so three urls
        // give types 1, 2 and 3 in list order. An empty subtitleList leaves the list empty.
        int i = 1;
        for (String subUrl : subtitleList) {
            MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.mediaTitle = "字幕" + i;
            mediaInfo.mediaType = i;
            mediaInfo.mediaDesc = "subrip";
            mediaInfo.mediaUrl = subUrl;
            mediaInfo.mediaCover = "";
            mediaInfo.mediaDuration = 0;
            subtitles.add(mediaInfo);
            i++;
        }
    }

    @Override
    public void prepare() {
        if (player == null)
            return;

        // Prepare runs asynchronously: it returns at once and readiness is reported later through
        // onPrepared, so start should wait for that callback.
        player.prepareAsync();
    }

    @Override
    public void start() {
        if (player == null)
            return;

        player.start();
    }

    @Override
    public void pause() {
        if (player == null)
            return;

        player.pause();
    }

    @Override
    public void stop() {
        if (player == null)
            return;

        player.stop();
    }

    @Override
    public void reset() {
        if (player == null)
            return;

        player.reset();
    }

    @Override
    public void release() {
        if (player != null)
            player.release();

        // Nulling the field makes every later call a no-op instead of touching a released
        // MediaPlayer.
        player = null;
    }

    @Override
    public void seekTo(int msec) {
        if (player == null)
            return;

        player.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        if (player == null)
            return 0;

        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (player == null)
            return 0;

        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        if (player != null)
            return player.isPlaying();
        else
            return false;
    }

    @Override
    public int getVideoWidth() {
        if (player == null)
            return 0;

        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        if (player == null)
            return 0;

        return player.getVideoHeight();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.listener.onCompletion(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared: listener is " + listener);
        this.listener.onPrepared(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.listener.onError(this, what, extra);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        this.listener.onInfo(this, what, extra);
        // Every info event is reported to MediaPlayer as handled after being forwarded.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        this.listener.onSeekComplete(this);
    }

}
