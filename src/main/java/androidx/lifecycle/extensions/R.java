package androidx.lifecycle.extensions;

public final class R {
    private R() {}

    public static final class anim {
        public static int fragment_fast_out_extra_slow_in = 2130771996;

        private anim() {}
    }

    public static final class attr {
        public static int alpha = 2130968634;
        public static int font = 2130969065;
        public static int fontProviderAuthority = 2130969067;
        public static int fontProviderCerts = 2130969068;
        public static int fontProviderFetchStrategy = 2130969069;
        public static int fontProviderFetchTimeout = 2130969070;
        public static int fontProviderPackage = 2130969071;
        public static int fontProviderQuery = 2130969072;
        public static int fontStyle = 2130969074;
        public static int fontVariationSettings = 2130969075;
        public static int fontWeight = 2130969076;
        public static int ttcIndex = 2130969863;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100335;
        public static int notification_icon_bg_color = 2131100336;
        public static int ripple_material_light = 2131100363;
        public static int secondary_text_default_material_light = 2131100365;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165274;
        public static int compat_button_inset_vertical_material = 2131165275;
        public static int compat_button_padding_horizontal_material = 2131165276;
        public static int compat_button_padding_vertical_material = 2131165277;
        public static int compat_control_corner_material = 2131165278;
        public static int compat_notification_large_icon_max_height = 2131165279;
        public static int compat_notification_large_icon_max_width = 2131165280;
        public static int notification_action_icon_size = 2131165826;
        public static int notification_action_text_size = 2131165827;
        public static int notification_big_circle_margin = 2131165828;
        public static int notification_content_margin_start = 2131165829;
        public static int notification_large_icon_height = 2131165830;
        public static int notification_large_icon_width = 2131165831;
        public static int notification_main_column_padding_top = 2131165832;
        public static int notification_media_narrow_margin = 2131165833;
        public static int notification_right_icon_size = 2131165834;
        public static int notification_right_side_padding_top = 2131165835;
        public static int notification_small_icon_background_padding = 2131165836;
        public static int notification_small_icon_size_as_large = 2131165837;
        public static int notification_subtext_size = 2131165838;
        public static int notification_top_pad = 2131165839;
        public static int notification_top_pad_large_text = 2131165840;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131231132;
        public static int notification_bg = 2131231133;
        public static int notification_bg_low = 2131231134;
        public static int notification_bg_low_normal = 2131231135;
        public static int notification_bg_low_pressed = 2131231136;
        public static int notification_bg_normal = 2131231137;
        public static int notification_bg_normal_pressed = 2131231138;
        public static int notification_icon_background = 2131231139;
        public static int notification_template_icon_bg = 2131231140;
        public static int notification_template_icon_low_bg = 2131231141;
        public static int notification_tile_bg = 2131231142;
        public static int notify_panel_notification_icon_bg = 2131231143;

        private drawable() {}
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361816;
        public static int accessibility_custom_action_0 = 2131361817;
        public static int accessibility_custom_action_1 = 2131361818;
        public static int accessibility_custom_action_10 = 2131361819;
        public static int accessibility_custom_action_11 = 2131361820;
        public static int accessibility_custom_action_12 = 2131361821;
        public static int accessibility_custom_action_13 = 2131361822;
        public static int accessibility_custom_action_14 = 2131361823;
        public static int accessibility_custom_action_15 = 2131361824;
        public static int accessibility_custom_action_16 = 2131361825;
        public static int accessibility_custom_action_17 = 2131361826;
        public static int accessibility_custom_action_18 = 2131361827;
        public static int accessibility_custom_action_19 = 2131361828;
        public static int accessibility_custom_action_2 = 2131361829;
        public static int accessibility_custom_action_20 = 2131361830;
        public static int accessibility_custom_action_21 = 2131361831;
        public static int accessibility_custom_action_22 = 2131361832;
        public static int accessibility_custom_action_23 = 2131361833;
        public static int accessibility_custom_action_24 = 2131361834;
        public static int accessibility_custom_action_25 = 2131361835;
        public static int accessibility_custom_action_26 = 2131361836;
        public static int accessibility_custom_action_27 = 2131361837;
        public static int accessibility_custom_action_28 = 2131361838;
        public static int accessibility_custom_action_29 = 2131361839;
        public static int accessibility_custom_action_3 = 2131361840;
        public static int accessibility_custom_action_30 = 2131361841;
        public static int accessibility_custom_action_31 = 2131361842;
        public static int accessibility_custom_action_4 = 2131361843;
        public static int accessibility_custom_action_5 = 2131361844;
        public static int accessibility_custom_action_6 = 2131361845;
        public static int accessibility_custom_action_7 = 2131361846;
        public static int accessibility_custom_action_8 = 2131361847;
        public static int accessibility_custom_action_9 = 2131361848;
        public static int action_container = 2131361862;
        public static int action_divider = 2131361864;
        public static int action_image = 2131361866;
        public static int action_text = 2131361872;
        public static int actions = 2131361873;
        public static int async = 2131361896;
        public static int blocking = 2131361926;
        public static int chronometer = 2131362022;
        public static int dialog_button = 2131362107;
        public static int forever = 2131362234;
        public static int fragment_container_view_tag = 2131362241;
        public static int icon = 2131362341;
        public static int icon_group = 2131362346;
        public static int info = 2131362373;
        public static int italic = 2131362540;
        public static int line1 = 2131362601;
        public static int line3 = 2131362602;
        public static int normal = 2131362734;
        public static int notification_background = 2131362736;
        public static int notification_main_column = 2131362737;
        public static int notification_main_column_container = 2131362738;
        public static int right_icon = 2131362860;
        public static int right_side = 2131362861;
        public static int tag_accessibility_actions = 2131362989;
        public static int tag_accessibility_clickable_spans = 2131362990;
        public static int tag_accessibility_heading = 2131362991;
        public static int tag_accessibility_pane_title = 2131362992;
        public static int tag_screen_reader_focusable = 2131362996;
        public static int tag_transition_group = 2131362998;
        public static int tag_unhandled_key_event_manager = 2131362999;
        public static int tag_unhandled_key_listeners = 2131363000;
        public static int text = 2131363007;
        public static int text2 = 2131363011;
        public static int time = 2131363080;
        public static int title = 2131363081;
        public static int visible_removing_fragment_view_tag = 2131363295;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427383;

        private integer() {}
    }

    public static final class layout {
        public static int custom_dialog = 2131558485;
        public static int notification_action = 2131558681;
        public static int notification_action_tombstone = 2131558682;
        public static int notification_template_custom_big = 2131558689;
        public static int notification_template_icon_group = 2131558690;
        public static int notification_template_part_chronometer = 2131558694;
        public static int notification_template_part_time = 2131558695;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131886969;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131952134;
        public static int TextAppearance_Compat_Notification_Info = 2131952135;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952137;
        public static int TextAppearance_Compat_Notification_Time = 2131952140;
        public static int TextAppearance_Compat_Notification_Title = 2131952142;
        public static int Widget_Compat_NotificationActionContainer = 2131952487;
        public static int Widget_Compat_NotificationActionText = 2131952488;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 2;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968634, 2130969272};
        public static int[] FontFamily = {2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969065, 2130969074, 2130969075, 2130969076,
            2130969863};
        public static int[] Fragment = {16842755, 16842960, 16842961};
        public static int[] FragmentContainerView = {16842755, 16842961};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
            16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {}
    }
}
