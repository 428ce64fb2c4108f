/*
 * Drives one medium at a time through the State values Null, Created, Preparing, Prepared, Playing
 * and Paused. setUrl drops whatever played before and picks a path by media type: pictures go to
 * an HttpDownloaderNIOImpl that writes into a byte buffer, and everything else goes to a new
 * MediaPlayer that prepares asynchronously. Downloader results and most MediaPlayer events are
 * posted to the service, which later calls back onMediaPrepared or onMediaUpdate. A play request
 * that arrives before preparation ends is stored in playWhenPrepared and carried out once Prepared
 * is reached.
 */
package com.obrilor.mediarender.remotemediarender.render;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;

import com.obrilor.mediarender.remote.MediaTypeRetriever;
import com.obrilor.mediarender.remotemediarender.player.AdPlayer;
import com.obrilor.mediarender.remotemediarender.player.PlayerErrorCodes;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface.State;
import com.obrilor.mediarender.utils.BitmapDecoder;
import com.obrilor.mediarender.utils.http.Downloader;
import com.obrilor.mediarender.utils.http.HttpDownloaderNIOImpl;

import java.io.ByteArrayOutputStream;

/**
 * Runs the MediaRenderService's player on its handler thread and reports each state change and
 * player event back to the service. Video and audio play in a MediaPlayer; a picture is downloaded
 * and handed to the listeners as the prepared Bitmap.
 */
class PlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, Downloader.Listener {
    private final MediaRenderService service;
    private final Context context;
    private MediaPlayer player;
    /**
     * Set only while a picture download is open. onMediaPrepared uses it to tell a picture load
     * from a video load.
     */
    private Downloader picture;
    /**
     * The buffer the downloader fills; onProgress decodes it once the download is complete.
     */
    private ByteArrayOutputStream pictureData;
    private State state = State.Null;
    private Bundle metaData;
    /**
     * Kept so that a player created later by setUrl gets the current surface.
     */
    private SurfaceHolder display;
    private AdPlayer adPlayer;
    /**
     * The last percent from onBufferingUpdate, reset to 0 for each new url.
     */
    private int bufferingPercent;
    /** A play that came while the media was still preparing; it starts once prepared. */
    private boolean playWhenPrepared;

    PlayerManager(MediaRenderService service, Context context) {
        this.service = service;
        this.context = context;
    }

    /**
     * The old state is saved before it is overwritten, so the service gets both ends of the
     * transition. Every transition except the one in onMediaPrepared goes through here.
     */
    private void setState(State newState) {
        State oldState = state;
        state = newState;
        Log.i("PlayerManager", oldState + " -> " + newState);
        service.notifyStateChanged(oldState, newState);
    }

