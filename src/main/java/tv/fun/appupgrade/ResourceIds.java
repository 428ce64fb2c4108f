/*
 * Groups integer resource identifiers for layouts, view ids and strings into three nested classes
 * of constants. Some fields carry their value in the declaration, and others are blank finals set
 * in a static block. The two forms behave differently in Java, because only the first are
 * compile-time constants.
 */
package tv.fun.appupgrade;

public final class ResourceIds {
    public static final class LayoutRes {

        /**
         * Declared without an initializer, so this is not a compile-time constant. Its value is
         * set in the static block below, readers load it at run time after the class initializes,
         * and it can't be used as a switch case label or an annotation value.
         */
        public static final int activity_upgrade;
        /**
         * Fields with an inline constant initializer like this one are compile-time constants,
         * which javac copies into every class that reads them. Changing such a value therefore
         * requires recompiling those readers.
         */
        public static final int notification_action =0x7f0a0018;
        public static final int notification_action_tombstone =0x7f0a0019;
        public static final int notification_media_action =0x7f0a001a;
        public static final int notification_media_cancel_action =0x7f0a001b;
        public static final int notification_template_big_media =0x7f0a001c;
        public static final int notification_template_big_media_custom =0x7f0a001d;
        public static final int notification_template_big_media_narrow =0x7f0a001e;
        public static final int notification_template_big_media_narrow_custom =0x7f0a001f;
        public static final int notification_template_custom_big =0x7f0a0020;
        public static final int notification_template_icon_group =0x7f0a0021;
        public static final int notification_template_lines_media =0x7f0a0022;
        public static final int notification_template_media =0x7f0a0023;
        public static final int notification_template_media_custom =0x7f0a0024;
        public static final int notification_template_part_chronometer =0x7f0a0025;
        public static final int notification_template_part_time =0x7f0a0026;

        static {
            // Each blank final must be assigned exactly once in a static block; the compiler
            // rejects the class if one is left unassigned or assigned twice.
            activity_upgrade =0x7f0a000d;
        }
    }

    public static final class IdRes {

        public static final int action0 =0x7f080000;
        public static final int action_container =0x7f080001;
        public static final int action_divider =0x7f080002;
        public static final int action_image =0x7f080003;
        public static final int action_text =0x7f080004;
        public static final int actions =0x7f080005;
        public static final int async =0x7f080006;
        public static final int blocking =0x7f080009;
        /**
         * Like the other fields without an initializer in this class, this gets its value in the
         * static block at the end of IdRes.
         */
        public static final int btn_container;
        public static final int btn_do_upgrade;
        public static final int btn_ignore_upgrade;
        public static final int cancel_action =0x7f08000e;
        public static final int chronometer =0x7f080010;
        public static final int detail;
        public static final int end_padder =0x7f080021;
        public static final int forever =0x7f080025;
        public static final int icon =0x7f08002d;
        public static final int icon_group =0x7f08002e;
        public static final int info =0x7f080033;
        public static final int italic =0x7f080035;
        public static final int line1 =0x7f08003b;
        public static final int line3 =0x7f08003c;
        public static final int loadingbar;
        public static final int media_actions =0x7f08003f;
        public static final int normal =0x7f08005b;
        public static final int notification_background =0x7f08005c;
        public static final int notification_main_column =0x7f08005d;
        public static final int notification_main_column_container =0x7f08005e;
        public static final int progress;
        public static final int progress_title;
        public static final int progressbar;
        public static final int right_icon =0x7f080078;
        public static final int right_side =0x7f080079;
        public static final int rl_do_upgrade;
        public static final int rl_ignore_upgrade;
        public static final int status_bar_latest_event_content =0x7f08009a;
        public static final int text =0x7f08009c;
        public static final int text2 =0x7f08009d;
        public static final int time =0x7f0800a1;
        public static final int title;
        public static final int upgrade_container;
        public static final int upgrade_logo_icon =0x7f0800af;

        static {
            // The order of these assignments does not affect any value, since each field is set to
            // its own literal.
            btn_container =0x7f08000b;
            btn_do_upgrade =0x7f08000c;
            btn_ignore_upgrade =0x7f08000d;
            detail =0x7f080014;
            loadingbar =0x7f08003d;
            progress =0x7f080065;
            progress_title =0x7f080067;
            progressbar =0x7f080068;
            rl_do_upgrade =0x7f08007a;
            rl_ignore_upgrade =0x7f08007b;
            title =0x7f0800a3;
            upgrade_container =0x7f0800ae;
        }
    }

    public static final class StringRes {
        public static final int app_name =0x7f0b0004;
        /**
         * StringRes mixes both forms too: dialog_title, do_retry, do_upgrade, no_upgrade and
         * progress_title are set in the static block, and the rest are inline constants.
         */
        public static final int dialog_title;
        public static final int do_retry;
        public static final int do_upgrade;
        public static final int ignore_upgrade =0x7f0b0035;
        public static final int load_upgrade =0x7f0b0037;
        public static final int no_upgrade;
        public static final int progress_title;
        public static final int status_bar_notification_info_overflow =0x7f0b005e;

        static {
            dialog_title =0x7f0b000e;
            do_retry =0x7f0b0012;
            do_upgrade =0x7f0b0013;
            no_upgrade =0x7f0b0044;
            progress_title =0x7f0b0055;
        }
    }


}
