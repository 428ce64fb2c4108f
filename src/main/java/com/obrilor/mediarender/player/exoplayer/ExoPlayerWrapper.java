/*
 * Adapts an ExoPlayer instance to the BasePlayer interface, turning a URL and optional subtitle
 * paths into a media source and relaying ExoPlayer events to the listener inherited from
 * BasePlayer. Callers set a display view and a data source, call prepare(), and get onPrepared the
 * first time the player reaches READY while playWhenReady is set. Start, pause, seek and speed
 * calls map directly onto the player. onTracksChanged checks renderer support, forces the first
 * video and audio track and builds the audio and subtitle lists, reporting unplayable content
 * through onError. A buffering flag is shared between the player's callback thread and a
 * background poll that reports a bandwidth figure while buffering lasts.
 */
package com.obrilor.mediarender.player.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.obrilor.mediarender.MediaRenderResources.StringIds;
import com.obrilor.mediarender.player.api.CacheMode;
import com.obrilor.mediarender.player.api.MediaInfo;
import com.obrilor.mediarender.player.device.DeviceUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ExoPlayer 包装器，该包装器使用 ExoPlayer 进行实现视频播放。
 * 常用 API 如下：
 *
 * @see #setDisplayView(View)
 * @see #setDataSource(String)
 * @see #prepare()                异步准备，并且要监听返回的回调
 * @see #start()
 * @see #isPlaying()              返回播放状态
 */
public final class ExoPlayerWrapper extends BasePlayer {

    /**
     * Created in the constructor before the player, then shared with the player, with
     * AnalyticsLogger and with selectTrack, so selection overrides and mapped track info all refer
     * to the same selector.
     */
    private DefaultTrackSelector trackSelector;              //轨道选择器
    /**
     * Last track group array seen by onTracksChanged; it is compared by reference so the support
     * checks run only when the player hands over a new array.
     */
    private TrackGroupArray lastTrackGroups;              //轨道组
    private SimpleExoPlayer player;                          //播放器实例
    private Context context;                                 //上下文对象
    private LoadControl loadControl;                         //数据流加载控制器
    private DefaultAllocator allocator;                      //内存分配
    private CueListener cueListener;                         //字幕监听器
    private DefaultTrackSelector.Parameters trackParameters; //轨道选择参数
    private MediaSource mediaSource;                         //媒体资源
    private MergingMediaSource mergedSource;                 //合并的媒体资源
    /**
     * Set true on the first READY after prepare so later READY states are reported as buffering
     * end; STATE_ENDED clears it so the next READY reports onPrepared again.
     */
    private boolean prepared = false;                        //准备标志
    /**
     * Volatile because the buffering poll thread reads it in its loop while the player callback
     * and release() write it from other threads.
     */
    private volatile boolean buffering = false;              //缓冲标志
    /**
     * Cached value of the last getDuration() result in milliseconds; seekTo refuses to seek while
     * it is 0.
     */
    private int duration;
    /**
     * Chooses which of mediaSource or mergedSource prepare() hands to the player; each
     * setDataSource overload sets it.
     */
    private boolean merged = false;
    /**
     * Cleared after the first onTracksChanged call and set back nowhere in this class, so track
     * overrides and list building happen once per wrapper.
     */
    private boolean initialTracksPending = true;
    private boolean isLocal;
    /**
     * Set once an error has been reported from track checks so that a following onPlayerError does
     * not report a second error; release() clears it.
     */
    private boolean errorReported = false;
    /**
     * Bytes per second from the latest bandwidth callback, written on the analytics callback and
     * read by the buffering poll thread.
     */
    private long bandwidthEstimate;
    /**
     * Rebuilt by createTrackList from the track groups; audio entries carry mediaDuration 0 and
     * subtitle entries mediaDuration 1.
     */
    private List<MediaInfo> audioTracks = new ArrayList<>();
    private List<MediaInfo> subtitleTracks = new ArrayList<>();

