/*
 * Integer constants that identify compiled resources, grouped into one nested class per kind of
 * resource (attributes, booleans, colors, dimensions, drawables, view ids, integers, layouts,
 * strings), plus a Styleable class that ties attribute ids to array positions. The fields hold
 * only identifiers, never the colors, sizes or text themselves, which come from resolving an id
 * through the resource system. The classes share no state and need no call order, but Styleable
 * depends on AttrRes: its arrays list attribute ids taken from AttrRes or from the platform, and
 * its plain int fields are positions within those arrays, so the two must be changed together.
 */
package tv.fun.instructions;

/**
 * Holds no instance state; every member is a static nested class, and every int field in them is a
 * compile-time constant, so code that reads one may have the value inlined and must be recompiled
 * after a change here.
 */
public final class AppResources {

    /**
     * Attribute ids for custom view attributes, all starting with 0x7f03. Declaration order in
     * this class has no effect, since only the values matter: the six vpi...Style fields below are
     * listed out of numeric order, with underline (0x7f03007a) first and circle (0x7f030075)
     * second.
     */
    public static final class AttrRes {

        /**
         * These six ids are the only entries of Styleable.ViewPagerIndicator, which stores them in
         * ascending order, so this one, the largest, sits at position 5 there, matching
         * ViewPagerIndicator_vpiUnderlinePageIndicatorStyle.
         */
        public static final int vpiUnderlinePageIndicatorStyle = 0x7f03007a;
        public static final int vpiCirclePageIndicatorStyle = 0x7f030075;
        public static final int vpiLinePageIndicatorStyle = 0x7f030077;
        public static final int vpiTitlePageIndicatorStyle = 0x7f030079;
        public static final int vpiTabPageIndicatorStyle = 0x7f030078;
        public static final int vpiIconPageIndicatorStyle = 0x7f030076;

        /**
         * Many of these ids are shared by several Styleable arrays rather than owned by one;
         * selectedColor (0x7f030067), for example, appears in TitlePageIndicator,
         * LinePageIndicator and UnderlinePageIndicator, so renumbering it means updating all three
         * arrays.
         */
        public static final int actionDistance = 0x7f030000;
        public static final int centered = 0x7f030005;
        public static final int selectedColor = 0x7f030067;
        public static final int strokeWidth = 0x7f03006a;
        public static final int unselectedColor = 0x7f030072;
        public static final int lineWidth = 0x7f03005c;
        public static final int fadeDelay = 0x7f03000e;
        public static final int fadeLength = 0x7f03000f;
        public static final int fades = 0x7f030010;
        public static final int selectedBold = 0x7f030066;
        public static final int titlePadding = 0x7f03006f;
        public static final int clipPadding = 0x7f030008;
        public static final int footerColor = 0x7f03001d;
        public static final int footerLineHeight = 0x7f030021;
        public static final int footerIndicatorHeight = 0x7f03001e;
        public static final int footerIndicatorStyle = 0x7f03001f;
        public static final int footerPadding = 0x7f030022;
        public static final int linePosition = 0x7f03005b;
        public static final int topPadding = 0x7f030070;
        public static final int footerIndicatorUnderlinePadding = 0x7f030020;
        public static final int strokeColor = 0x7f030069;
        public static final int radius = 0x7f030062;
        public static final int fillColor = 0x7f030011;
        public static final int pageColor = 0x7f030061;
        public static final int snap = 0x7f030068;
        public static final int gapWidth = 0x7f030023;
        public static final int maxRotation = 0x7f03005d;
        public static final int unselectedSaturation = 0x7f030073;
        public static final int unselectedAlpha = 0x7f030071;
        public static final int unselectedScale = 0x7f030074;
        public static final int scaleDownGravity = 0x7f030065;
        public static final int font = 0x7f030014;
        public static final int fontProviderAuthority = 0x7f030015;
        public static final int fontProviderCerts = 0x7f030016;
        public static final int fontProviderFetchStrategy = 0x7f030017;
        public static final int fontProviderFetchTimeout = 0x7f030018;
        public static final int fontProviderPackage = 0x7f030019;
        public static final int fontProviderQuery = 0x7f03001a;
        public static final int fontStyle = 0x7f03001b;
        public static final int fontWeight = 0x7f03001c;
        public static final int innerBottomPadding = 0x7f030024;
        public static final int innerLeftPadding = 0x7f030025;
        public static final int innerMargin = 0x7f030026;
        public static final int innerRightPadding = 0x7f030027;
        public static final int innerTopPadding = 0x7f030028;
        /**
         * textSize (0x7f03006c) and textsize further down (0x7f03006e) are separate attributes
         * that differ only in case: Styleable.Indicator lists the first and Styleable.CornerMark
         * the second, so an attribute set for one of those views only takes effect under the
         * spelling its array lists.
         */
        public static final int textSize = 0x7f03006c;
        public static final int focus = 0x7f030012;
        public static final int roundRadius = 0x7f030063;
        public static final int roundStyle = 0x7f030064;
        public static final int borderWidth = 0x7f030004;
        public static final int borderColor = 0x7f030003;
        public static final int needBorder = 0x7f03005e;
        public static final int tabBackgroud = 0x7f03006b;
        public static final int circleMargin = 0x7f030007;
        public static final int textsize = 0x7f03006e;
        public static final int cornetradius = 0x7f03000c;
        public static final int textcolor = 0x7f03006d;
        /**
         * focus_src, needfocus and needscale make up Styleable.TvFocus in ascending id order:
         * focus_src (0x7f030013) is position 0, needfocus (0x7f03005f) position 1 and needscale
         * (0x7f030060) position 2, which differs from their declaration order here.
         */
        public static final int focus_src = 0x7f030013;
        public static final int needscale = 0x7f030060;
        public static final int needfocus = 0x7f03005f;
    }

