package unnamed;

/**
 * Each value must equal the id the build assigns to the same resource. Otherwise inflation and
 * lookups reach another resource or throw Resources.NotFoundException.
 */
public final class ResourceIds {

    public static final class Layout2 {
        public static final int notification_action = 2131296297;
        public static final int notification_action_tombstone = 2131296298;
        public static final int notification_media_action = 2131296299;
        public static final int notification_media_cancel_action = 2131296300;
        public static final int notification_template_big_media = 2131296301;
        public static final int notification_template_big_media_custom = 2131296302;
        public static final int notification_template_big_media_narrow = 2131296303;
        public static final int notification_template_big_media_narrow_custom = 2131296304;
        public static final int notification_template_custom_big = 2131296305;
        public static final int notification_template_icon_group = 2131296306;
        public static final int notification_template_lines_media = 2131296307;
        public static final int notification_template_media = 2131296308;
        public static final int notification_template_media_custom = 2131296309;
        public static final int notification_template_part_chronometer = 2131296310;
        public static final int notification_template_part_time = 2131296311;
        /**
         * ListPopupMenu inflates popup as its content view and also passes it to ArrayAdapter. The
         * rows come from popup_item, because getView is overridden.
         */
        public static final int popup = 2131296312;
        public static final int popup_item = 2131296313;
    }

    public static final class Id {
        public static final int action0 = 2131165184;
        public static final int action_container = 2131165185;
        public static final int action_divider = 2131165188;
        public static final int action_image = 2131165189;
        public static final int action_text = 2131165194;
        public static final int actions = 2131165195;
        public static final int async = 2131165260;
        public static final int blocking = 2131165261;
        public static final int bottom = 2131165262;
        public static final int cancel_action = 2131165361;
        public static final int chronometer = 2131165365;
        public static final int end = 2131165388;
        public static final int end_padder = 2131165389;
        public static final int forever = 2131165398;
        public static final int icon = 2131165399;
        public static final int icon_group = 2131165400;
        public static final int info = 2131165401;
        public static final int italic = 2131165411;
        public static final int left = 2131165413;
        public static final int line1 = 2131165414;
        public static final int line3 = 2131165415;
        public static final int media_actions = 2131165430;
        public static final int none = 2131165493;
        public static final int normal = 2131165494;
        public static final int notification_background = 2131165495;
        public static final int notification_main_column = 2131165496;
        public static final int notification_main_column_container = 2131165497;
        /**
         * These three views must exist in popup and popup_item. findViewById returns null
         * otherwise, and ListPopupMenu throws NullPointerException on first use.
         */
        public static final int popup_item_image = 2131165546;
        public static final int popup_item_text = 2131165547;
        public static final int popup_list = 2131165548;
        public static final int right = 2131165549;
        public static final int right_icon = 2131165550;
        public static final int right_side = 2131165551;
        public static final int start = 2131165599;
        public static final int status_bar_latest_event_content = 2131165600;
        public static final int tag_transition_group = 2131165603;
        public static final int text = 2131165604;
        public static final int text2 = 2131165605;
        public static final int time = 2131165607;
        public static final int title = 2131165608;
        public static final int top = 2131165609;
    }

    public static final class Drawable2 {
        public static final int notification_action_background = 2131099683;
        public static final int notification_bg = 2131099684;
        public static final int notification_bg_low = 2131099685;
        public static final int notification_bg_low_normal = 2131099686;
        public static final int notification_bg_low_pressed = 2131099687;
        public static final int notification_bg_normal = 2131099688;
        public static final int notification_bg_normal_pressed = 2131099689;
        public static final int notification_icon_background = 2131099690;
        public static final int notification_template_icon_bg = 2131099691;
        public static final int notification_template_icon_low_bg = 2131099692;
        public static final int notification_tile_bg = 2131099693;
        public static final int notify_panel_notification_icon_bg = 2131099694;
        /**
         * Set on the content view's first child: popup_top when the menu opens above the anchor,
         * popup_bottom when below. That child must exist.
         */
        public static final int popup_bottom = 2131099695;
        public static final int popup_top = 2131099696;
    }

    public static final class Style {
        public static final int PopupAnimations = 2131689478;
        /**
         * Down is applied when the menu opens below the anchor and Up when above, both only if
         * animated is set.
         */
        public static final int PopupAnimations_Down = 2131689479;
        public static final int PopupAnimations_Up = 2131689480;
        public static final int TextAppearance_Compat_Notification = 2131689481;
        public static final int TextAppearance_Compat_Notification_Info = 2131689482;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689483;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689484;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689485;
        public static final int TextAppearance_Compat_Notification_Media = 2131689486;
        public static final int TextAppearance_Compat_Notification_Time = 2131689487;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689488;
        public static final int TextAppearance_Compat_Notification_Title = 2131689489;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689490;
        public static final int Widget_Compat_NotificationActionContainer = 2131689492;
        public static final int Widget_Compat_NotificationActionText = 2131689493;
        public static final int Widget_Support_CoordinatorLayout = 2131689494;
    }
}
