/*
 * Bridges the native library loaded as "funcast" to Java: it starts and stops the AirPlay service,
 * and its receive methods wrap incoming mirror video and audio buffers in frame objects and hand
 * them to whichever reverse listener is set. Control also flows the other way, because the three
 * listener objects from the getters turn player events into native calls, and video calls carry
 * the session id saved by startVideo. The methods share the mirror size, an audio base pts,
 * per-second throughput counters and the isMusic flag, which decides whether audio goes to the
 * music or the mirror listener. The resolution must be set before startAirPlay, since the size is
 * only passed at start.
 */
package com.obrilor.airplay.sdk.funcast.jni;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrilor.airplay.sdk.callback.MirrorListener;
import com.obrilor.airplay.sdk.callback.MirrorReverseListener;
import com.obrilor.airplay.sdk.callback.MusicListener;
import com.obrilor.airplay.sdk.callback.MusicReverseListener;
import com.obrilor.airplay.sdk.callback.VideoListener;
import com.obrilor.airplay.sdk.callback.VideoReverseListener;
import com.obrilor.airplay.sdk.funcast.service.AirPlayManager;
import com.obrilor.airplay.sdk.funcast.frame.MirrorAudioFrame;
import com.obrilor.airplay.sdk.funcast.frame.MirrorVideoFrame;
import com.obrilor.airplay.sdk.funcast.player.MirrorActivity;
import com.obrilor.airplay.sdk.funcast.player.MusicActivity;
import com.obrilor.airplay.sdk.util.DeviceUtils;

public class AirPlayJni {
    private final static String TAG = AirPlayJni.class.getSimpleName();
    private Context mContext;
    private VideoReverseListener mVideoReverseListener = null;
    /**
     * Defaults match resolution code 1 in setMirrorResolution.
     */
    private int mMirrorWidth = 1280;
    private int mMirrorHeight = 720;
    private MirrorReverseListener mMirrorReverseListener = null;
    private MusicReverseListener mMusicReverseListener = null;
    /**
     * Together with the next two fields this forms a throughput window for video; a zero last time
     * means no window has started yet.
     */
    private long videoByteLen = 0;
    private long videoFrameCount = 0;
    private long videoLastTime = 0;

    /**
     * First audio pts after a reset; 0 means unset, so the next received audio frame becomes the
     * base.
     */
    private long audioBasePts = 0;

    private long audioByteLen = 0;
    private long audioFrameCount = 0;
    private long audioLastTime = 0;

    /**
     * Frames received, compared with the listenerRecv counts below, which only grow when a
     * listener took the frame; a gap means frames arrived while no listener was set.
     */
    private long recvVideoBufferCount = 0;
    private long recvAudioBufferCount = 0;

    private long listenerRecvVideoCount = 0;
    private long listenerRecvAudioCount = 0;

    private String mUrl;
    private String mSessionId;

    /**
     * Set by startMusic and cleared by stopMusic; while true, audio goes to the music listener
     * instead of the mirror listener.
     */
    private boolean isMusic = false;

    /**
     * Raw code as passed in, including codes other than 0 and 1, which leave the size unchanged.
     */
    private int mResolution;

    private native void nativeInit();

    private native void nativeDestory();

    private native void nativeTestJni();

    private native void nativeVideoPlay(String sessionId);

    private native void nativeVideoComplete(String sessionId);

    private native void nativeVideoPause(String sessionId);

    private native void nativeVideoStop(String sessionId);

    private native void nativeVideoDuration(String sessionId, int duration);

    private native void nativeVideoCurrentPosition(String sessionId, int currentPosition);

    private native void nativeVideoLoading(String sessionId);

    private native int nativeStartAirPlay(Context context, String name, String deviceId, String cacheDir, int raopPort, int airplayPort, int mirrorWidth, int mirrorHeight);

    private native void nativeStopAirplay();

    private native void nativePreparedMirror();

    private native void nativeStopMirror();

    private native void nativeStopMusic();

    private native int nativeAirplayisRunning();

    /**
     * The native library is already loaded by the static block, so nativeInit can run here.
     */
    public AirPlayJni(Context context) {
        mContext = context;
        nativeInit();
    }

    public void destory() {
        nativeDestory();
    }