    /**
     * Ids of boolean resources; each value identifies a boolean defined elsewhere and is not
     * itself true or false, so default_circle_indicator_centered has to be resolved before its
     * value can be tested.
     */
    public static final class BoolRes {

        public static final int abc_action_bar_embed_tabs = 0x7f040000;
        public static final int default_circle_indicator_centered = 0x7f040001;
        public static final int default_circle_indicator_snap = 0x7f040002;
    }

    /**
     * Ids of color resources rather than colors: white holds 0x7f050033, an identifier, so passing
     * the field where an ARGB value is expected would paint with that number's bits instead of the
     * resolved color.
     */
    public static final class ColorRes {

        public static final int secondary_text_default_material_light = 0x7f050024;
        public static final int notification_icon_bg_color = 0x7f05001a;
        public static final int primary_text_default_material_dark = 0x7f050021;
        public static final int common_bg = 0x7f050006;
        public static final int notification_action_color_filter = 0x7f050019;
        public static final int secondary_text_default_material_dark = 0x7f050023;
        public static final int default_circle_indicator_stroke_color = 0x7f050009;
        public static final int default_circle_indicator_page_color = 0x7f050008;
        public static final int black_70 = 0x7f050003;
        public static final int white = 0x7f050033;
        public static final int default_circle_indicator_fill_color = 0x7f050007;
        public static final int black_10 = 0x7f050001;
        public static final int ripple_material_light = 0x7f050022;
        public static final int white_60 = 0x7f050035;
        public static final int white_80 = 0x7f050036;
        public static final int white_20 = 0x7f050034;
        public static final int notification_material_background_media_default_color = 0x7f05001b;
        public static final int white_90 = 0x7f050037;
    }

    /**
     * Ids of dimension resources. The number inside a name such as dimen_30px is part of the name
     * only: the field holds 0x7f060037, and the size it resolves to is not stored in this class.
     */
    public static final class DimenRes {

