/*
 * Groups the remote render's resource ids by kind into nested classes of int constants, so its
 * screens can refer to every id through this one class. Layout ids, view ids and the background
 * drawable come straight from this package's generated R. Strings, the radio check drawable and
 * both animations are copied from MediaRenderResources, so changing them there changes them here.
 */
package com.obrilor.mediarender;

/**
 * Resource ids of the remote render's screens: MediaRenderResources' ids where it holds them, the
 * generated ones for the old_* layouts and their views.
 */
public final class AppResources {

    /**
     * The three old_* layouts: general media, video and picture.
     */
    public static final class LayoutIds {
        public static final int old_media_display = R.layout.old_media_display;
        public static final int old_video_display = R.layout.old_video_display;
        public static final int old_picture_display = R.layout.old_picture_display;
    }

    /**
     * Every view id is taken from R.id as is, so renaming or removing a view in an old_* layout
     * stops this class from compiling until the matching constant is changed.
     */
    public static final class IdResources {
        public static final int videocontrol = R.id.videocontrol;
        public static final int picturecontrol = R.id.picturecontrol;
        public static final int iv_ad = R.id.iv_ad;
        public static final int videodisp = R.id.videodisp;
        public static final int play = R.id.play;
        public static final int progress_control = R.id.progress_control;
        public static final int progress_progress = R.id.progress_progress;
        public static final int time_current = R.id.time_current;
        public static final int duration = R.id.duration;
        public static final int video_tip = R.id.video_tip;
        public static final int buffering = R.id.buffering;
        public static final int buffering_info = R.id.buffering_info;
        public static final int music_disc = R.id.music_disc;
        public static final int container = R.id.container;
        public static final int video_title_layout = R.id.video_title_layout;
        public static final int video_title = R.id.video_title;
        public static final int current_time = R.id.current_time;
        public static final int background = R.id.background;
        public static final int temp = R.id.temp;
    }

    /**
     * All string ids are forwarded from MediaRenderResources.StringIds and none come from this
     * package's R.
     */
    public static final class StringResources {
        public static final int live = MediaRenderResources.StringIds.live;
        public static final int error_open_eos = MediaRenderResources.StringIds.error_open_eos;
        public static final int error_open_fail = MediaRenderResources.StringIds.error_open_fail;
        public static final int error_download_fail = MediaRenderResources.StringIds.error_download_fail;
        public static final int error_connection_lost = MediaRenderResources.StringIds.error_connection_lost;
        public static final int error_decode_failed = MediaRenderResources.StringIds.error_decode_failed;
        public static final int download_percent = MediaRenderResources.StringIds.download_percent;
        public static final int download_preparing = MediaRenderResources.StringIds.download_preparing;
    }

    /**
     * This class mixes sources: background comes from this package's R, and settings_radio_check
     * comes from MediaRenderResources.
     */
    public static final class DrawableResources {
        public static final int background = R.drawable.background;
        public static final int settings_radio_check = MediaRenderResources.DrawableIds.settings_radio_check;
    }

    /**
     * Both animation ids are forwarded from MediaRenderResources.AnimIds.
     */
    public static final class AnimResources {
        public static final int buffer_rotate = MediaRenderResources.AnimIds.buffer_rotate;
        public static final int disc_rotate = MediaRenderResources.AnimIds.disc_rotate;
    }
}
