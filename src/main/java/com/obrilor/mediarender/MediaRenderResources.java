/*
 * Collects Android resource identifiers as int constants, with one nested class per resource type,
 * plus a styleable attribute array and index constants into it. Each resource ID follows the usual
 * Android layout 0xPPTTEEEE: a package byte, a type byte and a 16-bit entry index. Within each ID
 * class, all entries share one PPTT prefix. The numbers work only while they match the resource
 * table packaged with the app; a mismatch makes a lookup fail or return some other resource.
 */
package com.obrilor.mediarender;

/**
 * Each int field below is a compile-time constant, so javac copies its value into the code that
 * reads it. After a number changes here, every user must be recompiled, or it keeps the old value.
 * The Indicator array is the exception and is read at run time. The nested classes are static, so
 * a value is reached as MediaRenderResources.StringIds.app_label without any instance.
 */
public final class MediaRenderResources {

    /**
     * These are IDs of color resources, all prefixed 0x7f05, not color values; resolve one with
     * Resources.getColor or ContextCompat.getColor before use. An ID passed straight to a method
     * that takes an ARGB int, such as TextView.setTextColor, paints whatever color its bits happen
     * to form.
     */
    public static final class ColorIds {
        /**
         * Worked split: 0x7f050038 is package 0x7f, type 0x05 and entry 0x0038, which is entry 56
         * of the color type.
         */
        public static final int white_color = 0x7f050038;
        public static final int black_70 = 0x7f050003;
        public static final int player_menu_playing_item_color = 0x7f05001c;
        public static final int video_tip_color = 0x7f050032;
        public static final int black_30 = 0x7f050002;
        public static final int black_10 = 0x7f050001;
        /**
         * This is an ID like the rest, not the ARGB value 0, so it must be resolved like any other
         * color.
         */
        public static final int transparent = 0x7f05002b;
        public static final int font_color_alpha_6 = 0x7f050012;
        public static final int font_color_alpha_100 = 0x7f05000f;
        public static final int video_ad_color_alpha_100 = 0x7f05002e;
        public static final int black_color = 0x7f050004;
        public static final int font_color_alpha_60 = 0x7f050013;
        public static final int native_white = 0x7f050018;
        public static final int video_ad_time_bg_color = 0x7f050030;
        public static final int video_ad_time_text_color = 0x7f050031;
        public static final int music_total_time_color = 0x7f050017;
        public static final int player_seek_bar_40alpha = 0x7f05001e;
        public static final int player_seek_bar_12alpha = 0x7f05001d;
        public static final int video_ad_color_alpha_20 = 0x7f05002f;
        public static final int default_transition_end = 0x7f05000a;
        public static final int player_seek_bar_orange_end = 0x7f05001f;
        public static final int player_seek_bar_orange_start = 0x7f050020;
        public static final int default_transition_start = 0x7f05000b;
    }