        public static final int default_circle_indicator_radius = 0x7f06001e;
        public static final int default_circle_indicator_stroke_width = 0x7f06001f;
        public static final int indicator_inner_mt = 0x7f060065;
        public static final int notification_main_column_padding_top = 0x7f060083;
        public static final int dimen_30px = 0x7f060037;
        public static final int indicator_radius = 0x7f060068;
        public static final int card_height = 0x7f06000c;
        public static final int card_layout_height = 0x7f06000d;
        public static final int notification_right_icon_size = 0x7f060085;
        public static final int indicator_inner_margin = 0x7f060064;
        public static final int notification_large_icon_height = 0x7f060081;
        public static final int notification_top_pad_large_text = 0x7f06008b;
        public static final int corner_radius = 0x7f06001a;
        public static final int notification_media_narrow_margin = 0x7f060084;
        public static final int notification_big_circle_margin = 0x7f06007f;
        public static final int card_shadow_width = 0x7f060010;
        public static final int notification_subtext_size = 0x7f060089;
        public static final int notification_top_pad = 0x7f06008a;
        public static final int card_mark_radius = 0x7f06000e;
        public static final int notification_right_side_padding_top = 0x7f060086;
        public static final int card_shadow_height = 0x7f06000f;
        public static final int card_width = 0x7f060011;
        public static final int pc_mt = 0x7f06008d;
        public static final int dimen_100px = 0x7f060020;
        public static final int dimen_60px = 0x7f06004e;
        public static final int dimen_12px = 0x7f060026;
        public static final int textsize_20px = 0x7f0600a0;
        public static final int indicator_ml = 0x7f060066;
        public static final int dimen_42px = 0x7f060042;
        public static final int compat_button_inset_horizontal_material = 0x7f060013;
        public static final int compat_button_inset_vertical_material = 0x7f060014;
        public static final int compat_button_padding_vertical_material = 0x7f060016;
        public static final int compat_control_corner_material = 0x7f060017;
        public static final int textsize_38px = 0x7f0600a2;
        public static final int dimen_20px = 0x7f06002f;
        public static final int dimen_28px = 0x7f060034;
        public static final int notification_small_icon_size_as_large = 0x7f060088;
        public static final int compat_button_padding_horizontal_material = 0x7f060015;
        public static final int indicator_inner_lp = 0x7f060063;
        public static final int notification_large_icon_width = 0x7f060082;
        public static final int dimen_154px = 0x7f060029;
        public static final int textsize_46px = 0x7f0600a3;
        public static final int indicator_mt = 0x7f060067;
        public static final int notification_small_icon_background_padding = 0x7f060087;
        public static final int pc_height = 0x7f06008c;
        public static final int notification_action_text_size = 0x7f06007e;
        public static final int dimen_50px = 0x7f060048;
        public static final int notification_action_icon_size = 0x7f06007d;
        public static final int notification_content_margin_start = 0x7f060080;
    }

    /**
     * Ids of drawable resources, such as gallery_selector (0x7f07000b); the drawables themselves
     * are obtained from the resource system by these ids.
     */
    public static final class DrawableRes {

        public static final int notification_bg_normal_pressed = 0x7f070028;
        public static final int icon_corner = 0x7f07000d;
        public static final int notify_panel_notification_icon_bg = 0x7f07002d;
        public static final int tv_tab_font_color = 0x7f070046;
        public static final int gallery_selector = 0x7f07000b;
        public static final int notification_bg_low_pressed = 0x7f070026;
        public static final int notification_bg_normal = 0x7f070027;
        public static final int holder = 0x7f07000c;
        public static final int shadow = 0x7f070043;
        public static final int notification_template_icon_low_bg = 0x7f07002b;
        public static final int notification_tile_bg = 0x7f07002c;
        public static final int notification_bg_low = 0x7f070024;
        public static final int notification_action_background = 0x7f070022;
        public static final int notification_bg_low_normal = 0x7f070025;
        public static final int notification_template_icon_bg = 0x7f07002a;
        public static final int notification_icon_background = 0x7f070029;
        public static final int notification_bg = 0x7f070023;
        public static final int indicator_focus = 0x7f070019;
    }

    /**
     * Ids that name views and other items inside layouts. Some names also occur in LayoutRes with
     * a different value, such as gallery_view (0x7f080027 here, 0x7f0a0011 there), so the
     * enclosing class, not the name, decides which resource is meant.
     */
    public static final class IdRes {

