/*
 * Turns the what/extra pair of a MediaPlayer error into a short English text for the err field of
 * the end record. describeError chooses on what, and passes the extra code of an unknown-type
 * error to describeErrorCode. That method compares the code against platform constants, fixed
 * codes and a block of codes derived from a brand-dependent base.
 */
package com.obrilor.cast.report;

import android.media.MediaPlayer;
import android.os.Build;

public class ErrorMessages {

    /**
     * Case-insensitive prefix test on Build.BRAND; a null brand gives false.
     */
    private static boolean isMstarDevice() {
        return Build.BRAND != null && Build.BRAND.toLowerCase().startsWith("mstar");
    }

    /**
     * Chosen once at class load, and the derived codes count down from it; e.g. for other brands
     * CONNECTION_TIMEOUT is 10000, DOWNLOAD_FAILED 9991 and TIMEOUT 9989, and on matching brands
     * they are -5000, -5009 and -5011.
     */
    private static final int BASE_CODE = isMstarDevice() ? -5000 : 10000;
    private static final int CONNECTION_TIMEOUT		    	= BASE_CODE;		   			// 链接超时
    private static final int AUDIO_UNSUPPORTED		     	= BASE_CODE -1;   				// 音频不支持
    private static final int VIDEO_UNSUPPORTED		        = BASE_CODE -2;   				// 视频不支持
    private static final int FILE_FORMAT_UNSUPPORTED    	= BASE_CODE -3;   				// 文件格式不支持
    private static final int OUT_OF_MEMORY		            = BASE_CODE -4;   				// 播放器内存不足
    private static final int UNUSED_ERROR_CODE_5	        = BASE_CODE -5;
    private static final int VIDEO_RESOURCE_LOST	        = BASE_CODE -6;   				// 视频资源丢失
    private static final int DOWNLOAD_FAILED                = BASE_CODE -9;                 // 下载失败
    private static final int TIMEOUT                        = BASE_CODE -11;

    public static String describeError(int what, int extra) {
        // Only an unknown-type error is decoded further; any what not matched below comes back
        // raw, e.g. "error(200,0)".
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            return describeErrorCode(extra);
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return "media server died";
        } else if (what == 399) {
            return "resource allocation failed";
        } else {
            return "error(" + what + "," + extra + ")";
        }
    }

    /**
     * Checks run top to bottom and the first equal code wins; a code with no match gives "unknown
     * error:" followed by the number.
     */
    private static String describeErrorCode(int error) {
        if (error == -4097) {
            return "open media failed";
        } else if (error == -1001) {
            return "target not connected";
        } else if (error == -1002) {
            return "unknown host";
        } else if (error == -1003) {
            return "can not connect to server";
        } else if (error == MediaPlayer.MEDIA_ERROR_IO) {
            return "I/O error";
        } else if (error == -1005) {
            return "connection lost";
        } else if (error == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            return "malformed";
        } else if (error == -1008) {
            return "out of range";
        } else if (error == -1009) {
            return "buffer too small";
        } else if (error == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            return "don't support the content";
        } else if (error == -1011) {
            return "encounter end of stream";
        } else if (error == CONNECTION_TIMEOUT) {
            return "connection time out";
        } else if (error == AUDIO_UNSUPPORTED) {
            return "audio unsupport";
        } else if (error == VIDEO_UNSUPPORTED) {
            return "video unsupport";
        } else if (error == FILE_FORMAT_UNSUPPORTED) {
            return "file format unsupport";
        } else if (error == OUT_OF_MEMORY) {
            return "out of memory";
        } else if (error == DOWNLOAD_FAILED) {
            return "download failed";
        } else if (error == TIMEOUT) {
            return "timeout";
        } else if (error == -9001) {
            return "early complete";
        } else if (error == VIDEO_RESOURCE_LOST) {
            return "video resource lost";
        } else {
            return "unknown error:" + error;
        }
    }
}
