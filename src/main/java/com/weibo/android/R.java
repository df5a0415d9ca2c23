package com.weibo.android;

public final class R {
    public static final class color {
        public static final int dialog_title_blue = 2131034124;
        public static final int text_num_gray = 2131034123;
        public static final int transparent = 2131034122;
    }

    public static final class dimen {
        public static final int dialog_bottom_margin = 2131230723;
        public static final int dialog_btn_close_right_margin = 2131230724;
        public static final int dialog_btn_close_top_margin = 2131230725;
        public static final int dialog_left_margin = 2131230720;
        public static final int dialog_right_margin = 2131230722;
        public static final int dialog_title_height = 2131230727;
        public static final int dialog_title_logo_left_margin = 2131230726;
        public static final int dialog_top_margin = 2131230721;
    }

    public static final class drawable {
        public static final int bg_btn = 2130837510;
        public static final int bg_content = 2130837511;
        public static final int bg_delwords = 2130837512;
        public static final int bg_delwords_nor = 2130837513;
        public static final int bg_delwords_sel = 2130837514;
        public static final int bg_title = 2130837515;
        public static final int close_normal = 2130837517;
        public static final int close_press = 2130837518;
        public static final int close_selector = 2130837519;
        public static final int del_pic = 2130837549;
        public static final int dialog_bg = 2130837556;
        public static final int dota = 2130837557;
        public static final int icon = 2130837567;
        public static final int icon_delwords = 2130837568;
        public static final int image_background = 2130837569;
        public static final int title_logo = 2130837611;
    }

    public static final class id {
        public static final int btnClose = 2131099739;
        public static final int btnSend = 2131099740;
        public static final int etEdit = 2131099748;
        public static final int flPic = 2131099745;
        public static final int ivDelPic = 2131099747;
        public static final int ivImage = 2131099746;
        public static final int llImage = 2131099741;
        public static final int ll_text_limit_unit = 2131099743;
        public static final int rlTitle = 2131099738;
        public static final int rlTotal = 2131099742;
        public static final int tv_text_limit = 2131099744;
    }

    public static final class layout {
        public static final int share_mblog_view = 2130903068;
    }

    public static final class string {
        public static final int app_name = 2131165214;
        public static final int attention = 2131165209;
        public static final int cancel = 2131165212;
        public static final int close = 2131165216;
        public static final int del_pic = 2131165221;
        public static final int delete_all = 2131165210;
        public static final int hello = 2131165213;
        public static final int ok = 2131165211;
        public static final int please_login = 2131165218;
        public static final int send = 2131165215;
        public static final int send_failed = 2131165220;
        public static final int send_sucess = 2131165219;
        public static final int share_dialog_title = 2131165217;
    }

    public static final class style {
        public static final int ContentOverlay = 2131296256;
    }
}