        public static final int bottom = 0x7f08000a;
        public static final int action0 = 0x7f080000;
        public static final int italic = 0x7f080035;
        public static final int corner_mark = 0x7f080012;
        public static final int pager_container = 0x7f080061;
        public static final int triangle = 0x7f0800a5;
        public static final int normal = 0x7f08005b;
        public static final int icon_group = 0x7f08002e;
        public static final int none = 0x7f08005a;
        public static final int tab_title = 0x7f08009b;
        public static final int gallery_view = 0x7f080027;
        public static final int time = 0x7f0800a1;
        public static final int line1 = 0x7f08003b;
        public static final int line3 = 0x7f08003c;
        public static final int action_container = 0x7f080001;
        public static final int cancel_action = 0x7f08000e;
        public static final int text2 = 0x7f08009d;
        public static final int right_icon = 0x7f080078;
        public static final int forever = 0x7f080025;
        public static final int end_padder = 0x7f080021;
        public static final int viewpager = 0x7f0800ba;
        public static final int media_actions = 0x7f08003f;
        public static final int gallery_shadow = 0x7f080026;
        public static final int detail_image = 0x7f080015;
        public static final int icon = 0x7f08002d;
        public static final int right_side = 0x7f080079;
        public static final int notification_main_column = 0x7f08005d;
        public static final int widi_tip_txt = 0x7f0800bb;
        public static final int auto = 0x7f080007;
        public static final int indicator = 0x7f080032;
        public static final int status_bar_latest_event_content = 0x7f08009a;
        public static final int info = 0x7f080033;
        public static final int action_divider = 0x7f080002;
        public static final int text = 0x7f08009c;
        public static final int blocking = 0x7f080009;
        public static final int pager_progress = 0x7f080062;
        public static final int detail_viewpager = 0x7f080017;
        public static final int action_image = 0x7f080003;
        public static final int actions = 0x7f080005;
        public static final int underline = 0x7f0800ad;
        public static final int async = 0x7f080006;
        public static final int detail_indicator = 0x7f080016;
        public static final int progressBar1 = 0x7f080066;
        public static final int title = 0x7f0800a3;
        public static final int top = 0x7f0800a4;
        public static final int notification_background = 0x7f08005c;
        public static final int action_text = 0x7f080004;
        public static final int notification_main_column_container = 0x7f08005e;
        public static final int chronometer = 0x7f080010;
    }

    /**
     * Ids of integer resources; tv_tab_index holds 0x7f090003, an identifier, not a tab index,
     * which only comes from resolving the id.
     */
    public static final class IntegerRes {

        public static final int cancel_button_image_alpha = 0x7f090000;
        public static final int default_circle_indicator_orientation = 0x7f090001;
        public static final int status_bar_notification_info_maxnum = 0x7f090002;
        public static final int tv_tab_index = 0x7f090003;
    }

    /**
     * Ids of whole layout resources, as taken by layout inflation; a view inside a layout is named
     * by an IdRes field instead, even when the names coincide.
     */
    public static final class LayoutRes {

        public static final int notification_template_icon_group = 0x7f0a0021;
        public static final int activity_detail = 0x7f0a0002;
        public static final int layout_progress = 0x7f0a0014;
        public static final int notification_template_part_time = 0x7f0a0026;
        public static final int notification_action_tombstone = 0x7f0a0019;
        public static final int notification_media_cancel_action = 0x7f0a001b;
        /**
         * Same name as IdRes.gallery_view but a different value (0x7f0a0011 against 0x7f080027);
         * using one in place of the other asks for the wrong kind of resource.
         */
        public static final int gallery_view = 0x7f0a0011;
        public static final int detail_view = 0x7f0a000f;
        public static final int notification_template_part_chronometer = 0x7f0a0025;
        public static final int notification_action = 0x7f0a0018;
        public static final int notification_template_big_media_narrow_custom = 0x7f0a001f;
        public static final int layout_home_indicator = 0x7f0a0013;
        public static final int notification_template_custom_big = 0x7f0a0020;
        public static final int notification_template_media = 0x7f0a0023;
        public static final int notification_template_big_media = 0x7f0a001c;
        public static final int notification_template_big_media_custom = 0x7f0a001d;
        public static final int notification_template_lines_media = 0x7f0a0022;
        public static final int notification_template_media_custom = 0x7f0a0024;
        public static final int activity_cover = 0x7f0a0001;
        public static final int notification_template_big_media_narrow = 0x7f0a001e;
        public static final int notification_media_action = 0x7f0a001a;
    }