    /**
     * Releasing first means a new url always replaces the old medium. Clearing playWhenPrepared
     * keeps a play meant for the old medium from starting the new one.
     */
    void setUrl(String url, Bundle meta) {
        releasePlayer();
        metaData = meta;
        bufferingPercent = 0;
        playWhenPrepared = false;
        // Pictures skip MediaPlayer: the state moves to Created and then to Preparing at once, and
        // the result arrives through onProgress.
        if (MediaTypeRetriever.getMediaType(url, meta) == com.obrilor.mediarender.remote.MediaRenderServiceInterface.MediaType.IMAGETYPE) {
            setState(State.Created);
            setState(State.Preparing);
            pictureData = new ByteArrayOutputStream();
            picture = new HttpDownloaderNIOImpl(url, pictureData);
            picture.setListener(this);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            player.setDataSource(context, Uri.parse(url));
        } catch (Exception e) {
            Log.e("PlayerManager", "setDataSource failed: " + e);
            service.postMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, -4097, e.getMessage());
            return;
        }
        // Applies a surface that was attached before this url arrived; setDisplay handles a
        // surface that arrives later.
        if (display != null) {
            player.setDisplay(display);
        }
        setState(State.Created);
        prepare();
    }

    /**
     * The guard means only a Created player is prepared; a second call while Preparing does
     * nothing.
     */
    void prepare() {
        if (player != null && state == State.Created) {
            setState(State.Preparing);
            player.prepareAsync();
        }
    }

    void setAdPlayer(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    void play() {
        // Example: play during Preparing sets the flag and returns. onPrepared then calls play
        // again, which now sees Prepared, clears the flag and starts.
        playWhenPrepared = state == State.Created || state == State.Preparing;
        // For a picture, player is null, so only the state moves to Playing.
        if (state == State.Prepared || state == State.Paused) {
            if (player != null) {
                player.start();
            }
            setState(State.Playing);
        }
    }

    void pause() {
        playWhenPrepared = false;
        if (state == State.Playing) {
            if (player != null) {
                player.pause();
            }
            setState(State.Paused);
        }
    }

    /** A stopped player stays prepared at the start of its media, so play starts it again. */
    void stop() {
        playWhenPrepared = false;
        // Uses pause and seekTo(0) rather than MediaPlayer.stop, which would require preparing
        // again before start.
        if (state == State.Playing || state == State.Paused) {
            if (player != null) {
                player.pause();
                player.seekTo(0);
            }
            setState(State.Prepared);
        }
    }

    /**
     * Reports Null even when the state is already Null.
     */
    void reset() {
        releasePlayer();
        metaData = null;
        setState(State.Null);
    }

    void seekTo(int position) {
        // Ignored in Null, Created and Preparing. The result comes back through onSeekComplete.
        if (player != null && (state == State.Playing || state == State.Paused || state == State.Prepared)) {
            player.seekTo(position);
        }
    }

    void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    void onMediaPrepared(Object media) {
        // Accepts only a picture that is still preparing. A result for a video (picture null), or
        // one that arrives after setUrl or reset moved on, is dropped.
        if (picture == null || state != State.Preparing) {
            return;
        }
        closePicture();
        State oldState = state;
        // The state is set directly so that the service receives the prepared object through
        // notifyPreparedWithObject instead of setState's plain notice.
        state = State.Prepared;
        service.notifyPreparedWithObject(oldState, State.Prepared, media);
        if (playWhenPrepared) {
            play();
        }
    }

    void onMediaUpdate(Object media) {
        // The old and new state are the same; only the object changes.
        service.notifyUpdateWithObject(state, state, media);
    }

    State getState() {
        return state;
    }

    Bundle getMetaData() {
        return metaData;
    }

    /** Busy only while the media prepares; commands then wait in the CommandScheduler. */
    boolean isReady() {
        return state != State.Preparing;
    }

    int getPosition() {
        // Both values are 0 until the media is prepared. They are always 0 for pictures, since
        // player is null.
        return hasMedia() ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return hasMedia() ? player.getDuration() : 0;
    }

    int getBufferingPercent() {
        return bufferingPercent;
    }

    private boolean hasMedia() {
        return player != null && (state == State.Prepared || state == State.Playing || state == State.Paused);
    }

    /**
     * Covers both the MediaPlayer and the picture download, whichever one is current.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        closePicture();
    }

    private void closePicture() {
        if (picture != null) {
            picture.close();
            // Detaching the listener stops the closed download from reporting to this manager.
            picture.removeListener(this);
            picture = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The checks drop callbacks from an earlier player and any prepare that setUrl or reset
        // has overtaken.
        if (mp == player && state == State.Preparing) {
            setState(State.Prepared);
            if (playWhenPrepared) {
                play();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        service.postMediaComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        service.postMediaError(what, extra, null);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        service.postMediaInfo(what, extra);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        service.postMediaSeekComplete();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        service.postVideoSizeChanged(width, height);
    }

    /** The downloaded picture goes to the service's thread through postMediaPrepared. */
    @Override
    public void onProgress(int downloaded, int total) {
        // Earlier progress steps are ignored; the collected bytes are decoded only when downloaded
        // equals total.
        if (downloaded == total) {
            service.postMediaPrepared(BitmapDecoder.decodeBytes(pictureData.toByteArray()));
        }
    }

    @Override
    public void onError(int errorCode, String reason) {
        // Every download failure is reported as MEDIA_ERROR_UNKNOWN with ERROR_DOWNLOAD_FAIL,
        // whatever errorCode was.
        service.postMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, PlayerErrorCodes.ERROR_DOWNLOAD_FAIL, reason);
    }

    @Override
    public void onLength(int contentLength) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The percent is stored for getBufferingPercent and forwarded as info code 704, with the
        // percent as extra.
        bufferingPercent = percent;
        service.postMediaInfo(704, percent);
    }
}