    /**
     * String resource IDs, all prefixed 0x7f0b; Resources.getString or Context.getString turns one
     * into text. The fields are not in numeric order, and their order has no effect, since each is
     * read by value.
     */
    public static final class StringIds {
        public static final int error_url_unsupport = 0x7f0b002d;
        public static final int video_help_tip = 0x7f0b0065;
        public static final int error_out_of_memory = 0x7f0b0029;
        public static final int warn_try_again = 0x7f0b0067;
        public static final int error_media_format_unsupport = 0x7f0b0022;
        public static final int total_time = 0x7f0b0064;
        public static final int audio_track = 0x7f0b0005;
        public static final int video_notify_tip = 0x7f0b0066;
        public static final int remote_back_toast_msg = 0x7f0b0057;
        /**
         * This is a separate resource from error_unknown: that field holds 0x7f0b002b, against
         * 0x002c here. The same holds for error_download_fail and error_download_fail2, at 0x001c
         * and 0x001d. Two names given one value would silently refer to one string.
         */
        public static final int error_unknown2 = 0x7f0b002c;
        public static final int live = 0x7f0b0036;
        public static final int start_time = 0x7f0b005d;
        public static final int error_media_server_died = 0x7f0b0023;
        public static final int media_codec_not_found_tip = 0x7f0b0038;
        public static final int error_no_audio = 0x7f0b0025;
        public static final int error_audio_format_unsupport = 0x7f0b0017;
        public static final int error_decode_failed = 0x7f0b001a;
        public static final int error_format_unsupport2 = 0x7f0b001e;
        public static final int player_menu_ratio_full = 0x7f0b0048;
        public static final int error_connection_lost = 0x7f0b0019;
        public static final int error_io_error = 0x7f0b001f;
        public static final int error_download_fail2 = 0x7f0b001d;
        public static final int app_label = 0x7f0b0003;
        public static final int error_download_fail = 0x7f0b001c;
        public static final int download_rate = 0x7f0b0016;
        public static final int error_open_fail = 0x7f0b0028;
        public static final int player_menu_fast_play = 0x7f0b0047;
        public static final int error_unknown = 0x7f0b002b;
        public static final int player_menu_switch_auto = 0x7f0b0052;
        public static final int error_resource_lost = 0x7f0b002a;
        public static final int player_ad_time_text1 = 0x7f0b0045;
        public static final int player_ad_time_text2 = 0x7f0b0046;
        public static final int download_preparing = 0x7f0b0015;
        public static final int player_menu_speed_1 = 0x7f0b004d;
        public static final int error_network_lost = 0x7f0b0024;
        public static final int seekbar_bubble_starttime = 0x7f0b0058;
        public static final int player_menu_speed_1_5 = 0x7f0b004f;
        public static final int disp_mode_full = 0x7f0b0011;
        public static final int download_percent = 0x7f0b0014;
        public static final int error_decode_failed2 = 0x7f0b001b;
        public static final int no_lyric = 0x7f0b0043;
        public static final int disp_mode_autoscale = 0x7f0b0010;
        public static final int subtitle_internal = 0x7f0b0060;
        public static final int player_menu_switch_video = 0x7f0b0054;
        public static final int subtitle_external = 0x7f0b005f;
        public static final int error_video_format_unsupport = 0x7f0b002e;
        public static final int player_menu_ratio_scale = 0x7f0b0049;
        public static final int player_menu_speed_1_25 = 0x7f0b004e;
        public static final int player_menu_speed_0_75 = 0x7f0b004c;
        public static final int player_menu_ratio_set = 0x7f0b004a;
        public static final int player_menu_switch_exo = 0x7f0b0053;
        public static final int error_open_eos = 0x7f0b0027;
        public static final int error_no_video = 0x7f0b0026;
        public static final int player_menu_speed_2 = 0x7f0b0050;
        public static final int error_load_data_failed2 = 0x7f0b0021;
        /**
         * The six speed labels sit on consecutive entries, from 0x004b here up to 0x0050 for
         * player_menu_speed_2. Read each by name, because arithmetic between them holds only for
         * this exact table.
         */
        public static final int player_menu_speed_0_5 = 0x7f0b004b;
        public static final int player_menu_switchPlayer_set = 0x7f0b0051;
        public static final int disp_mode = 0x7f0b000f;
        public static final int error_load_data_failed = 0x7f0b0020;
        public static final int error_connect_timeout = 0x7f0b0018;
    }