    /**
     * Builds the whole player once: the selector, the load control chosen by cacheMode, the
     * renderers factory that prefers extension renderers, and the listeners that drive every
     * callback in this class.
     */
    public ExoPlayerWrapper(Context context, CacheMode cacheMode, boolean isLocal) {
        this.context = context;
        this.isLocal = isLocal;
        Log.i("ExoPlayerWrapper", "ExoPlayerWrapper: isLocal is " + isLocal);
        if (player == null) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultRenderersFactory mediaCodecRendererFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            trackParameters = new DefaultTrackSelector.ParametersBuilder().build();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            trackSelector.setParameters(trackParameters);
            lastTrackGroups = null;

            // The larger-buffer mode keeps 15000 to 150000 ms of media, starts playback after 2500
            // ms both initially and after a rebuffer, and prefers time thresholds over the byte
            // target; any other mode uses ExoPlayer's defaults.
            if (cacheMode == CacheMode.MORE_BUFFER_STRATEGY) {
                Log.i("ExoPlayerWrapper", "ExoPlayerWrapper: use more buffer mode");
                allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
                loadControl = new CustomLoadControl(allocator, 15000, 15000,
                        150000, 2500,
                        2500, 101842944, true,
                        0, false);
            } else {
                Log.i("ExoPlayerWrapper", "ExoPlayerWrapper: use default buffer mode");
                loadControl = new DefaultLoadControl();
            }
            player = new SimpleExoPlayer.Builder(context, mediaCodecRendererFactory)
                    .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            // RemoteVideoActivity's timer reads position and duration from its own thread.
            player.setThrowsWhenUsingWrongThread(false);
            // Player state, tracks, errors and seeks reach the listener through
            // PlayerEventListener, bandwidth and video size through AnalyticsLogger, and subtitle
            // cues through CueListener.
            player.addListener(new PlayerEventListener());
            player.addAnalyticsListener(new AnalyticsLogger(trackSelector));
            cueListener = new CueListener();
            player.addTextOutput(cueListener);
        }
    }

    @Override
    public void setDisplayView(View displayView) {
        Log.i("ExoPlayerWrapper", "setDisplay");
        // A view that is neither a SurfaceView nor a TextureView is ignored and the player keeps
        // whatever surface it had.
        if (displayView instanceof SurfaceView) {
            Log.i("ExoPlayerWrapper", "set surfaceView");
            player.setVideoSurfaceView((SurfaceView) displayView);
        } else if (displayView instanceof TextureView) {
            Log.i("ExoPlayerWrapper", "set textureView");
            player.setVideoTextureView((TextureView) displayView);
        }
    }

    @Override
    public void setDataSource(String dataSource) throws IOException {
        // The .ts check runs before any field changes, so a rejected URL leaves the previous
        // source and merged flag untouched.
        if (DeviceUtil.isLetv() && dataSource.endsWith(".ts")) {
            Log.e("ExoPlayerWrapper", "setDataSource: ts not support in LeTv");
            throw new IOException("file not support exception");
        }
        merged = false;
        // Only mediaSource is replaced; a mergedSource from an earlier call stays but is ignored
        // because merged is now false.
        mediaSource = buildMediaSource(Uri.parse(dataSource), new DefaultDataSourceFactory(context, Util.getUserAgent(context, "FunOrangePlayer")));
    }

    @Override
    public void setDataSource(String dataSource, List<String> subPaths) throws IOException {
        if (DeviceUtil.isLetv() && dataSource.endsWith(".ts")) {
            Log.e("ExoPlayerWrapper", "setDataSource: ts not support in LeTv");
            throw new IOException("file not support exception");
        }
        // Setting merged before the sources are built means that if buildMediaSource throws,
        // prepare() still sees merged with the old or null mergedSource.
        merged = true;
        Uri videoUri = Uri.parse(dataSource);
        DataSource.Factory videoDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "FunOrangePlayer"));
        mediaSource = buildMediaSource(videoUri, videoDataSourceFactory);
        List<MediaSource> mediaSourceList = new ArrayList<>();
        mediaSourceList.add(mediaSource);
        int subCount = 0;
        for (String path : subPaths) {
            Log.i("ExoPlayerWrapper", "setDataSource: subtitle path is " + path);
            String mimeType;
            // The srt test includes the dot while the ssa and ass tests only match the last three
            // characters; any other ending skips the path.
            if (path.endsWith(".srt")) {
                mimeType = MimeTypes.APPLICATION_SUBRIP;
            } else if (path.endsWith("ssa") || path.endsWith("ass")) {
                mimeType = MimeTypes.TEXT_SSA;
            } else {
                // Skipped paths do not advance subCount, so the numbers on the kept subtitles stay
                // consecutive.
                continue;
            }
            // Each subtitle becomes its own single-sample source loaded through the video's data
            // source factory, merged with the video so their tracks share one timeline.
            Uri subUri = Uri.parse(Uri.encode(path));
            MediaSource subSource = new SingleSampleMediaSource.Factory(
                    videoDataSourceFactory).createMediaSource(subUri,
                    Format.createTextSampleFormat(null, mimeType, C.SELECTION_FLAG_DEFAULT, context.getResources().getString(StringIds.subtitle_external) + ++subCount), C.TIME_UNSET);
            mediaSourceList.add(subSource);
        }
        // The video source is always element 0, followed by the subtitles in the order their paths
        // were given.
        MediaSource[] sources = new MediaSource[mediaSourceList.size()];
        int count = 0;
        for (MediaSource mediaSource : mediaSourceList) {
            sources[count] = mediaSource;
            ++count;
        }
        mergedSource = new MergingMediaSource(sources);
    }

    @Override
    public void prepare() {
        Log.i("ExoPlayerWrapper", "prepareAsync: ");
        // A merged request without a merged source returns before touching the player, so no
        // callbacks follow.
        if (merged && mergedSource == null) {
            Log.w("ExoPlayerWrapper", "failed to prepare merged source");
            return;
        }
        if (!merged && mediaSource == null) {
            Log.w("ExoPlayerWrapper", "failed to prepare video source");
        }
        // The arguments keep the current position but reset player state, and playWhenReady is
        // then set so the READY transition that triggers onPrepared is seen by
        // onPlayerStateChanged, which ignores states while playWhenReady is false.
        player.prepare(merged ? mergedSource : mediaSource, false, true);
        player.setPlayWhenReady(true);
    }

    @Override
    public void start() {
        // Playback resumes once the player is READY; if it is still buffering it starts as soon as
        // enough data is loaded.
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        // Stops without resetting, so the position and prepared source are kept for a later
        // prepare.
        player.stop(false);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void reset() {
        // Stops with reset, which also clears the position and the prepared media source.
        player.stop(true);
    }

    @Override
    public void release() {
        // Clearing the flag lets a new error be reported if this wrapper reports again after
        // release.
        errorReported = false;
        // Ends the buffering poll; a released player reports no more state changes.
        buffering = false;
        player.release();
    }

    @Override
    public void seekTo(int msec) {
        // On these two Amlogic devices seeks snap to the closest sync frame; the parameter is set
        // even when the seek below is then dropped.
        if (DeviceUtil.isAmlogic960() || DeviceUtil.isAmlogic920()) {
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        }
        // duration is written only by getDuration(), so every seek is dropped until that
        // method has been called with a known duration. An unknown duration (C.TIME_UNSET) also
        // leaves it at 0.
        if (duration == 0) {
            Log.w("ExoPlayerWrapper", "duration is zero, not seekable");
            return;
        }
        player.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        // ExoPlayer reports milliseconds as a long; the cast to int fits positions below roughly
        // 24.8 days.
        return (int) (player.getCurrentPosition());
    }

    @Override
    public int getBufferedPosition() {
        return (int) (player.getBufferedPosition());
    }

    @Override
    public int getDuration() {
        // A negative value, such as C.TIME_UNSET for unknown or live duration, becomes 0, which
        // also disables seekTo until a known duration is read.
        long d = player.getDuration();
        if (d < 0) {
            duration = 0;
        } else {
            duration = (int) d;
        }
        return duration;
    }

    @Override
    public boolean isPlaying() {
        // Playing means READY with playWhenReady set; buffering or paused both return false.
        return (player.getPlaybackState() == Player.STATE_READY) && (player.getPlayWhenReady());
    }

    @Override
    public int getVideoWidth() {
        // Without a selected video format, for example before tracks are known or for audio-only
        // media, width and height read as 0.
        Format format = player.getVideoFormat();
        return (format != null) ? format.width : 0;
    }

    @Override
    public int getVideoHeight() {
        Format format = player.getVideoFormat();
        return (format != null) ? format.height : 0;
    }

    @Override
    public void setSpeed(float speed) {
        // Pitch stays at 1, so speed changes do not alter the pitch of the audio.
        player.setPlaybackParameters(new PlaybackParameters(speed, 1));
    }

    /**
     * 创建媒体流
     */
    private MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        // The type comes from the URI path alone, since no extension override is given.
        @C.ContentType int type = Util.inferContentType(uri, null);
        MediaSource source;
        switch (type) {
            case C.TYPE_SS:
                Log.i("ExoPlayerWrapper", "buildMediaSource: this link is SS link type");
                source = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_DASH:
                Log.i("ExoPlayerWrapper", "buildMediaSource: this link is dash link type");
                source = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                Log.i("ExoPlayerWrapper", "buildMediaSource: this link is hls link type");
                source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                // TYPE_OTHER gets one more HLS check. Everything else in this branch is played as
                // a progressive file through ProgressiveMediaSource.
                Log.i("ExoPlayerWrapper", "buildMediaSource: this link is default link type, judge again to avoid mistake");
                int type2 = judgeMediaSourceType(uri);
                if (type2 == C.TYPE_HLS) {
                    source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                } else {
                    source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                }
                break;
            default:
                Log.i("ExoPlayerWrapper", "buildMediaSource: this link is unknown type");
                // This unchecked exception leaves setDataSource unwrapped, unlike the IOException
                // thrown there for rejected .ts URLs.
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return source;
    }

    /**
     * 判断资源类型，只处理hls的资源
     *
     * @param uri 媒体资源uri
     * @return 媒体资源类型
     */
    private int judgeMediaSourceType(Uri uri) {
        // Only the path is tested, so a marker in the query string is not seen; for example a path
        // of /live/Index.M3U8 or /a.m3u8/seg counts as HLS after lowercasing.
        String path = uri.getPath();
        if ((null != path) && (path.trim().toLowerCase().contains("m3u8"))) {
            Log.i("ExoPlayerWrapper", "judgeMediaSourceTypeAgain: current link is hls type");
            return C.TYPE_HLS;
        }
        Log.w("ExoPlayerWrapper", "judgeMediaSourceTypeAgain: current link is unknown type");
        return C.TYPE_OTHER;
    }

    /**
     * Forces the first track of the first group for the renderer of the given type, overriding
     * adaptive selection; called only from the first onTracksChanged.
     */
    private void selectTrack(int type) {
        int index = -1;
        DefaultTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            // The loop does not stop at a match, so with several renderers of the same type the
            // last one is used.
            for (int i = 0, count = trackInfo.getRendererCount(); i < count; ++i) {
                if (trackInfo.getRendererType(i) == type) {
                    index = i;
                }
            }
        }
        if (index != -1) {
            TrackGroupArray trackGroupArray = trackInfo.getTrackGroups(index);
            if (trackGroupArray.length > 0) {
                DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                // SelectionOverride(0, 0) picks group 0 and track 0 within that renderer's groups;
                // the builder is written back so the override replaces the earlier parameters.
                builder.setSelectionOverride(index, trackGroupArray, new DefaultTrackSelector.SelectionOverride(0, 0));
                trackSelector.setParameters(builder);
            } else {
                Log.w("ExoPlayerWrapper", "selectedTrack: track" + type + " has no track");
                //there has no track, pass -9011 to call this player error.
                if (type == C.TRACK_TYPE_VIDEO) {
                    listener.onError(this, 1, -9011);
                }
            }
        }
    }

    /**
     * Rebuilds the audio and subtitle lists from every group and, for video tracks, reports known
     * device limits through onError.
     */
    private void createTrackList(TrackGroupArray trackGroups) {
        if (audioTracks.size() > 0) {
            audioTracks.clear();
        }
        if (subtitleTracks.size() > 0) {
            subtitleTracks.clear();
        }
        // Internal and external subtitle titles are numbered from 1 separately, while mediaType
        // numbers all subtitles from 0 in order.
        int internalSubtitleCount = 1;
        int externalSubtitleCount = 1;
        int audioTrackCount = 0;
        int subtitleTrackCount = 0;

        for (int index = 0; index < trackGroups.length; ++index) {
            TrackGroup tracks = trackGroups.get(index);
            if (tracks != null && tracks.length > 0) {
                for (int trackIndex = 0; trackIndex < tracks.length; ++trackIndex) {
                    Format format = tracks.getFormat(trackIndex);
                    String mimeType = format.sampleMimeType;
                    Log.i("ExoPlayerWrapper", "createTrackList: " + format);
                    if (mimeType != null && mimeType.contains("audio")) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.mediaUrl = format.id;
                        // The post-increment makes mediaType 0-based and the title 1-based: the
                        // first audio track gets mediaType 0 and the audio label followed by 1.
                        mediaInfo.mediaType = audioTrackCount++; //标识音轨编号
                        mediaInfo.mediaTitle = context.getResources().getString(StringIds.audio_track) + audioTrackCount; //标识音轨名字
                        mediaInfo.mediaCover = format.language; //标识音轨语言
                        mediaInfo.mediaDuration = 0;  //标识音轨
                        mediaInfo.mediaDesc = mimeType; //音轨编码格式
                        audioTracks.add(mediaInfo);
                    } else if (mimeType != null && (mimeType.contains("text") || mimeType.contains("subrip") || mimeType.contains("ssa"))) {
                        MediaInfo mediaInfo = new MediaInfo();
                        mediaInfo.mediaUrl = format.id;
                        mediaInfo.mediaType = subtitleTrackCount++;
                        // External subtitles carry the external label as their language from
                        // setDataSource, so this test separates them from subtitles inside the
                        // media file.
                        if (format.language != null && format.language.contains(context.getResources().getString(StringIds.subtitle_external))) {
                            mediaInfo.mediaTitle = context.getResources().getString(StringIds.subtitle_external) + externalSubtitleCount++;
                        } else {
                            mediaInfo.mediaTitle = context.getResources().getString(StringIds.subtitle_internal) + internalSubtitleCount++;
                        }
                        mediaInfo.mediaCover = format.language;
                        mediaInfo.mediaDuration = 1;
                        mediaInfo.mediaDesc = mimeType;
                        subtitleTracks.add(mediaInfo);
                    } else if (mimeType != null && mimeType.contains("video")) {
                        // Each device check reports independently, so one video track can raise
                        // more than one error; errorReported then suppresses later onPlayerError
                        // reports.
                        if ((DeviceUtil.isVideoScape() || DeviceUtil.isWhaley()) && mimeType.contains("x-vnd.on2.vp8")) {
                            listener.onError(this, 1, -5003);
                            errorReported = true;
                        }
                        if (DeviceUtil.is17Tv() && mimeType.contains("video/hevc") && format.width >= 1920 && format.height >= 1080) {
                            listener.onError(this, 1, -5003);
                            errorReported = true;
                        }
                        if (DeviceUtil.isAmlogic920() && format.width >= 3840 && format.height >= 2160) {
                            listener.onError(this, 1, -5003);
                            errorReported = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes its values to DefaultLoadControl, with minBufferVideoMs as the minimum buffer; the
     * loading decision is the superclass's unchanged.
     */
    private class CustomLoadControl extends DefaultLoadControl {
        CustomLoadControl(DefaultAllocator allocator, int minBufferAudioMs, int minBufferVideoMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds, int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
            super(allocator, minBufferVideoMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes, prioritizeTimeOverSizeThresholds, backBufferDurationMs, retainBackBufferFromKeyframe);
        }

        @Override
        public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
            return super.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
        }
    }

    /**
     * 自定义的Analytics 监听器
     */
    private class AnalyticsLogger extends EventLogger {

        AnalyticsLogger(MappingTrackSelector trackSelector) {
            super(trackSelector);
        }

        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            // Bytes divided by seconds gives bytes per second; for example 2000000 bytes in 500 ms
            // gives 4000000, which the buffering poll later reports as 3906 after dividing by
            // 1024.
            bandwidthEstimate = (long) (totalBytesLoaded / (totalLoadTimeMs / 1000.0F));
            if (bandwidthEstimate < 0) {
                bandwidthEstimate = 0;
            }
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            super.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            Log.i("ExoPlayerWrapper", "onVideoSizeChanged: rotation is " + unappliedRotationDegrees);
            // Forwards size and unapplied rotation so the caller can scale or rotate the display
            // view.
            listener.onVideoSizeChanged(ExoPlayerWrapper.this, width, height, unappliedRotationDegrees);
        }
    }

    /**
     * 播放器事件监听器
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            boolean isVideoTrackSupported = true;
            boolean isAudioTrackSupported = true;
            if (trackGroups != lastTrackGroups) {
                DefaultTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // A type is flagged only when it has tracks but no renderer can play them; a
                    // type with no tracks at all is not flagged.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == DefaultTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Log.w("ExoPlayerWrapper", "onTracksChanged: video format unsupported, try MediaPlayer after");
                        isVideoTrackSupported = false;
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == DefaultTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Log.w("ExoPlayerWrapper", "onTracksChanged: audio format unsupported, try MediaPlayer after");
                        isAudioTrackSupported = false;
                    }
                    // Unsupported video reports one error code when audio is still playable and
                    // another when both fail; unsupported audio alone reports a third.
                    if (false == isVideoTrackSupported) {
                        if (isAudioTrackSupported) {
                            listener.onError(ExoPlayerWrapper.this, 1, -5002);
                        } else {
                            listener.onError(ExoPlayerWrapper.this, 1, -5003);
                        }
                        errorReported = true;
                    } else if (false == isAudioTrackSupported) {
                        listener.onError(ExoPlayerWrapper.this, 1, -5001);
                        errorReported = true;
                    }
                }
                lastTrackGroups = trackGroups;
            }
            if (initialTracksPending) {
                // Overrides are skipped for a type its renderers cannot play, so selectTrack does
                // not force an unplayable track.
                if (isVideoTrackSupported) {
                    selectTrack(C.TRACK_TYPE_VIDEO);
                }
                if (isAudioTrackSupported) {
                    selectTrack(C.TRACK_TYPE_AUDIO);
                }
                createTrackList(trackGroups);
                initialTracksPending = false;
            }

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i("ExoPlayerWrapper", "onLoadingChanged: source is loading ? " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // States that arrive while playWhenReady is false are not reported, so pausing during
            // buffering produces no buffering callbacks.
            if (playWhenReady) {
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.i("ExoPlayerWrapper", "onPlayerStateChanged: player is idle");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.i("ExoPlayerWrapper", "onPlayerStateChanged: player is buffering");
                        // The old flag value is read before setting it so a second BUFFERING
                        // callback while a poll is running does not start another thread.
                        boolean polling = buffering;
                        buffering = true;
                        // A BUFFERING callback starts a polling thread unless one still runs. It
                        // runs until STATE_READY or release() clears buffering, and it calls the
                        // listener every 100 ms from that background thread, not from the
                        // player's thread.
                        if (!polling) new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (buffering) {
                                    // Reports are sent only once a video format is selected, with
                                    // the bandwidth in units of 1024 bytes per second.
                                    if (null != player.getVideoFormat()) {
                                        listener.onInfo(ExoPlayerWrapper.this, 704, (int) (bandwidthEstimate / 1024));
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        listener.onInfo(ExoPlayerWrapper.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                        break;
                    case Player.STATE_READY:
                        // Ends the poll loop started on BUFFERING before any READY callback is
                        // sent.
                        buffering = false;
                        if (!prepared) {
                            Log.i("ExoPlayerWrapper", "onPlayerStateChanged: player is prepared");
                            listener.onPrepared(ExoPlayerWrapper.this);
                            prepared = true;
                        } else {
                            Log.i("ExoPlayerWrapper", "onPlayerStateChanged: player is buffered");
                            listener.onInfo(ExoPlayerWrapper.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                        }
                        break;
                    case Player.STATE_ENDED:
                        Log.i("ExoPlayerWrapper", "onPlayerStateChanged: player is ended");
                        listener.onCompletion(ExoPlayerWrapper.this);
                        prepared = false;
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Errors already reported from track checks or device limits suppress the follow-up
            // player error, so the listener gets one error per failure.
            if (errorReported) {
                Log.w("ExoPlayerWrapper", "onPlayerError: already report error, ignore this");
                return;
            }
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    Log.i("ExoPlayerWrapper", "onPlayerError: error loading data from source, isLocal is " + isLocal);
                    // A source error before the first READY on local content gets a different code
                    // from a source error during playback or on remote content.
                    if (false == prepared && true == isLocal) {
                        listener.onError(ExoPlayerWrapper.this, 1, -5003);
                    } else {
                        listener.onError(ExoPlayerWrapper.this, 1, -5009);
                    }
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    Log.i("ExoPlayerWrapper", "onPlayerError: error in render");
                    listener.onError(ExoPlayerWrapper.this, 1, -9000);
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    Log.i("ExoPlayerWrapper", "onPlayerError: error unexpected");
                    // Unexpected errors are reported with extra code 0; other error types fall to
                    // the default branch and are not reported.
                    listener.onError(ExoPlayerWrapper.this, 1, 0);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {
            Log.i("ExoPlayerWrapper", "onSeekProcessed: seekCompleted");
            // Called for every processed seek, including those that did not start from seekTo
            // here.
            listener.onSeekComplete(ExoPlayerWrapper.this);
        }
    }

    /**
     * 字幕监听器
     */
    private class CueListener implements TextOutput {

        @Override
        public void onCues(List<Cue> cues) {
            Log.i("ExoPlayerWrapper", "onCues: cues is " + cues);
            // Cues, including an empty list when a subtitle should disappear, pass straight to the
            // listener, which draws them.
            listener.onCues(cues);
        }
    }

}
