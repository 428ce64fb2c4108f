/*
 * Sorts a media URL into video, audio, image or unknown. Protocol info in the Bundle under
 * "PROTOCOLINFO" is tried first by prefix, and the URL is searched for known substrings only when
 * that gives no answer.
 */
package com.obrilor.mediarender.remote;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

public class MediaTypeRetriever {
    /**
     * Matched as lower-cased substrings anywhere in the URL, not only at the end; one entry is a
     * host name and some have no leading dot.
     */
    private static final String[] VIDEO_EXTENSIONS = new String[]{".mp4", ".ts", "m3u8", "video_type=mp4",
            ".3gp", ".avi", ".wmv", ".mkv", ".rm", ".rmvb", ".mov", ".flv", "d.pcs.baidu.com"};

    private static final String[] AUDIO_EXTENSIONS = new String[]{".mp3", ".aac", ".wma", ".ogg", ".m4a",
            ".ac3", ".kge"};

    private static final String[] IMAGE_EXTENSIONS = new String[]{".jpg", ".jpeg", ".png", ".bmp"};

    /**
     * A null protoInfo goes straight to URL matching; otherwise the URL is used only when the
     * protocol info yields UNKNOWN. The url must not be null, since isEmpty is called on it.
     */
    public static MediaRenderServiceInterface.MediaType getMediaType(String url, Bundle protoInfo) {

        MediaRenderServiceInterface.MediaType mediaType = MediaRenderServiceInterface.MediaType.UNKNOWN;
        if (protoInfo == null) {
            mediaType = getMediaTypeFromUrl(url);
        } else {
            mediaType = getMediaTypeFromProtocolInfo(protoInfo);
            if (mediaType == MediaRenderServiceInterface.MediaType.UNKNOWN) {
                mediaType = getMediaTypeFromUrl(url);
            }
        }

        Log.i("MediaTypeRetriever", "media type is :" + mediaType);

        return mediaType;
    }

    private static MediaRenderServiceInterface.MediaType getMediaTypeFromProtocolInfo(Bundle protoInfo) {
        MediaRenderServiceInterface.MediaType mediaType = MediaRenderServiceInterface.MediaType.UNKNOWN;
        // For example "http-get:*:image/jpeg:*" gives IMAGETYPE; a missing key or any other prefix
        // gives UNKNOWN.
        String protocol = protoInfo.getString("PROTOCOLINFO");
        if (protocol != null) {
            if (protocol.startsWith("http-get:*:video/")) {
                mediaType = MediaRenderServiceInterface.MediaType.VIDEOTYPE;
            } else if (protocol.startsWith("http-get:*:audio/")) {
                mediaType = MediaRenderServiceInterface.MediaType.AUDIOTYPE;
            } else if (protocol.startsWith("http-get:*:image/")) {
                mediaType = MediaRenderServiceInterface.MediaType.IMAGETYPE;
            }
        }

        return mediaType;
    }

    @SuppressLint("DefaultLocale")
    private static MediaRenderServiceInterface.MediaType getMediaTypeFromUrl(String url) {
        if (url.isEmpty()) {
            return MediaRenderServiceInterface.MediaType.UNKNOWN;
        }

        // Video is checked before audio and image, so "a.mp4?cover=b.jpg" is video.
        for (String ext : VIDEO_EXTENSIONS) {
            if (url.toLowerCase().contains(ext)) {
                return MediaRenderServiceInterface.MediaType.VIDEOTYPE;
            }
        }

        for (String ext : AUDIO_EXTENSIONS) {
            if (url.toLowerCase().contains(ext)) {
                return MediaRenderServiceInterface.MediaType.AUDIOTYPE;
            }
        }

        for (String ext : IMAGE_EXTENSIONS) {
            if (url.toLowerCase().contains(ext)) {
                return MediaRenderServiceInterface.MediaType.IMAGETYPE;
            }
        }

        return MediaRenderServiceInterface.MediaType.UNKNOWN;
    }

}
