/*
 * Routes remote playback commands to whichever player activity is registered as the client, and
 * launches the right activity when none is. prepare works out a media type, starts the video,
 * music or image activity if no client exists, and otherwise forwards the URL to the client. The
 * activity registers through setClient and reports progress through the on* callbacks, which
 * update playerStatus and relay to the RenderListener. playerStatus gates play, pause, seekTo and
 * the getters, so a command that arrives in a state that does not allow it is dropped. One
 * instance is shared through getInstance.
 */
package com.obrilor.mediarender.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DefaultRemoteRender implements RemoteRenderControl {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static DefaultRemoteRender instance;
    /**
     * Player activity currently registered; null from the launch of an activity until that
     * activity calls setClient.
     */
    private PlaybackListener.ExtendedPlaybackListener client;
    /**
     * Updated both by the commands in this class and by the state callbacks from the client.
     */
    private PlayerStatus playerStatus;
    private RenderListener listener;
    /**
     * Type and URL from the last prepare call that ran to its end; used to detect a media-type
     * switch and a repeated URL.
     */
    private MediaRenderServiceInterface.MediaType lastMediaType;
    private String lastUrl;
    private Context context;

    private enum PlayerStatus {
        NONE,
        SET_URL,
        PREPARING,
        PREPARED,
        PAUSED,
        STARTED,
        STOPPED
    }

    private DefaultRemoteRender(Context context) {
        this.context = context;
        setPlayerStatus(PlayerStatus.NONE);
    }

    /**
     * The first call fixes the Context used to launch activities; later calls return the same
     * instance and ignore their argument.
     */
    public static DefaultRemoteRender getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultRemoteRender(context);
        }
        return instance;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }


    @Override
    public void prepare(String url, Bundle meta) {
        // meta must be non-null, since it is read here before any check.
        Log.i("DefaultRemoteRender", "setUrl: protocolInfo is " + meta.getString("PROTOCOLINFO") + ", playerStatus is " + playerStatus);

        MediaRenderServiceInterface.MediaType mediaType = MediaTypeRetriever.getMediaType(url, meta);

        // When FROMAIRPLAY is set, the retriever's answer is replaced: a URL containing ".mp3"
        // anywhere becomes audio and anything else becomes video, so this path never yields image
        // or unknown.
        boolean fromAirplay = meta.getBoolean("FROMAIRPLAY");
        if (fromAirplay) {
            if (url.contains(".mp3")) {
                Log.i("DefaultRemoteRender", "setUrl: fromAirplay, audioType is set");
                mediaType = MediaRenderServiceInterface.MediaType.AUDIOTYPE;
            } else {
                Log.i("DefaultRemoteRender", "setUrl: fromAirplay, set videoType as default");
                mediaType = MediaRenderServiceInterface.MediaType.VIDEOTYPE;
            }
        }

        if (lastMediaType != null && lastMediaType != mediaType
                && client != null) {
            // 如果当前的mediaType和上一次的不同，先让上一个播放界面退出
            Log.i("DefaultRemoteRender", "setUrl: lastMediaType is " + lastMediaType + ", mediaType is " + mediaType);
            // The old client gets exit(true) and is dropped, so the client == null branch
            // below launches the activity for the new media type.
            client.exit(true);
            client = null;
        }

        if (client == null) {
            Log.i("DefaultRemoteRender", "setUrl: meta is " + meta);

            Log.i("DefaultRemoteRender", "setUrl: lastPlayingUrl is " + lastUrl + ", url is " + url + ", playerStatus is " + playerStatus);
            // SET_URL here means the activity launched for lastUrl has not registered yet.
            if (playerStatus == PlayerStatus.SET_URL
                    && lastUrl != null && lastUrl.equals(url)) {
                Log.w("DefaultRemoteRender", "setUrl: already setUrl, should ignore this");
                return;
            }
            // Reset first so the status stays NONE if no activity ends up being launched.
            setPlayerStatus(PlayerStatus.NONE);

            Intent intent = null;
            if (mediaType == MediaRenderServiceInterface.MediaType.VIDEOTYPE) {
                intent = new Intent(context, RemoteVideoActivity.class);
            } else if (mediaType == MediaRenderServiceInterface.MediaType.AUDIOTYPE) {
                intent = new Intent(context, RemoteMusicActivity.class);
            } else if (mediaType == MediaRenderServiceInterface.MediaType.IMAGETYPE) {
                intent = new Intent(context, RemoteImageActivity.class);
            } else {
                // Unknown type launches nothing; listener must be set here, because it is called
                // without a null check, and the early return leaves lastMediaType and lastUrl
                // unchanged.
                listener.onReset();
                setPlayerStatus(PlayerStatus.NONE);
                return;
            }
            // Needed to start an activity from a Context that is not itself an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", url);
            intent.putExtra("meta", meta);
            context.startActivity(intent);
            // Stays SET_URL until the new activity registers and reports a state, which is what
            // makes a repeat of the same URL get ignored above.
            setPlayerStatus(PlayerStatus.SET_URL);
        } else if (playerStatus == PlayerStatus.NONE) {
            client.prepare(url, meta);
            setPlayerStatus(PlayerStatus.SET_URL);
        } else if (playerStatus == PlayerStatus.SET_URL
                || playerStatus == PlayerStatus.PREPARING) {
            if (mediaType != MediaRenderServiceInterface.MediaType.IMAGETYPE) {
                Log.w("DefaultRemoteRender", "setUrl: ignore to avoid error -38");
            }
        } else if (playerStatus == PlayerStatus.PREPARED
                || playerStatus == PlayerStatus.STARTED
                || playerStatus == PlayerStatus.PAUSED
                || playerStatus == PlayerStatus.STOPPED) {
            Log.i("DefaultRemoteRender", "setUrl: stop before play new url");
            // SET_URL is set after stop and before prepare, so any STOPPED state reported during
            // stop is overwritten before the new URL loads.
            client.stop(false);
            setPlayerStatus(PlayerStatus.SET_URL);
            client.prepare(url, meta);
        }

        // Reached in every branch except the two early returns, including the branch that dropped
        // the URL.
        lastMediaType = mediaType;
        lastUrl = url;
    }

    @Override
    public void play() {
        Log.i("DefaultRemoteRender", "play");
        if (playerStatus == PlayerStatus.NONE) {
            Log.i("DefaultRemoteRender", "playerStatus is none");
        } else if (playerStatus == PlayerStatus.PAUSED && client != null) {
            Log.i("DefaultRemoteRender", "playerStatus is paused");
            client.play();
            setPlayerStatus(PlayerStatus.STARTED);
        }
    }

    @Override
    public void stop(boolean exitActivity) {
        Log.i("DefaultRemoteRender", "stop");
        if (client != null) {
            if (playerStatus == PlayerStatus.PAUSED
                    || playerStatus == PlayerStatus.STARTED
                    || playerStatus == PlayerStatus.PREPARING
                    || playerStatus == PlayerStatus.PREPARED
                    || playerStatus == PlayerStatus.SET_URL) {
                // The client always receives true here, whatever exitActivity is.
                client.stop(true);
            } else if (playerStatus == PlayerStatus.STOPPED
                    || playerStatus == PlayerStatus.NONE) {
                Log.i("DefaultRemoteRender", "stop: do nothing");
            }
        }
    }

    @Override
    public void pause() {
        Log.i("DefaultRemoteRender", "pause");
        if (client != null && playerStatus == PlayerStatus.STARTED) {
            Log.i("DefaultRemoteRender", "playerStatus is paused");
            client.pause();
            setPlayerStatus(PlayerStatus.PAUSED);
        }
    }

    @Override
    public void seekTo(int position) {
        Log.i("DefaultRemoteRender", "seekTo");
        if (client != null
                && (playerStatus == PlayerStatus.STARTED
                || playerStatus == PlayerStatus.PAUSED)) {
            Log.i("DefaultRemoteRender", "seekTo: real seekTo " + position);
            client.seekTo(position);
        }
    }

    @Override
    public int getDuration() {
        Log.i("DefaultRemoteRender", "getDuration");
        if (client != null
                && playerStatus != PlayerStatus.NONE
                && playerStatus != PlayerStatus.SET_URL
                && playerStatus != PlayerStatus.PREPARING
                && playerStatus != PlayerStatus.STOPPED) {
            return client.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getPosition() {
        if (client != null
                && playerStatus != PlayerStatus.NONE
                && playerStatus != PlayerStatus.SET_URL
                && playerStatus != PlayerStatus.PREPARING
                && playerStatus != PlayerStatus.STOPPED) {
            return client.getPosition();
        } else {
            return 0;
        }
    }

    /**
     * A non-null client always replaces the current one, but clearing is refused unless the status
     * is NONE, so callers must report onReset first.
     */
    public void setClient(PlaybackListener.ExtendedPlaybackListener client) {
        if (client == null && playerStatus != PlayerStatus.NONE) {
            Log.i("DefaultRemoteRender", "setClient: remove client in wrong state, ignore it");
            return;
        }
        this.client = client;
    }

    /**
     * onPreparing and onPrepared only record the state; the listener is not told.
     */
    public void onPreparing() {
        setPlayerStatus(PlayerStatus.PREPARING);
    }

    public void onPrepared() {
        setPlayerStatus(PlayerStatus.PREPARED);
    }

    public void onStarted() {
        setPlayerStatus(PlayerStatus.STARTED);
        if (listener != null) {
            listener.onStarted();
        }
    }

    public void onPaused() {
        setPlayerStatus(PlayerStatus.PAUSED);
        if (listener != null) {
            listener.onPaused();
        }
    }

    /**
     * exitReason is passed to the listener unchanged.
     */
    public void onStopped(int exitReason) {
        Log.i("DefaultRemoteRender", "onPlayerStopped: ");
        setPlayerStatus(PlayerStatus.STOPPED);
        if (listener != null) {
            listener.onStopped(exitReason);
        }
    }

    /**
     * NONE is the state in which setClient(null) is accepted and a later prepare is forwarded
     * straight to a still-registered client.
     */
    public void onReset() {
        setPlayerStatus(PlayerStatus.NONE);
        if (listener != null) {
            listener.onReset();
        }
    }

    public void onBufferStart() {
        if (listener != null) {
            listener.onBufferStart();
        }
    }

    public void onCompleted() {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * The status is left as it is, and the listener gets an empty string as the third argument.
     */
    public void onError(int error, int extra) {
        if (listener != null) {
            listener.onError(error, extra, "");
        }
    }

    public void onPowerDown() {
        if (listener != null) {
            listener.onPowerDown();
        }
    }

    /**
     * The type goes out as its ordinal, so VIDEOTYPE is 0, AUDIOTYPE 1, IMAGETYPE 2 and UNKNOWN 3.
     */
    public void notifyMediaInfo(MediaRenderServiceInterface.MediaType mediaType, Bundle metaBundle) {
        if (listener != null) {
            listener.onInfo(mediaType.ordinal(), metaBundle);
        }
    }

    private void setPlayerStatus(PlayerStatus status) {
        playerStatus = status;
        Log.i("DefaultRemoteRender", "setPlayerState: current state is " + playerStatus);
    }
}