    /**
     * Dimension resource IDs, all prefixed 0x7f06. Resources.getDimension returns the scaled size
     * as a float, getDimensionPixelOffset truncates it to an int, and getDimensionPixelSize rounds
     * it and turns a nonzero size below one pixel into 1. The method chosen therefore decides the
     * exact pixel count.
     */
    public static final class DimenIds {
        public static final int settings_radio_margin_top = 0x7f060096;
        public static final int menu_clarity_mt = 0x7f06006a;
        /**
         * Digits in a field name play no part in the result; the size comes from the resource this
         * ID resolves to, scaled for the display where its unit calls for it.
         */
        public static final int dimen_16px = 0x7f06002b;
        public static final int dimen_4px = 0x7f060046;
        public static final int dimen_first_layout_mt = 0x7f06005d;
        public static final int menu_first_layer_width = 0x7f06006c;
        public static final int dimen_37px = 0x7f06003e;
        public static final int round_corner_radius = 0x7f060090;
        public static final int dimen_120px = 0x7f060025;
        public static final int settings_title_margin_top = 0x7f060099;
        public static final int settings_title_textsize = 0x7f06009c;
        public static final int video_title_tmargin = 0x7f0600a7;
        public static final int dimen_50px = 0x7f060048;
        public static final int current_time_tmargin = 0x7f06001d;
        public static final int dimen_100px = 0x7f060020;
        public static final int dimen_24px = 0x7f060031;
        public static final int dimen_130px = 0x7f060027;
        public static final int menu_switch_mt = 0x7f060074;
        public static final int textsize_36px = 0x7f0600a1;
        public static final int settings_title_drawable_padding = 0x7f060097;
        public static final int current_time_rmargin = 0x7f06001b;
        public static final int settings_height = 0x7f060093;
        public static final int menu_sl_tx_mb = 0x7f060073;
        public static final int dimen_28px = 0x7f060034;
        public static final int dimen_8px = 0x7f060059;
        public static final int dimen_110px = 0x7f060024;
        public static final int menu_fastPlay_mt = 0x7f06006b;
        public static final int video_title_lmargin = 0x7f0600a4;
        public static final int menu_fl_tx_mb = 0x7f06006f;
        public static final int settings_width = 0x7f06009d;
        public static final int dimen_194px = 0x7f06002d;
        public static final int menu_fragment_width = 0x7f060072;
        public static final int menu_fl_tx_pl = 0x7f060070;
        public static final int dimen_20px = 0x7f06002f;
        public static final int music_song_progress_mt = 0x7f060079;
        public static final int settings_radio_button_width = 0x7f060095;
        public static final int dimen_64px = 0x7f060052;
        public static final int music_song_title_mt = 0x7f06007c;
        public static final int menu_fl_tx_width = 0x7f060071;
        public static final int settings_radio_button_height = 0x7f060094;
        public static final int player_menu_selecter_width = 0x7f06008f;
        public static final int dimen_10px = 0x7f060023;
        public static final int music_right_block = 0x7f060077;
        public static final int dimen_22px = 0x7f060030;
        public static final int disk_img_width = 0x7f06005e;
        public static final int dimen_1920px = 0x7f06002c;
        public static final int dimen_90px = 0x7f06005a;
        public static final int menu_fl_tx_height = 0x7f06006e;
        public static final int current_time_textsize = 0x7f06001c;
        public static final int music_song_progress_width = 0x7f06007a;
        public static final int dimen_38px = 0x7f06003f;
        public static final int dimen_32px = 0x7f060038;
        public static final int video_title_textLen = 0x7f0600a5;
        public static final int dimen_36px = 0x7f06003d;
        public static final int dimen_80px = 0x7f060057;
        public static final int dimen_2px = 0x7f060035;
        public static final int dimen_330px = 0x7f060039;
        public static final int dimen_58px = 0x7f06004c;
        public static final int menu_arrow_width = 0x7f060069;
        public static final int player_menu_selecter_height = 0x7f06008e;
        public static final int dimen_600px = 0x7f06004d;
        public static final int video_title_textsize = 0x7f0600a6;
        public static final int dimen_44px = 0x7f060043;
        public static final int dimen_798px = 0x7f060056;
        public static final int dimen_30px = 0x7f060037;
        public static final int dimen_346px = 0x7f06003c;
        public static final int dimen_70px = 0x7f060054;
        public static final int dimen_95px = 0x7f06005c;
        public static final int music_song_progress_height = 0x7f060078;
        public static final int dimen_40px = 0x7f060041;
        public static final int music_disc_mt = 0x7f060075;
        public static final int dimen_561px = 0x7f06004b;
        public static final int dimen_92px = 0x7f06005b;
        public static final int dimen_390px = 0x7f060040;
        public static final int dimen_46px = 0x7f060044;
        public static final int dimen_344px = 0x7f06003b;
        public static final int dimen_33px = 0x7f06003a;
        public static final int dimen_620px = 0x7f06004f;
        public static final int dimen_60px = 0x7f06004e;
        public static final int dimen_266px = 0x7f060032;
        public static final int music_left_block = 0x7f060076;
        public static final int dimen_206px = 0x7f06002e;
        public static final int dimen_166px = 0x7f06002a;
        public static final int dimen_300px = 0x7f060036;
        public static final int dimen_108px = 0x7f060022;
        public static final int menu_fl_mr = 0x7f06006d;
        public static final int dimen_26px = 0x7f060033;
        public static final int dimen_62px = 0x7f060050;
        public static final int dimen_88px = 0x7f060058;
        /**
         * A new entry must copy the ID that the resource build assigned; taking the next unused
         * number here does not create a resource.
         */
        public static final int music_song_time_mt = 0x7f06007b;
    }

