package com.elderex.browser;

public final class R {
    private R() {
    }

    public static final class color {
        public static int agent_xiaohe = 2131034139;
        public static int agent_xiaolan = 2131034140;
        public static int agent_xiaowei = 2131034141;
        public static int black = 2131034148;
        public static int dark_background = 2131034163;
        public static int dark_divider = 2131034164;
        public static int dark_nav_bg = 2131034165;
        public static int dark_news_card_bg = 2131034166;
        public static int dark_surface = 2131034167;
        public static int dark_text_primary = 2131034168;
        public static int dark_text_secondary = 2131034169;
        public static int hermes_accent = 2131034216;
        public static int hermes_background = 2131034217;
        public static int hermes_bookmark_star = 2131034218;
        public static int hermes_divider = 2131034219;
        public static int hermes_error = 2131034220;
        public static int hermes_nav_bg = 2131034221;
        public static int hermes_news_card_bg = 2131034222;
        public static int hermes_on_primary = 2131034223;
        public static int hermes_primary = 2131034224;
        public static int hermes_primary_dark = 2131034225;
        public static int hermes_surface = 2131034226;
        public static int hermes_text_primary = 2131034227;
        public static int hermes_text_secondary = 2131034228;
        public static int icon_blue = 2131034231;
        public static int icon_green = 2131034232;
        public static int icon_orange = 2131034233;
        public static int icon_purple = 2131034234;
        public static int white = 2131034910;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_bg = 2131165305;
        public static int bg_send = 2131165306;
        public static int bubble_agent = 2131165315;
        public static int bubble_user = 2131165316;
        public static int bubble_xiaohe = 2131165317;
        public static int bubble_xiaolan = 2131165318;
        public static int bubble_xiaowei = 2131165319;
        public static int fast_scroll_thumb = 2131165325;
        public static int flash_btn_bg = 2131165326;
        public static int ic_dot = 2131165336;
        public static int new_tab_bg = 2131165405;
        public static int scan_corner_bottom_left = 2131165419;
        public static int scan_corner_bottom_right = 2131165420;
        public static int scan_corner_top_left = 2131165421;
        public static int scan_corner_top_right = 2131165422;
        public static int tab_bg = 2131165423;
        public static int url_bg = 2131165427;

        private drawable() {
        }
    }

    public static final class id {
        public static int agent_content = 2131230791;
        public static int agent_dot = 2131230792;
        public static int agent_header = 2131230793;
        public static int agent_msg = 2131230794;
        public static int agent_name = 2131230795;
        public static int agent_time = 2131230796;
        public static int bookmark_list = 2131230819;
        public static int bottom_dark = 2131230821;
        public static int bottom_nav = 2131230822;
        public static int btn_about = 2131230827;
        public static int btn_add = 2131230828;
        public static int btn_agent_menu = 2131230829;
        public static int btn_at = 2131230830;
        public static int btn_back = 2131230831;
        public static int btn_bookmark = 2131230832;
        public static int btn_close = 2131230833;
        public static int btn_close_tab = 2131230834;
        public static int btn_delete = 2131230835;
        public static int btn_forward = 2131230836;
        public static int btn_new_tab = 2131230837;
        public static int btn_qrscan = 2131230838;
        public static int btn_refresh = 2131230839;
        public static int btn_send = 2131230840;
        public static int btn_update = 2131230841;
        public static int btn_user_menu = 2131230842;
        public static int description = 2131230890;
        public static int empty_state = 2131230922;
        public static int hot = 2131230965;
        public static int icon = 2131230966;
        public static int left_dark = 2131230986;
        public static int loading_overlay = 2131230993;
        public static int message_list = 2131231021;
        public static int nav_bookmarks = 2131231055;
        public static int nav_browser = 2131231056;
        public static int nav_messages = 2131231057;
        public static int nav_news = 2131231058;
        public static int news_list = 2131231069;
        public static int preview_view = 2131231114;
        public static int progress_bar = 2131231115;
        public static int reply_bar = 2131231121;
        public static int reply_input = 2131231122;
        public static int right_dark = 2131231127;
        public static int root_layout = 2131231130;
        public static int scan_frame = 2131231137;
        public static int source_badge = 2131231171;
        public static int source_chips = 2131231172;
        public static int source_scroll = 2131231173;
        public static int swipe_refresh = 2131231198;
        public static int tab_bar = 2131231200;
        public static int tab_container = 2131231201;
        public static int tab_scroll = 2131231202;
        public static int tab_title = 2131231203;
        public static int time = 2131231233;
        public static int title = 2131231234;
        public static int title_text = 2131231237;
        public static int top_dark = 2131231241;
        public static int url = 2131231255;
        public static int url_bar = 2131231256;
        public static int url_input = 2131231257;
        public static int user_content = 2131231259;
        public static int user_msg = 2131231260;
        public static int user_time = 2131231261;
        public static int view_pager = 2131231264;
        public static int webview_container = 2131231272;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_qr_scanner = 2131427357;
        public static int fragment_bookmarks = 2131427374;
        public static int fragment_browser = 2131427375;
        public static int fragment_messages = 2131427376;
        public static int fragment_news = 2131427377;
        public static int item_bookmark = 2131427380;
        public static int item_message = 2131427381;
        public static int item_news = 2131427382;
        public static int item_tab = 2131427383;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int about_desc = 2131820571;
        public static int about_icp = 2131820572;
        public static int about_ok = 2131820573;
        public static int about_psb = 2131820574;
        public static int about_title = 2131820575;
        public static int about_version = 2131820576;
        public static int action_backward = 2131820577;
        public static int action_bookmark = 2131820578;
        public static int action_forward = 2131820579;
        public static int action_go = 2131820580;
        public static int action_refresh = 2131820581;
        public static int action_share = 2131820582;
        public static int app_name = 2131820584;
        public static int bookmark_added = 2131820586;
        public static int bookmark_empty = 2131820587;
        public static int bookmark_removed = 2131820588;
        public static int cancel = 2131820602;
        public static int confirm_delete = 2131820607;
        public static int delete = 2131820608;
        public static int news_empty = 2131820717;
        public static int news_error = 2131820718;
        public static int news_loading = 2131820719;
        public static int news_refresh = 2131820720;
        public static int no_webview = 2131820721;
        public static int qr_scan_hint = 2131820727;
        public static int qr_scan_success = 2131820728;
        public static int qr_scan_title = 2131820729;
        public static int source_all = 2131820736;
        public static int tab_bookmarks = 2131820738;
        public static int tab_browser = 2131820739;
        public static int tab_news = 2131820740;
        public static int update_checking = 2131820741;
        public static int update_current = 2131820742;
        public static int update_downloading = 2131820743;
        public static int update_fail = 2131820744;
        public static int update_found = 2131820745;
        public static int update_later = 2131820746;
        public static int update_now = 2131820747;
        public static int url_hint = 2131820748;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HermesBrowser = 2131886631;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