    public VideoListener getVideoListener() {
        return mVideoListener;
    }

    public MirrorListener getMirrorListener() {
        return mMirrorListener;
    }

    public MusicListener getMusicListener() {
        return mMusicListener;
    }

    public void setVideoReverseListener(VideoReverseListener videoListener) {
        this.mVideoReverseListener = videoListener;
    }

    public int getMirrorWidth() {
        return mMirrorWidth;
    }

    public int getMirrorHeight() {
        return mMirrorHeight;
    }

    /**
     * Code 1 gives 1280x720 and code 0 gives 1920x1080; any other value keeps the current size but
     * is still stored. The new size only reaches native code at the next startAirPlay.
     */
    public void setMirrorResolution(int resolution) {
        if (resolution == 1) {
            mMirrorWidth = 1280;
            mMirrorHeight = 720;
        } else if (resolution == 0) {
            mMirrorWidth = 1920;
            mMirrorHeight = 1080;
        }
        mResolution = resolution;
    }

    public int getMirrorResolution() {
        return mResolution;
    }

    public void setMirrorReverseListener(MirrorReverseListener listener) {
        this.mMirrorReverseListener = listener;
    }

    public void setMusicReverseListener(MusicReverseListener listener) {
        this.mMusicReverseListener = listener;
    }