    /**
     * Drawable resource IDs, all prefixed 0x7f07, resolved with ContextCompat.getDrawable or set
     * directly with ImageView.setImageResource.
     */
    public static final class DrawableIds {
        public static final int bg_music = 0x7f070002;
        public static final int indicator_focus = 0x7f070019;
        public static final int seekbar_background = 0x7f070036;
        public static final int progress_style_play = 0x7f070033;
        public static final int music_disc = 0x7f070020;
        public static final int settings_radio_check = 0x7f070042;
        public static final int pause = 0x7f07002e;
        public static final int player_menu_second_level_bg = 0x7f070031;
        public static final int music_progress_style_play = 0x7f070021;
        public static final int player_menu_first_level_arrow = 0x7f070030;
        public static final int progress_style_play_new = 0x7f070034;
        public static final int progress_layout_transition = 0x7f070032;
        public static final int seekbar_progressone = 0x7f070037;
        public static final int bg_media_menu = 0x7f070001;
        public static final int player_menu_button_bg = 0x7f07002f;
        public static final int video_notify_tip = 0x7f070048;
        public static final int menu_focus = 0x7f07001a;
        public static final int icon_loading_buffer = 0x7f07000f;
    }

    /**
     * Both animation IDs share the 0x7f02 upper half (aapt keeps type 0x01 for attr).
     */
    public static final class AnimIds {
        /**
         * Loaded with AnimationUtils.loadAnimation(context, id).
         */
        public static final int disc_rotate = 0x7f020001;
        /**
         * Entry 0x0000 is a real resource, so a zero low half must not be read as "no animation";
         * only a whole value of 0 is the platform's null resource ID.
         */
        public static final int buffer_rotate = 0x7f020000;
    }

