package org.vd.dragon;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f05002a;
        public static int classify_item_normal = 0x7f050039;
        public static int classify_text_select = 0x7f05003a;
        public static int gray = 0x7f050074;
        public static int main_color = 0x7f050227;
        public static int main_gray = 0x7f050228;
        public static int white = 0x7f05031f;
        public static int app_route_bg = 0x7f05001e;
        public static int app_route_card = 0x7f05001f;
        public static int app_route_accent = 0x7f05001d;
        public static int app_route_text = 0x7f050024;
        public static int app_route_sub = 0x7f050023;
        public static int app_route_card_muted = 0x7f050020;
        public static int app_route_direct = 0x7f050021;
        public static int app_route_vpn = 0x7f050025;
        public static int app_route_on_sub = 0x7f050022;
        public static int selector_app_route_track = 0x7f050315;
        public static int selector_pay_top_recommend_text_color = 0x7f050316;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_more = 0x7f070077;
        public static int avatar_placeholder = 0x7f070078;
        public static int bg_app_route_badge_direct = 0x7f07007b;
        public static int bg_app_route_badge_vpn = 0x7f07007c;
        public static int bg_app_route_card_off = 0x7f07007d;
        public static int bg_app_route_card_on = 0x7f07007e;
        public static int bg_app_route_header = 0x7f07007f;
        public static int bg_app_route_list = 0x7f070080;
        public static int bg_app_route_save = 0x7f070081;
        public static int bg_app_route_search = 0x7f070082;
        public static int bg_app_route_tip = 0x7f070083;
        public static int check_selected = 0x7f07008c;
        public static int check_unselect = 0x7f07008d;
        public static int corners_classify = 0x7f0700a3;
        public static int home_arrow_right = 0x7f0700ab;
        public static int home_banner_arrow = 0x7f0700ac;
        public static int home_banner_icon = 0x7f0700ad;
        public static int home_banner_normal = 0x7f0700ae;
        public static int home_banner_vip = 0x7f0700af;
        public static int home_bg = 0x7f0700b0;
        public static int home_down_speed = 0x7f0700b1;
        public static int home_dragon = 0x7f0700b2;
        public static int home_left = 0x7f0700b3;
        public static int home_left_menu = 0x7f0700b4;
        public static int home_navigation_bg = 0x7f0700b5;
        public static int home_share = 0x7f0700b6;
        public static int home_up_speed = 0x7f0700b7;
        public static int ic_app_route_back = 0x7f0700b8;
        public static int ic_app_route_chevron = 0x7f0700b9;
        public static int ic_app_route_clock = 0x7f0700ba;
        public static int ic_app_route_search = 0x7f0700bb;
        public static int ic_app_route_shield = 0x7f0700bc;
        public static int ic_dashboard_black_24dp = 0x7f0700c6;
        public static int ic_home_black_24dp = 0x7f0700c7;
        public static int ic_launcher_background = 0x7f0700c9;
        public static int ic_notifications_black_24dp = 0x7f0700d1;
        public static int ic_route_checked = 0x7f0700d2;
        public static int ic_route_unchecked = 0x7f0700d3;
        public static int ic_stat_vpn = 0x7f0700d5;
        public static int icon_download_speed = 0x7f0700d7;
        public static int icon_email = 0x7f0700d8;
        public static int icon_exit = 0x7f0700d9;
        public static int icon_eye_close = 0x7f0700da;
        public static int icon_eye_open = 0x7f0700db;
        public static int icon_gray_back = 0x7f0700dc;
        public static int icon_invite_code = 0x7f0700dd;
        public static int icon_login_account = 0x7f0700de;
        public static int icon_login_pwd = 0x7f0700df;
        public static int icon_mock = 0x7f0700e0;
        public static int icon_mode_check = 0x7f0700e1;
        public static int icon_mode_qj = 0x7f0700e2;
        public static int icon_mode_zn = 0x7f0700e3;
        public static int icon_question = 0x7f0700e4;
        public static int icon_right_back = 0x7f0700e5;
        public static int icon_selected = 0x7f0700e6;
        public static int icon_setting = 0x7f0700e7;
        public static int icon_up_speed = 0x7f0700e8;
        public static int invite_bg = 0x7f0700e9;
        public static int invite_copy = 0x7f0700ea;
        public static int invite_home_icon = 0x7f0700eb;
        public static int invite_save_album = 0x7f0700ec;
        public static int login_top = 0x7f0700ed;
        public static int mine_about = 0x7f070103;
        public static int mine_app_route = 0x7f070104;
        public static int mine_arrow_right = 0x7f070105;
        public static int mine_cell_n = 0x7f070106;
        public static int mine_cell_s = 0x7f070107;
        public static int mine_invite = 0x7f070108;
        public static int mine_language = 0x7f070109;
        public static int mine_mode_change = 0x7f07010a;
        public static int mine_pay = 0x7f07010b;
        public static int mine_service = 0x7f07010c;
        public static int mine_user = 0x7f07010d;
        public static int pay_devices = 0x7f070141;
        public static int pay_earth = 0x7f070142;
        public static int pay_fast = 0x7f070143;
        public static int pay_no_ad = 0x7f070144;
        public static int pay_over = 0x7f070145;
        public static int pay_recommend = 0x7f070146;
        public static int pay_recommend_selected = 0x7f070147;
        public static int pay_vip = 0x7f070148;
        public static int proxy_hk_icon = 0x7f070149;
        public static int proxy_selected = 0x7f07014a;
        public static int proxy_unselected = 0x7f07014b;
        public static int right_row = 0x7f07014c;
        public static int search_et_bg = 0x7f07014d;
        public static int search_rv_bg = 0x7f07014e;
        public static int selector_button = 0x7f07014f;
        public static int selector_classifi_item = 0x7f070150;
        public static int selector_item = 0x7f070151;
        public static int selector_mode = 0x7f070152;
        public static int selector_pay_recommend = 0x7f070153;
        public static int selector_pay_recommend_left = 0x7f070154;
        public static int selector_pay_type_indicator = 0x7f070155;
        public static int shape_button = 0x7f070156;
        public static int shape_check = 0x7f070157;
        public static int shape_check_unselect = 0x7f070158;
        public static int shape_exit_login = 0x7f070159;
        public static int shape_gray_13 = 0x7f07015a;
        public static int shape_gray_20 = 0x7f07015b;
        public static int shape_gray_26 = 0x7f07015c;
        public static int shape_home_toggle_bg = 0x7f07015d;
        public static int shape_home_toggle_thumb = 0x7f07015e;
        public static int shape_home_toggle_thumb_bg = 0x7f07015f;
        public static int shape_invite_home_bg = 0x7f070160;
        public static int shape_invite_time = 0x7f070161;
        public static int shape_loading_bg = 0x7f070162;
        public static int shape_login_btn = 0x7f070163;
        public static int shape_message_dialog_bg = 0x7f070164;
        public static int shape_message_dialog_cancel = 0x7f070165;
        public static int shape_message_dialog_done = 0x7f070166;
        public static int shape_pay_item = 0x7f070167;
        public static int shape_pay_type_selected = 0x7f070168;
        public static int shape_pay_type_unselected = 0x7f070169;
        public static int shape_proxy_icon = 0x7f07016a;
        public static int shape_proxy_item_bg = 0x7f07016b;
        public static int shape_proxy_selector = 0x7f07016c;
        public static int shape_record_bg = 0x7f07016d;
        public static int tar_persion = 0x7f07016e;
        public static int toggle_down_row = 0x7f070170;
        public static int toggle_off = 0x7f070171;
        public static int toggle_on = 0x7f070172;
        public static int toggle_up_row = 0x7f070173;
        public static int vip_icon = 0x7f070176;
        public static int window_bg_new = 0x7f070177;

        private drawable() {
        }
    }

    public static final class font {
        public static int my_font = 0x7f080000;

        private font() {
        }
    }

    public static final class id {
        public static int about = 0x7f09000e;
        public static int agent_web = 0x7f09004a;
        public static int app = 0x7f090056;
        public static int app_banner = 0x7f090057;
        public static int app_btn_test = 0x7f090058;
        public static int app_classify_gridView = 0x7f090059;
        public static int app_classify_title = 0x7f09005a;
        public static int app_list = 0x7f09005b;
        public static int app_ran = 0x7f09005c;
        public static int app_rank_list = 0x7f09005d;
        public static int app_route_fragment = 0x7f09005e;
        public static int bottom_bar = 0x7f090071;
        public static int btn_login = 0x7f090076;
        public static int btn_permission = 0x7f090077;
        public static int btn_privacy_policy = 0x7f090078;
        public static int btn_register = 0x7f090079;
        public static int btn_reset_pwd = 0x7f09007a;
        public static int btn_save = 0x7f09007b;
        public static int btn_user_agreement = 0x7f09007c;
        public static int card_direct = 0x7f090081;
        public static int card_rank_number = 0x7f090082;
        public static int card_user_info = 0x7f090083;
        public static int card_vpn = 0x7f090084;
        public static int change_language = 0x7f09008e;
        public static int change_mode_fragment = 0x7f09008f;
        public static int change_pwd_fragment = 0x7f090090;
        public static int classification = 0x7f09009c;
        public static int classification_list = 0x7f09009d;
        public static int classification_list_list = 0x7f09009e;
        public static int container = 0x7f0900a9;
        public static int dialog_message = 0x7f0900c4;
        public static int et = 0x7f0900e2;
        public static int et_account = 0x7f0900e3;
        public static int et_account_bg = 0x7f0900e4;
        public static int et_confirm_pwd = 0x7f0900e5;
        public static int et_email = 0x7f0900e6;
        public static int et_email_code = 0x7f0900e7;
        public static int et_email_code_bg = 0x7f0900e8;
        public static int et_invite = 0x7f0900e9;
        public static int et_new_pwd = 0x7f0900ea;
        public static int et_pwd = 0x7f0900eb;
        public static int et_search = 0x7f0900ec;
        public static int filter_row = 0x7f0900f5;
        public static int fl_container = 0x7f0900fc;
        public static int forget_fragment = 0x7f090100;
        public static int header = 0x7f09010d;
        public static int home = 0x7f090111;
        public static int include_home_toggle = 0x7f09011e;
        public static int include_title_bar = 0x7f09011f;
        public static int invite = 0x7f090124;
        public static int inviteRecord = 0x7f090125;
        public static int iv_back = 0x7f09012a;
        public static int iv_banner_arrow = 0x7f09012b;
        public static int iv_banner_bg = 0x7f09012c;
        public static int iv_banner_icon = 0x7f09012d;
        public static int iv_bg = 0x7f09012e;
        public static int iv_check_mode = 0x7f09012f;
        public static int iv_classify_icon = 0x7f090130;
        public static int iv_classify_right_icon = 0x7f090131;
        public static int iv_confirm_eye = 0x7f090132;
        public static int iv_content_bg = 0x7f090133;
        public static int iv_copy = 0x7f090134;
        public static int iv_count = 0x7f090135;
        public static int iv_desc_icon = 0x7f090136;
        public static int iv_direct_mark = 0x7f090137;
        public static int iv_dragon = 0x7f090138;
        public static int iv_eye = 0x7f090139;
        public static int iv_icon = 0x7f09013a;
        public static int iv_item_pay_bg = 0x7f09013b;
        public static int iv_login_bg = 0x7f09013c;
        public static int iv_menu_bg = 0x7f09013d;
        public static int iv_menu_icon = 0x7f09013e;
        public static int iv_menu_mid = 0x7f09013f;
        public static int iv_new_eye = 0x7f090140;
        public static int iv_pay_type_icon = 0x7f090141;
        public static int iv_pay_type_indicator = 0x7f090142;
        public static int iv_proxy_bg = 0x7f090143;
        public static int iv_proxy_icon = 0x7f090144;
        public static int iv_pwd_bg = 0x7f090145;
        public static int iv_qr_code = 0x7f090146;
        public static int iv_question = 0x7f090147;
        public static int iv_rank_right_icon = 0x7f090148;
        public static int iv_recommend = 0x7f090149;
        public static int iv_record_bg = 0x7f09014a;
        public static int iv_right = 0x7f09014b;
        public static int iv_row = 0x7f09014c;
        public static int iv_save_album = 0x7f09014d;
        public static int iv_search = 0x7f09014e;
        public static int iv_selected = 0x7f09014f;
        public static int iv_share = 0x7f090150;
        public static int iv_thumb_icon = 0x7f090151;
        public static int iv_time_bg = 0x7f090152;
        public static int iv_tip_arrow = 0x7f090153;
        public static int iv_toggle_bg = 0x7f090154;
        public static int iv_toggle_row_down = 0x7f090155;
        public static int iv_toggle_row_up = 0x7f090156;
        public static int iv_toggle_thumb = 0x7f090157;
        public static int iv_user_avatar = 0x7f090158;
        public static int iv_vpn_mark = 0x7f090159;
        public static int lbl = 0x7f09015e;
        public static int line_left = 0x7f090165;
        public static int line_pay = 0x7f090166;
        public static int line_pay_desc = 0x7f090167;
        public static int line_right = 0x7f090168;
        public static int ll = 0x7f09016c;
        public static int ll_search = 0x7f09016d;
        public static int login_fragment = 0x7f09016f;
        public static int mine = 0x7f09018f;
        public static int nav_bar = 0x7f0901b0;
        public static int nav_host_fragment = 0x7f0901b2;
        public static int nav_iv0 = 0x7f0901b4;
        public static int nav_iv1 = 0x7f0901b5;
        public static int nav_iv2 = 0x7f0901b6;
        public static int navigation_dashboard = 0x7f0901bd;
        public static int navigation_home = 0x7f0901bf;
        public static int navigation_notifications = 0x7f0901c0;
        public static int nvl = 0x7f0901cc;
        public static int pay = 0x7f0901ea;
        public static int payRecord = 0x7f0901eb;
        public static int pb = 0x7f0901ec;
        public static int progress = 0x7f0901f3;
        public static int progressBar = 0x7f0901f4;
        public static int proxy_list = 0x7f0901f7;
        public static int proxy_title = 0x7f0901f8;
        public static int register_fragment = 0x7f0901fc;
        public static int root = 0x7f090203;
        public static int rv = 0x7f090207;
        public static int rv_apps = 0x7f090208;
        public static int rv_list = 0x7f090209;
        public static int rv_menus = 0x7f09020a;
        public static int rv_mode = 0x7f09020b;
        public static int rv_pay_list = 0x7f09020c;
        public static int rv_pay_title = 0x7f09020d;
        public static int rv_pay_type = 0x7f09020e;
        public static int rv_record = 0x7f09020f;
        public static int rv_vip_desc_list = 0x7f090210;
        public static int search_banner = 0x7f09021c;
        public static int search_pre = 0x7f090224;
        public static int search_view = 0x7f090226;
        public static int search_web = 0x7f090228;
        public static int set = 0x7f09022c;
        public static int space_bottom = 0x7f09023e;
        public static int splash = 0x7f090241;
        public static int status_bar = 0x7f090253;
        public static int sw_route = 0x7f090259;
        public static int tip = 0x7f090279;
        public static int tip_title_row = 0x7f09027a;
        public static int tv_about = 0x7f09028d;
        public static int tv_app_more = 0x7f09028e;
        public static int tv_badge = 0x7f09028f;
        public static int tv_banner_text = 0x7f090290;
        public static int tv_banner_text2 = 0x7f090291;
        public static int tv_banner_text3 = 0x7f090292;
        public static int tv_cancel = 0x7f090293;
        public static int tv_cancel_account = 0x7f090294;
        public static int tv_cassification_line = 0x7f090295;
        public static int tv_cassification_name = 0x7f090296;
        public static int tv_category = 0x7f090297;
        public static int tv_check_agree = 0x7f090298;
        public static int tv_classification_title = 0x7f090299;
        public static int tv_classify_right_content = 0x7f09029a;
        public static int tv_classify_right_title = 0x7f09029b;
        public static int tv_connect_text = 0x7f09029c;
        public static int tv_connect_time = 0x7f09029d;
        public static int tv_copy = 0x7f09029e;
        public static int tv_count = 0x7f09029f;
        public static int tv_desc_name = 0x7f0902a0;
        public static int tv_dialog_content = 0x7f0902a1;
        public static int tv_dialog_hint = 0x7f0902a2;
        public static int tv_dialog_title = 0x7f0902a3;
        public static int tv_direct_sub = 0x7f0902a4;
        public static int tv_direct_title = 0x7f0902a5;
        public static int tv_done = 0x7f0902a6;
        public static int tv_download_speed = 0x7f0902a7;
        public static int tv_empty = 0x7f0902a8;
        public static int tv_exit_login = 0x7f0902a9;
        public static int tv_forget_pwd = 0x7f0902aa;
        public static int tv_get_verify_code = 0x7f0902ab;
        public static int tv_header = 0x7f0902ac;
        public static int tv_invite_number = 0x7f0902ad;
        public static int tv_invite_record = 0x7f0902ae;
        public static int tv_invite_time = 0x7f0902af;
        public static int tv_line = 0x7f0902b0;
        public static int tv_main_title = 0x7f0902b1;
        public static int tv_menu = 0x7f0902b2;
        public static int tv_menu_bottom = 0x7f0902b3;
        public static int tv_menu_title = 0x7f0902b4;
        public static int tv_menu_top = 0x7f0902b5;
        public static int tv_mode_name = 0x7f0902b6;
        public static int tv_name = 0x7f0902b7;
        public static int tv_off = 0x7f0902b8;
        public static int tv_on = 0x7f0902b9;
        public static int tv_other_action = 0x7f0902ba;
        public static int tv_pay = 0x7f0902bb;
        public static int tv_pay_amount = 0x7f0902bc;
        public static int tv_pay_amount_for_day = 0x7f0902bd;
        public static int tv_pay_desc = 0x7f0902be;
        public static int tv_pay_number = 0x7f0902bf;
        public static int tv_pay_price = 0x7f0902c0;
        public static int tv_pay_price_value = 0x7f0902c1;
        public static int tv_pay_status = 0x7f0902c2;
        public static int tv_pay_status_cancel = 0x7f0902c3;
        public static int tv_pay_status_value = 0x7f0902c4;
        public static int tv_pay_time = 0x7f0902c5;
        public static int tv_pay_time_value = 0x7f0902c6;
        public static int tv_pay_title = 0x7f0902c7;
        public static int tv_pay_type = 0x7f0902c8;
        public static int tv_pay_type_name = 0x7f0902c9;
        public static int tv_pay_type_value = 0x7f0902ca;
        public static int tv_proxy_delay = 0x7f0902cb;
        public static int tv_proxy_name = 0x7f0902cc;
        public static int tv_rank_number = 0x7f0902cd;
        public static int tv_rank_right_content = 0x7f0902ce;
        public static int tv_rank_right_title = 0x7f0902cf;
        public static int tv_rank_title = 0x7f0902d0;
        public static int tv_recommend = 0x7f0902d1;
        public static int tv_record_name = 0x7f0902d2;
        public static int tv_record_time = 0x7f0902d3;
        public static int tv_register = 0x7f0902d4;
        public static int tv_save_album = 0x7f0902d5;
        public static int tv_sub_title = 0x7f0902d6;
        public static int tv_tip_body = 0x7f0902d7;
        public static int tv_tip_title = 0x7f0902d8;
        public static int tv_title = 0x7f0902d9;
        public static int tv_title_name = 0x7f0902da;
        public static int tv_top_recommend = 0x7f0902db;
        public static int tv_total = 0x7f0902dc;
        public static int tv_type = 0x7f0902dd;
        public static int tv_type_value = 0x7f0902de;
        public static int tv_up_speed = 0x7f0902df;
        public static int tv_update_pwd = 0x7f0902e0;
        public static int tv_user_expire = 0x7f0902e1;
        public static int tv_user_id = 0x7f0902e2;
        public static int tv_user_level = 0x7f0902e3;
        public static int tv_user_title = 0x7f0902e4;
        public static int tv_version = 0x7f0902e5;
        public static int tv_vip_desc = 0x7f0902e6;
        public static int tv_vpn_sub = 0x7f0902e7;
        public static int tv_vpn_title = 0x7f0902e8;
        public static int v_menu_bg = 0x7f0902ee;
        public static int v_selected0 = 0x7f0902ef;
        public static int v_selected1 = 0x7f0902f0;
        public static int v_selected2 = 0x7f0902f1;
        public static int view_line = 0x7f0902f4;
        public static int view_top = 0x7f0902f6;
        public static int vp2 = 0x7f0902fe;
        public static int vp_proxy_icon = 0x7f0902ff;
        public static int web_container = 0x7f090300;
        public static int web_title_bar = 0x7f090302;
        public static int wv = 0x7f09030b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int dialog_loading = 0x7f0c002e;
        public static int dialog_message = 0x7f0c002f;
        public static int fragment_about = 0x7f0c0030;
        public static int fragment_agent_web = 0x7f0c0031;
        public static int fragment_app = 0x7f0c0032;
        public static int fragment_app_rank = 0x7f0c0033;
        public static int fragment_app_route = 0x7f0c0034;
        public static int fragment_change_mode = 0x7f0c0035;
        public static int fragment_change_pwd = 0x7f0c0036;
        public static int fragment_classification = 0x7f0c0037;
        public static int fragment_forget = 0x7f0c0038;
        public static int fragment_home = 0x7f0c0039;
        public static int fragment_invite = 0x7f0c003a;
        public static int fragment_invite_record = 0x7f0c003b;
        public static int fragment_list = 0x7f0c003c;
        public static int fragment_login = 0x7f0c003d;
        public static int fragment_mine = 0x7f0c003e;
        public static int fragment_pay = 0x7f0c003f;
        public static int fragment_pre_search = 0x7f0c0040;
        public static int fragment_proxy_list = 0x7f0c0041;
        public static int fragment_register = 0x7f0c0042;
        public static int fragment_search_web = 0x7f0c0043;
        public static int fragment_set = 0x7f0c0044;
        public static int fragment_splash = 0x7f0c0045;
        public static int fragment_tab1 = 0x7f0c0046;
        public static int include_home_toggle = 0x7f0c0049;
        public static int include_title_bar = 0x7f0c004a;
        public static int item_app_app = 0x7f0c004b;
        public static int item_app_banner = 0x7f0c004c;
        public static int item_app_classify = 0x7f0c004d;
        public static int item_app_rank = 0x7f0c004e;
        public static int item_app_route = 0x7f0c004f;
        public static int item_change_language_view = 0x7f0c0051;
        public static int item_change_mode_view = 0x7f0c0052;
        public static int item_classification_right = 0x7f0c0053;
        public static int item_classification_title = 0x7f0c0054;
        public static int item_invite_record = 0x7f0c0055;
        public static int item_list = 0x7f0c0056;
        public static int item_mine_menu = 0x7f0c0057;
        public static int item_pay = 0x7f0c0058;
        public static int item_pay_desc = 0x7f0c0059;
        public static int item_pay_record = 0x7f0c005a;
        public static int item_pay_title = 0x7f0c005b;
        public static int item_pay_type = 0x7f0c005c;
        public static int item_pre_search = 0x7f0c005d;
        public static int item_proxy_icon = 0x7f0c005e;
        public static int item_proxy_node = 0x7f0c005f;
        public static int item_proxy_title = 0x7f0c0060;
        public static int layout_navigation = 0x7f0c0062;
        public static int web_title_bar = 0x7f0c00a3;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 0x7f0e0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int default_icon = 0x7f0f0000;
        public static int default_image = 0x7f0f0001;
        public static int ic_home = 0x7f0f0002;
        public static int ic_home_ad = 0x7f0f0003;
        public static int ic_launcher = 0x7f0f0004;
        public static int ic_mine = 0x7f0f0005;
        public static int ic_search = 0x7f0f0006;
        public static int ic_search_back = 0x7f0f0007;
        public static int ic_search_g = 0x7f0f0008;
        public static int ic_tab_selected = 0x7f0f0009;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int root = 0x7f100000;

        private navigation() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f120037;
        public static int hello_blank_fragment = 0x7f120065;
        public static int notification_running_title = 0x7f1200d0;
        public static int notification_running_warn = 0x7f1200d1;
        public static int vpn_app_name = 0x7f1200df;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Dragon = 0x7f130059;
        public static int Base_Theme_SimVDemo = 0x7f130079;
        public static int Theme_Dragon = 0x7f130232;
        public static int Theme_MainActivity = 0x7f130233;
        public static int Theme_SimVDemo = 0x7f13027e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int network_security_config = 0x7f150002;
        public static int provider_files = 0x7f150003;

        private xml() {
        }
    }
}
