/*
 * Declares the media kinds the renderer tells apart; listeners receive each as its ordinal.
 */
package com.obrilor.mediarender.remote;

public abstract class MediaRenderServiceInterface {

    /**
     * 媒体类型 是否是视频、音频或图片  为UI交互提供依据
     */
    public static enum MediaType {
        VIDEOTYPE, AUDIOTYPE, IMAGETYPE, UNKNOWN;

        private MediaType() {
        }
    }
}
