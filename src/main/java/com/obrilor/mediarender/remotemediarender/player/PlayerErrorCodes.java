package com.obrilor.mediarender.remotemediarender.player;

/** Error and info codes of the remote render's players, beside MediaPlayer's own. */
public class PlayerErrorCodes {
    public static final int ERROR_DOWNLOAD_FAIL = -9001;
    public static final int ERROR_DOWNLOAD_ABORTED = -9002;
    public static final int ERROR_NETWORK_FAIL = -9003;

    /** Info: the video track cannot be shown, only the sound plays. */
    public static final int INFO_VIDEO_UNSUPPORTED = 950;
}