    /**
     * Native code reports 1 for running; any other value, including errors, reads as not running.
     */
    public boolean nativeAirplayServiceisRunning() {
        if (nativeAirplayisRunning() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes the application context and the current mirror size; the native result code is
     * returned unchanged.
     */
    public int startAirPlay(String name, String deviceId, String cacheDir, int raopPort, int airplayPort) {
        return nativeStartAirPlay(mContext.getApplicationContext(), name, deviceId, cacheDir, raopPort, airplayPort, getMirrorWidth(), getMirrorHeight());
    }

    public void stopAirPlayService() {
        nativeStopAirplay();
    }

    /**
     * Goes through the AirPlayManager singleton rather than the native stop and start calls here.
     */
    public void restartAirPlayService() {
        AirPlayManager.getInstance(mContext).restartService();
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Also resets the mirror player when one is set. resetAudio clears the same counters without
     * touching any listener.
     */
    public void resetMirror() {
        Log.d(TAG, "reset mirror");
        audioBasePts = 0;
        recvVideoBufferCount = 0;
        recvAudioBufferCount = 0;
        listenerRecvVideoCount = 0;
        listenerRecvAudioCount = 0;
        if (mMirrorReverseListener != null) {
            mMirrorReverseListener.reset();
        }
    }

    /**
     * Clears the video counters too, not just the audio ones, but unlike resetMirror it resets no
     * player.
     */
    public void resetAudio() {
        Log.d(TAG, "reset audio");
        audioBasePts = 0;
        recvVideoBufferCount = 0;
        recvAudioBufferCount = 0;
        listenerRecvVideoCount = 0;
        listenerRecvAudioCount = 0;
    }

    /**
     * The session id is stored before the player starts, so VideoListener calls made from then on
     * are tagged with this session.
     */
    public void startVideo(String sessionId, String uri, double position) {
        mUrl = uri;
        mSessionId = sessionId;
        if (mVideoReverseListener != null) {
            mVideoReverseListener.startVideo(uri, position);
        }
    }

    public void playVideo() {
        if (mVideoReverseListener != null) {
            mVideoReverseListener.play();
        }
    }

    public void pauseVideo() {
        if (mVideoReverseListener != null) {
            mVideoReverseListener.pause();
        }
    }

    public void stopVideo() {
        if (mVideoReverseListener != null) {
            mVideoReverseListener.stop();
        }
    }

    /**
     * Returns 0 when no video player is set; getCurrentPosition does the same.
     */
    public int getDuration() {
        if (mVideoReverseListener != null) {
            return mVideoReverseListener.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (mVideoReverseListener != null) {
            return mVideoReverseListener.getCurrentPosition();
        }
        return 0;
    }

    /**
     * The position is scaled by 1000 before seeking, so 12 becomes 12000.
     */
    public void seekToVideo(int position) {
        if (mVideoReverseListener != null) {
            mVideoReverseListener.seekTo(position * 1000);
        }
    }

    /**
     * Clears all counters and the audio base so the new session measures from scratch, then opens
     * the mirror screen and broadcasts CASTSTARTED with screen type MIRROR.
     */
    public void startMirror() {
        Log.d(TAG, "startMirror");
        DeviceUtils.wakeUpScreen(mContext.getApplicationContext());
        audioBasePts = 0;
        recvVideoBufferCount = 0;
        recvAudioBufferCount = 0;
        listenerRecvVideoCount = 0;
        listenerRecvAudioCount = 0;
        Intent intent = new Intent(mContext.getApplicationContext(), MirrorActivity.class);
        // Needed because the stored context may not be an Activity, and starting an activity from
        // such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        Intent castStartIntent = new Intent("android.intent.action.CASTSTARTED");
        castStartIntent.putExtra("CASTTYPE", "AIRPLAY");
        castStartIntent.putExtra("SCREEN_TYPE", "MIRROR");
        mContext.sendBroadcast(castStartIntent);
    }

    /**
     * Only the audio counters are cleared here, because music carries no video.
     */
    public void startMusic() {
        Log.d(TAG, "startMusic");
        DeviceUtils.wakeUpScreen(mContext.getApplicationContext());
        audioBasePts = 0;
        recvAudioBufferCount = 0;
        listenerRecvAudioCount = 0;

        Intent intent = new Intent(mContext.getApplicationContext(), MusicActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        // From here on, received audio goes to the music listener.
        isMusic = true;

        Intent castStartIntent = new Intent("android.intent.action.CASTSTARTED");
        castStartIntent.putExtra("CASTTYPE", "AIRPLAY");
        castStartIntent.putExtra("SCREEN_TYPE", "MUSIC");
        mContext.sendBroadcast(castStartIntent);
    }

    /**
     * isConfig arrives as an int, and only the value 1 marks a config frame.
     */
    public void recvMirrorData(byte[] data, int offset, long timestamp, int isConfig, int spsLength, int ppsLength, int width, int height) {
        long cur = System.currentTimeMillis();
        if (videoLastTime == 0) {
            videoLastTime = cur;
        }
        // Counts the whole array, not just the bytes from offset.
        videoByteLen += data.length;
        videoFrameCount++;
        cur = System.currentTimeMillis();
        // Once more than 1000 ms have passed, rates are logged and the window restarts; for
        // example 45 frames and 460800 bytes over 1500 ms give fps 30 and speed 300 KB/s.
        if ((cur - videoLastTime) > 1 * 1000) {
            float tmpTime = cur - videoLastTime;
            long vfps = (long) ((videoFrameCount / tmpTime) * 1000);
            long vspeed = (long) (((videoByteLen / 1024f) / tmpTime) * 1000);
            Log.d(TAG, "video fps: " + vfps + " ,speed:" + vspeed + " ,dataLen:" + videoByteLen);
            // The new window starts from a fresh clock read, so the time spent logging is not
            // counted.
            videoLastTime = System.currentTimeMillis();
            videoByteLen = 0;
            videoFrameCount = 0;
        }
        recvVideoBufferCount++;
        MirrorVideoFrame frame = new MirrorVideoFrame();
        frame.data = data;
        frame.offset = offset;
        frame.timestamp = timestamp;
        frame.isConfig = isConfig == 1;
        // Without a config frame, width, height and the SPS and PPS lengths stay 0.
        if (frame.isConfig) {
            frame.spsLength = spsLength;
            frame.ppsLength = ppsLength;
            frame.width = width;
            frame.height = height;
        }
        // The frame is built and counted even with no listener; it is simply dropped then.
        if (mMirrorReverseListener != null) {
            mMirrorReverseListener.onVideoFrame(frame);
            listenerRecvVideoCount++;
        }
    }

    public void recvMirrorAudioData(short[] data, long pts) {
        long cur = System.currentTimeMillis();
        if (audioLastTime == 0) {
            audioLastTime = cur;
        }
        // data.length counts 16-bit samples, so the logged speed is in units of 1024 samples per
        // second rather than kilobytes.
        audioByteLen += data.length;
        audioFrameCount++;
        cur = System.currentTimeMillis();
        if ((cur - audioLastTime) > 1 * 1000) {
            float tmpTime = cur - audioLastTime;
            long afps = (long) ((audioFrameCount / tmpTime) * 1000);
            long aspeed = (long) (((audioByteLen / 1024f) / tmpTime) * 1000);
            Log.d(TAG, "audio fps:" + afps + " ,speed:" + aspeed + " ,dataLen:" + audioByteLen);
            audioLastTime = System.currentTimeMillis();
            audioByteLen = 0;
            audioFrameCount = 0;
        }

        // Taken from the first audio frame after a start or reset.
        if (audioBasePts == 0) {
            audioBasePts = pts;
        }

        recvAudioBufferCount++;
        MirrorAudioFrame frame = new MirrorAudioFrame();
        frame.samples = data;
        frame.pts = pts;
        // No fallback: in music mode, audio is dropped when no music listener is set, even if a
        // mirror listener exists.
        if (isMusic) {
            if (mMusicReverseListener != null) {
                mMusicReverseListener.onAudioFrame(frame);
                listenerRecvAudioCount++;
            }
        } else {
            if (mMirrorReverseListener != null) {
                mMirrorReverseListener.onAudioFrame(frame);
                listenerRecvAudioCount++;
            }
        }

    }

    /**
     * Metadata only goes to the music listener; with none set it is only logged.
     */
    public void recvAudioMetaData(String album, String artist, String title) {
        Log.d(TAG, "recv meta data album:" + album + " ,artist:" + artist + " ,title:" + title);
        if (mMusicReverseListener != null) {
            mMusicReverseListener.onMetaData(album, artist, title);
        }
    }

    /**
     * The argument is a path string, which the music listener receives as-is.
     */
    public void saveCoverImage(String image) {
        Log.d(TAG, "cover image path:" + image);
        if (mMusicReverseListener != null) {
            mMusicReverseListener.setCoverImage(image);
        }
    }

    public void stopMirror() {
        Log.d(TAG, "stopMirror");
        if (mMirrorReverseListener != null) {
            mMirrorReverseListener.stop();
        }
    }

    public void stopMusic() {
        Log.d(TAG, "stopMusic");
        if (mMusicReverseListener != null) {
            mMusicReverseListener.stop();
        }
        // Cleared even without a listener, so later audio goes to the mirror listener.
        isMusic = false;
    }

    public static void displayMessage(String msg) {
        Log.d(TAG, "displayMessage call java static method msg:" + msg);
    }

    public void sendMsg(String msg) {
        Log.d(TAG, "sendMsg call java method msg:" + msg);
    }

    private void sendMessage() {
        Log.d(TAG, "sendMessage call java method msg");
    }

    /**
     * start tells native code that the mirror player is ready, while stop resets counters and the
     * player before stopping native mirroring.
     */
    private MirrorListener mMirrorListener = new MirrorListener() {

        @Override
        public void start() {
            Log.d(TAG, "mirror thread prepared");
            nativePreparedMirror();
        }

        @Override
        public void stop() {
            Log.d(TAG, "mirror stop native");
            // Counters are cleared and the mirror player reset before native mirroring stops.
            resetMirror();
            nativeStopMirror();
        }
    };

    /**
     * On stop, clears the counters without touching any player, then stops native music.
     */
    private MusicListener mMusicListener = new MusicListener() {

        @Override
        public void stop() {
            Log.d(TAG, "audio thread stop");
            resetAudio();
            nativeStopMusic();
        }
    };

    /**
     * Each callback sends the session id saved by startVideo; setSize is ignored.
     */
    private VideoListener mVideoListener = new VideoListener() {

        @Override
        public void setSize(int width, int height) {}

        @Override
        public void play() {
            nativeVideoPlay(getSessionId());
        }

        @Override
        public void pause() {
            nativeVideoPause(getSessionId());
        }

        @Override
        public void stop() {
            nativeVideoStop(getSessionId());
        }

        @Override
        public void setDuration(int duration) {
            Log.d(TAG, "duration:" + duration);
            nativeVideoDuration(getSessionId(), duration);
        }

        @Override
        public void complete() {
            nativeVideoComplete(getSessionId());
        }
    };

    static {
        // Runs on class initialization, before the constructor's nativeInit or any other native
        // call.
        System.loadLibrary("funcast");
    }
}
