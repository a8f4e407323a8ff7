package com.welsaza.library;

public final class R {
    public static final class anim {
        public static final int appear = 0x7f040000;
        public static final int blink = 0x7f040001;
        public static final int color_animator = 0x7f040002;
        public static final int cycle_7 = 0x7f040003;
        public static final int fade = 0x7f040004;
        public static final int fade_in = 0x7f040005;
        public static final int fade_out = 0x7f040006;
        public static final int hold = 0x7f040007;
        public static final int hyperspace_in = 0x7f040008;
        public static final int hyperspace_out = 0x7f040009;
        public static final int object_animator = 0x7f04000a;
        public static final int push_in_from_down = 0x7f04000b;
        public static final int push_in_from_left = 0x7f04000c;
        public static final int push_in_from_right = 0x7f04000d;
        public static final int push_in_from_up = 0x7f04000e;
        public static final int push_out_to_down = 0x7f04000f;
        public static final int push_out_to_left = 0x7f040010;
        public static final int push_out_to_right = 0x7f040011;
        public static final int push_out_to_up = 0x7f040012;
        public static final int rotation = 0x7f040013;
        public static final int shake = 0x7f040014;
        public static final int slide_left = 0x7f040015;
        public static final int slide_right = 0x7f040016;
        public static final int slide_top_to_bottom = 0x7f040017;
        public static final int stay_still = 0x7f040018;
        public static final int wave_scale = 0x7f040019;
        public static final int zoom_enter = 0x7f04001a;
        public static final int zoom_exit = 0x7f04001b;
    }
    public static final class attr {
        public static final int buttonBarButtonStyle = 0x7f010001;
        public static final int buttonBarStyle = 0x7f010000;
    }
    public static final class color {
        public static final int black_overlay = 0x7f070001;
        public static final int Black = 0x7f070003;
        public static final int White = 0x7f070002;
        public static final int DarkGrey = 0x7f070005;
        public static final int Green = 0x7f070006;
        public static final int Grey = 0x7f070004;
        public static final int transparent = 0x7f070000;
        public static final int TransparentGrey = 0x7f070007;
    }
    public static final class dimen {
        public static final int padding_medium = 0x7f080001;
        public static final int padding_small = 0x7f080000;
        public static final int activity_horizontal_margin = 0x7f080003;
        public static final int padding_large = 0x7f080002;
    }
    public static final class drawable {
        public static final int rounded_edges = 0x7f02003c;
        public static final int custom_btn_orange = 0x7f02001c;
        public static final int custom_layout_border = 0x7f020020;
        public static final int tab_divider = 0x7f020043;
        public static final int sic_logo_transparent = 0x7f02003f;
        public static final int custom_btn_sic = 0x7f02001f;
        public static final int custom_btn_sandrift = 0x7f02001d;
        public static final int bg = 0x7f020004;
        public static final int ic_launcher = 0x7f020032;
        public static final int custom_btn_black_pearl = 0x7f020019;
        public static final int custom_btn_shakespeare = 0x7f02001e;
        public static final int sic_logo = 0x7f02003d;
        public static final int company = 0x7f020007;
        public static final int custom_btn_acapulco = 0x7f020018;
        public static final int sic_logo_black = 0x7f02003e;
        public static final int custom_btn_opal = 0x7f02001a;
    }
    public static final class id {
        public static final int tabs_txt_title = 0x7f0d00d7;
    }
    public static final class layout {
        public static final int layout_tabs_host = 0x7f030025;
        public static final int layout_tabs_widget = 0x7f030026;
    }
    public static final class string {
        public static final int company = 0x7f090000;
    }
    public static final class style {
        public static final int btnStyleOrange = 0x7f0a0005;
        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
        public static final int btnStyleBlackpearl = 0x7f0a0008;
        public static final int btnStyleShakespeare = 0x7f0a0003;
        public static final int btnStyleopal = 0x7f0a0007;
        public static final int btnStyleSandrift = 0x7f0a0004;
        public static final int TransparentTheme = 0x7f0a0002;
        public static final int btnStyleSIC = 0x7f0a0009;
        public static final int btnStyleAcapulco = 0x7f0a0006;
    }
    public static final class styleable {
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
    }
    public static final class xml {
        public static final int tab_text_selector = 0x7f050004;
        public static final int tab_bg_unselected = 0x7f050003;
        public static final int tab_bg_selector = 0x7f050002;
        public static final int tab_bg_selected = 0x7f050001;
    }
}
