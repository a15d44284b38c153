package unnamed;

/**
 * All ids are compile-time constants except tag_transition_group. That one is assigned in the
 * static block, so other classes read it at run time instead of inlining the value.
 */
public final class ResourceIds2 {

    public static final class Id {
        public static final int async = 2131165260;

        public static final int blocking = 2131165261;

        public static final int action_container = 2131165185;
        public static final int action_divider = 2131165188;
        public static final int action_image = 2131165189;
        public static final int action_text = 2131165194;

        public static final int actions = 2131165195;
        public static final int tag_transition_group;
        public static final int icon = 2131165399;


        public static final int icon_group = 2131165400;

        public static final int info = 2131165401;

        public static final int line1 = 2131165414;
        public static final int line3 = 2131165415;

        public static final int forever = 2131165398;
        public static final int italic = 2131165411;
        public static final int normal = 2131165494;
        public static final int title = 2131165608;
        public static final int text = 2131165604;
        public static final int text2 = 2131165605;
        public static final int time = 2131165607;
        public static final int right_icon = 2131165550;
        public static final int right_side = 2131165551;
        public static final int chronometer = 2131165365;
        public static final int notification_main_column = 2131165496;
        public static final int notification_main_column_container = 2131165497;
        public static final int notification_background = 2131165495;

        static {
            // Moving this value into the declaration would make it inlined like the other ids.
            tag_transition_group = 2131165603;
        }
    }
}