    /**
     * View IDs, all prefixed 0x7f08, for findViewById, which returns null when the searched
     * hierarchy holds no view with that ID.
     */
    public static final class IdIds {
        public static final int music_title_txt = 0x7f080055;
        public static final int music_info_view = 0x7f080054;
        /**
         * A separate ID from video_control_seekbar (0x7f0800b2); a lookup finds only the one that
         * the inflated layout declares.
         */
        public static final int music_control_seekbar = 0x7f080050;
        public static final int menu_speed_2 = 0x7f080045;
        public static final int video_tip_txt = 0x7f0800b8;
        public static final int contentFrame = 0x7f080011;
        public static final int remote_menu_scale = 0x7f08006e;
        public static final int video_control_seekbar = 0x7f0800b2;
        public static final int help_tip = 0x7f08002b;
        public static final int music_current_time = 0x7f080052;
        public static final int menu_speed_1_25 = 0x7f080043;
        public static final int remote_menu_arrow = 0x7f08006c;
        public static final int remote_menu_switchPlayer_option = 0x7f080072;
        public static final int remote_switch_auto = 0x7f080073;
        public static final int time_text_layout = 0x7f0800a2;
        public static final int video_control_title = 0x7f0800b3;
        public static final int video_buffering_img = 0x7f0800b0;
        public static final int img_buffering_info = 0x7f080031;
        public static final int remote_menu_clarity_option = 0x7f08006d;
        public static final int remote_menu_switchPlayer = 0x7f080071;
        public static final int music_total_time = 0x7f080056;
        public static final int music_album_txt = 0x7f08004e;
        public static final int menu_speed_0_75 = 0x7f080041;
        public static final int remote_menu_speed = 0x7f08006f;
        public static final int menu_speed_0_5 = 0x7f080040;
        public static final int video_buffering_info = 0x7f0800b1;
        public static final int remote_video_menu = 0x7f080076;
        public static final int remote_clarity_auto = 0x7f080069;
        public static final int image_player_img = 0x7f08002f;
        public static final int remote_first_menu_layout = 0x7f08006b;
        public static final int remote_clarity_full = 0x7f08006a;
        public static final int remote_switch_video = 0x7f080075;
        public static final int remote_menu_speed_option = 0x7f080070;
        public static final int lyricView = 0x7f08003e;
        public static final int remote_switch_exo = 0x7f080074;
        public static final int video_controller = 0x7f0800b4;
        public static final int music_control_view = 0x7f080051;
        public static final int img_buffering_img = 0x7f080030;
        public static final int current_time_txt = 0x7f080013;
        public static final int menu_speed_1_5 = 0x7f080044;
        public static final int menu_speed_1 = 0x7f080042;
        public static final int video_current_time = 0x7f0800b5;
        public static final int music_dis_img = 0x7f080053;
        public static final int notify_tip_txt = 0x7f08005f;
        public static final int video_progress_control = 0x7f0800b7;
        public static final int video_total_time = 0x7f0800b9;
        public static final int video_pause_img = 0x7f0800b6;
        public static final int music_artist_txt = 0x7f08004f;
    }

    /**
     * Layout resource IDs, all prefixed 0x7f0a, passed to setContentView or
     * LayoutInflater.inflate.
     */
    public static final class LayoutIds {
        public static final int activity_image_player = 0x7f0a0007;
        public static final int layout_remote_menu = 0x7f0a0016;
        public static final int activity_video_player = 0x7f0a000e;
        public static final int activity_music_player = 0x7f0a0009;
        public static final int layout_video_control = 0x7f0a0017;
    }

    /**
     * Indicator lists attribute IDs, all prefixed 0x7f03, in the form obtainStyledAttributes
     * takes. Each Indicator_ constant is a position in that array, not an ID, and the returned
     * TypedArray is read with it.
     */
    public static final class StyleableIds {
        /**
         * Worked lookup: index 3 picks Indicator[3], 0x7f030026, so a TypedArray getter called
         * with this constant reads that attribute.
         */
        public static final int Indicator_innerMargin = 0x00000003;
        public static final int Indicator_textSize = 0x00000007;
        public static final int Indicator_innerTopPadding = 0x00000005;
        public static final int Indicator_innerBottomPadding = 0x00000001;
        /**
         * The eight IDs are in ascending order, and the index constants follow that order.
         * Inserting or moving an element shifts every later position, so each index constant past
         * it must change along with it.
         */
        public static final int[] Indicator = {
                0x7f030012, 0x7f030024, 0x7f030025, 0x7f030026, 0x7f030027, 0x7f030028, 0x7f03006b, 0x7f03006c
        };
        public static final int Indicator_innerLeftPadding = 0x00000002;
        /**
         * Index 0 selects the first element, 0x7f030012.
         */
        public static final int Indicator_focus = 0x00000000;
        public static final int Indicator_tabBackgroud = 0x00000006;
        /**
         * With this field, the eight index constants cover positions 0 to 7 exactly once, matching
         * the array's length of eight.
         */
        public static final int Indicator_innerRightPadding = 0x00000004;
    }

}