    /**
     * Ids of string resources; the text is resolved at runtime by id, which lets it vary with the
     * device locale.
     */
    public static final class StringRes {

        public static final int back_exit_miracast = 0x7f0b0006;
        public static final int status_bar_notification_info_overflow = 0x7f0b005e;
        public static final int cover_tip = 0x7f0b0009;
        public static final int widi_connecting = 0x7f0b0068;
    }

    /**
     * Links attribute ids to positions. Each int[] field lists the attribute ids of one view style
     * in ascending numeric order, and each int field named Array_attr is the position of attr
     * within Array. When an array is passed to obtainStyledAttributes, the returned TypedArray
     * keeps the same order, so TvFocus_needscale (2) reads the value of 0x7f030060, the third
     * entry of TvFocus. Fields here are declared in no particular order.
     */
    public static final class Styleable {

        /**
         * Index constants are plain positions counting from 0, unlike the resource ids in the
         * other classes, and are only meaningful together with the array their prefix names.
         */
        public static final int TvFocus_needscale = 0x00000002;
        public static final int Indicator_textSize = 0x00000007;
        /**
         * The platform attribute 0x010100d4 sits at a different position in each array that lists
         * it: 0 in UnderlinePageIndicator and LinePageIndicator, 1 in CirclePageIndicator and 2 in
         * TitlePageIndicator, so an index constant cannot be reused with another array.
         */
        public static final int UnderlinePageIndicator_android_background = 0x00000000;
        public static final int RoundImageView_android_scaleType = 0x00000001;
        public static final int TitlePageIndicator_footerLineHeight = 0x00000008;
        public static final int CirclePageIndicator_android_background = 0x00000001;
        public static final int TvFocus_focus_src = 0x00000000;
        public static final int RoundImageView_roundStyle = 0x00000006;
        public static final int Indicator_focus = 0x00000000;
        public static final int RoundImageView_borderColor = 0x00000002;
        public static final int LinePageIndicator_gapWidth = 0x00000002;
        public static final int TitlePageIndicator_footerColor = 0x00000004;
        public static final int TvFocus_needfocus = 0x00000001;
        public static final int CornerMark_cornetradius = 0x00000000;
        public static final int CornerMark_textcolor = 0x00000001;
        public static final int CornerMark_textsize = 0x00000002;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        /**
         * Fifteen entries: three platform attributes first (positions 0 to 2, matching
         * TitlePageIndicator_android_textSize, _android_textColor and _android_background), then
         * twelve AttrRes ids ascending from clipPadding at 3 to topPadding at 14. Inserting an id
         * shifts every later position, so the index constants must be renumbered with it.
         */
        public static final int[] TitlePageIndicator = new int[] {
        0x01010095,
        0x01010098,
        0x010100d4,
        0x7f030008,
        0x7f03001d,
        0x7f03001e,
        0x7f03001f,
        0x7f030020,
        0x7f030021,
        0x7f030022,
        0x7f03005b,
        0x7f030066,
        0x7f030067,
        0x7f03006f,
        0x7f030070,
        };
        public static final int CirclePageIndicator_pageColor = 0x00000005;
        /**
         * Three entries, font (0x7f030014), fontStyle (0x7f03001b) and fontWeight (0x7f03001c),
         * giving FontFamilyFont_font 0, _fontStyle 1 and _fontWeight 2.
         */
        public static final int[] FontFamilyFont = new int[] {
        0x7f030014,
        0x7f03001b,
        0x7f03001c,
        };
        public static final int TitlePageIndicator_titlePadding = 0x0000000d;
        /**
         * cornetradius, textcolor and textsize in ascending id order, so CornerMark_textsize is 2
         * and refers to 0x7f03006e, the lowercase textsize, not AttrRes.textSize.
         */
        public static final int[] CornerMark = new int[] {
        0x7f03000c,
        0x7f03006d,
        0x7f03006e,
        };
        public static final int UnderlinePageIndicator_fadeLength = 0x00000002;
        public static final int RoundImageView_roundRadius = 0x00000005;
        public static final int[] TvFocus = new int[] {
        0x7f030013,
        0x7f03005f,
        0x7f030060,
        };
        public static final int TitlePageIndicator_footerIndicatorHeight = 0x00000005;
        /**
         * Six font-provider ids, 0x7f030015 to 0x7f03001a, consecutive in AttrRes, so each
         * FontFamily_ index equals its id minus 0x7f030015: fontProviderQuery at 0x7f03001a is
         * position 5.
         */
        public static final int[] FontFamily = new int[] {
        0x7f030015,
        0x7f030016,
        0x7f030017,
        0x7f030018,
        0x7f030019,
        0x7f03001a,
        };
        public static final int RoundImageView_borderWidth = 0x00000003;
        public static final int LinePageIndicator_centered = 0x00000001;
        public static final int UnderlinePageIndicator_fadeDelay = 0x00000001;
        public static final int UnderlinePageIndicator_selectedColor = 0x00000004;
        public static final int TitlePageIndicator_selectedBold = 0x0000000b;
        public static final int TitlePageIndicator_selectedColor = 0x0000000c;
        public static final int Indicator_innerRightPadding = 0x00000004;
        public static final int LinePageIndicator_android_background = 0x00000000;
        public static final int TitlePageIndicator_linePosition = 0x0000000a;
        /**
         * Two platform attributes come first (positions 0 and 1, RoundImageView_android_src and
         * _android_scaleType), then borderColor, borderWidth, needBorder, roundRadius and
         * roundStyle at positions 2 to 6, following their AttrRes ids from 0x7f030003 up to
         * 0x7f030064.
         */
        public static final int[] RoundImageView = new int[] {
        0x01010119,
        0x0101011d,
        0x7f030003,
        0x7f030004,
        0x7f03005e,
        0x7f030063,
        0x7f030064,
        };
        public static final int TitlePageIndicator_footerPadding = 0x00000009;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int CirclePageIndicator_centered = 0x00000002;
        public static final int TitlePageIndicator_clipPadding = 0x00000003;
        public static final int CirclePageIndicator_strokeColor = 0x00000008;
        public static final int CirclePageIndicator_strokeWidth = 0x00000009;
        public static final int LinePageIndicator_unselectedColor = 0x00000006;
        public static final int TitlePageIndicator_topPadding = 0x0000000e;
        public static final int FontFamily_fontProviderQuery = 0x00000005;
        public static final int Indicator_innerTopPadding = 0x00000005;
        public static final int Indicator_innerBottomPadding = 0x00000001;
        public static final int Indicator_innerLeftPadding = 0x00000002;
        public static final int TitlePageIndicator_footerIndicatorStyle = 0x00000006;
        /**
         * Eight custom attributes and no platform ones, so focus (0x7f030012) is position 0, and
         * textSize (0x7f03006c), the largest, is position 7, matching Indicator_textSize.
         */
        public static final int[] Indicator = new int[] {
        0x7f030012,
        0x7f030024,
        0x7f030025,
        0x7f030026,
        0x7f030027,
        0x7f030028,
        0x7f03006b,
        0x7f03006c,
        };
        public static final int CirclePageIndicator_snap = 0x00000007;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int RoundImageView_android_src = 0x00000000;
        public static final int UnderlinePageIndicator_fades = 0x00000003;
        /**
         * Background (0x010100d4) at position 0, then six AttrRes ids; strokeWidth is position 5
         * here but position 9 in CirclePageIndicator, though both refer to 0x7f03006a.
         */
        public static final int[] LinePageIndicator = new int[] {
        0x010100d4,
        0x7f030005,
        0x7f030023,
        0x7f03005c,
        0x7f030067,
        0x7f03006a,
        0x7f030072,
        };
        /**
         * Ten entries: android_orientation and android_background at 0 and 1, then centered,
         * circleMargin, fillColor, pageColor, radius, snap, strokeColor and strokeWidth at 2 to 9.
         */
        public static final int[] CirclePageIndicator = new int[] {
        0x010100c4,
        0x010100d4,
        0x7f030005,
        0x7f030007,
        0x7f030011,
        0x7f030061,
        0x7f030062,
        0x7f030068,
        0x7f030069,
        0x7f03006a,
        };
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 0x00000007;
        /**
         * Six custom attributes ordered by id; actionDistance (0x7f030000), the smallest id in
         * AttrRes, is also first here at position 0, and unselectedAlpha (0x7f030071) falls at 3,
         * between scaleDownGravity and unselectedSaturation.
         */
        public static final int[] FancyCoverFlow = new int[] {
        0x7f030000,
        0x7f03005d,
        0x7f030065,
        0x7f030071,
        0x7f030073,
        0x7f030074,
        };
        public static final int TitlePageIndicator_android_background = 0x00000002;
        public static final int TitlePageIndicator_android_textColor = 0x00000001;
        public static final int TitlePageIndicator_android_textSize = 0x00000000;
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        /**
         * Five entries: background at 0, fadeDelay, fadeLength and fades at 1 to 3, and
         * selectedColor at 4, the same id that is position 12 in TitlePageIndicator.
         */
        public static final int[] UnderlinePageIndicator = new int[] {
        0x010100d4,
        0x7f03000e,
        0x7f03000f,
        0x7f030010,
        0x7f030067,
        };
        public static final int CirclePageIndicator_circleMargin = 0x00000003;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamilyFont_fontStyle = 0x00000001;
        public static final int FontFamilyFont_fontWeight = 0x00000002;
        public static final int CirclePageIndicator_android_orientation = 0x00000000;
        public static final int LinePageIndicator_selectedColor = 0x00000004;
        public static final int RoundImageView_needBorder = 0x00000004;
        public static final int CirclePageIndicator_radius = 0x00000006;
        /**
         * The six vpi...Style ids in ascending order; although AttrRes declares
         * vpiUnderlinePageIndicatorStyle first, this array puts vpiCirclePageIndicatorStyle
         * (0x7f030075) at position 0, because the ids set the order.
         */
        public static final int[] ViewPagerIndicator = new int[] {
        0x7f030075,
        0x7f030076,
        0x7f030077,
        0x7f030078,
        0x7f030079,
        0x7f03007a,
        };
        /**
         * Indices 0 to 5 follow the array above, each one the rank of its id among the six, from
         * 0x7f030075 at 0 to 0x7f03007a at 5.
         */
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0x00000000;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 0x00000001;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 0x00000002;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 0x00000003;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 0x00000004;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 0x00000005;
        public static final int FancyCoverFlow_actionDistance = 0x00000000;
        public static final int LinePageIndicator_lineWidth = 0x00000003;
        public static final int FancyCoverFlow_maxRotation = 0x00000001;
        public static final int LinePageIndicator_strokeWidth = 0x00000005;
        public static final int CirclePageIndicator_fillColor = 0x00000004;
        public static final int Indicator_innerMargin = 0x00000003;
        public static final int Indicator_tabBackgroud = 0x00000006;
        public static final int FancyCoverFlow_scaleDownGravity = 0x00000002;
        public static final int FontFamilyFont_font = 0x00000000;
        public static final int FancyCoverFlow_unselectedAlpha = 0x00000003;
        public static final int FancyCoverFlow_unselectedScale = 0x00000005;
        /**
         * unselectedSaturation is 4 and unselectedScale 5 because 0x7f030073 is below 0x7f030074;
         * swapping these two values would read each attribute's value in place of the other's.
         */
        public static final int FancyCoverFlow_unselectedSaturation = 0x00000004;
    }
}
