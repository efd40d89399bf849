package com.syranor.EngineV4s;

public final class R {
    public static final class attr {
        public static final int confirm_logout = 2130771981;
        public static final int done_button_background = 2130771975;
        public static final int done_button_text = 2130771973;
        public static final int extra_fields = 2130771970;
        public static final int fetch_user_info = 2130771982;
        public static final int is_cropped = 2130771986;
        public static final int login_text = 2130771983;
        public static final int logout_text = 2130771984;
        public static final int multi_select = 2130771976;
        public static final int preset_size = 2130771985;
        public static final int radius_in_meters = 2130771977;
        public static final int results_limit = 2130771978;
        public static final int search_text = 2130771979;
        public static final int show_pictures = 2130771969;
        public static final int show_search_box = 2130771980;
        public static final int show_title_bar = 2130771971;
        public static final int title_bar_background = 2130771974;
        public static final int title_text = 2130771972;
    }

    public static final class color {
        public static final int com_facebook_blue = 2131099695;
        public static final int com_facebook_loginview_text_color = 2131099699;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131099697;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131099696;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131099698;
        public static final int error_message = 2131099703;
        public static final int push_background = 2131099700;
        public static final int push_text = 2131099701;
        public static final int screen_background = 2131099702;
    }

    public static final class dimen {
        public static final int com_facebook_loginview_height = 2131165198;
        public static final int com_facebook_loginview_padding_bottom = 2131165196;
        public static final int com_facebook_loginview_padding_left = 2131165193;
        public static final int com_facebook_loginview_padding_right = 2131165194;
        public static final int com_facebook_loginview_padding_top = 2131165195;
        public static final int com_facebook_loginview_text_size = 2131165199;
        public static final int com_facebook_loginview_width = 2131165197;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131165202;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131165201;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131165200;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131165192;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131165191;
    }

    public static final class drawable {
        public static final int alert_dialog_icon = 2130837504;
        public static final int close = 2130837506;
        public static final int com_facebook_button_check = 2130837507;
        public static final int com_facebook_button_check_off = 2130837508;
        public static final int com_facebook_button_check_on = 2130837509;
        public static final int com_facebook_button_grey_focused = 2130837510;
        public static final int com_facebook_button_grey_normal = 2130837511;
        public static final int com_facebook_button_grey_pressed = 2130837512;
        public static final int com_facebook_close = 2130837513;
        public static final int com_facebook_icon = 2130837514;
        public static final int com_facebook_list_divider = 2130837515;
        public static final int com_facebook_list_section_header_background = 2130837516;
        public static final int com_facebook_loginbutton_blue = 2130837517;
        public static final int com_facebook_loginbutton_blue_focused = 2130837518;
        public static final int com_facebook_loginbutton_blue_normal = 2130837519;
        public static final int com_facebook_loginbutton_blue_pressed = 2130837520;
        public static final int com_facebook_loginbutton_silver = 2130837521;
        public static final int com_facebook_logo = 2130837522;
        public static final int com_facebook_picker_item_background = 2130837523;
        public static final int com_facebook_picker_list_focused = 2130837524;
        public static final int com_facebook_picker_list_longpressed = 2130837525;
        public static final int com_facebook_picker_list_pressed = 2130837526;
        public static final int com_facebook_picker_list_selector = 2130837527;
        public static final int com_facebook_picker_list_selector_background_transition = 2130837528;
        public static final int com_facebook_picker_list_selector_disabled = 2130837529;
        public static final int com_facebook_picker_top_button = 2130837530;
        public static final int com_facebook_place_default_icon = 2130837531;
        public static final int com_facebook_profile_default_icon = 2130837532;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837533;
        public static final int com_facebook_profile_picture_blank_square = 2130837534;
        public static final int com_facebook_top_background = 2130837535;
        public static final int com_facebook_top_button = 2130837536;
        public static final int com_facebook_usersettingsfragment_background_gradient = 2130837537;
    }

    public static final class id {
        public static final int com_facebook_login_activity_progress_bar = 2131361800;
        public static final int com_facebook_picker_activity_circle = 2131361799;
        public static final int com_facebook_picker_checkbox = 2131361802;
        public static final int com_facebook_picker_checkbox_stub = 2131361806;
        public static final int com_facebook_picker_divider = 2131361810;
        public static final int com_facebook_picker_done_button = 2131361809;
        public static final int com_facebook_picker_image = 2131361803;
        public static final int com_facebook_picker_list_section_header = 2131361807;
        public static final int com_facebook_picker_list_view = 2131361798;
        public static final int com_facebook_picker_profile_pic_stub = 2131361804;
        public static final int com_facebook_picker_row_activity_circle = 2131361801;
        public static final int com_facebook_picker_title = 2131361805;
        public static final int com_facebook_picker_title_bar = 2131361812;
        public static final int com_facebook_picker_title_bar_stub = 2131361811;
        public static final int com_facebook_picker_top_bar = 2131361808;
        public static final int com_facebook_placepickerfragment_search_box_stub = 2131361813;
        public static final int com_facebook_usersettingsfragment_login_button = 2131361818;
        public static final int com_facebook_usersettingsfragment_logo_image = 2131361816;
        public static final int com_facebook_usersettingsfragment_profile_name = 2131361817;
        public static final int custom_notification = 2131361819;
        public static final int large = 2131361794;
        public static final int normal = 2131361793;
        public static final int notification_image = 2131361820;
        public static final int notification_text = 2131361822;
        public static final int notification_time = 2131361823;
        public static final int notification_title = 2131361821;
        public static final int picker_subtitle = 2131361815;
        public static final int search_box = 2131361814;
        public static final int small = 2131361792;
        public static final int webviewBanner = 2131361795;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int banner_popup_c = 2130903042;
        public static final int com_facebook_friendpickerfragment = 2130903043;
        public static final int com_facebook_login_activity_layout = 2130903044;
        public static final int com_facebook_picker_activity_circle_row = 2130903045;
        public static final int com_facebook_picker_checkbox = 2130903046;
        public static final int com_facebook_picker_image = 2130903047;
        public static final int com_facebook_picker_list_row = 2130903048;
        public static final int com_facebook_picker_list_section_header = 2130903049;
        public static final int com_facebook_picker_search_box = 2130903050;
        public static final int com_facebook_picker_title_bar = 2130903051;
        public static final int com_facebook_picker_title_bar_stub = 2130903052;
        public static final int com_facebook_placepickerfragment = 2130903053;
        public static final int com_facebook_placepickerfragment_list_row = 2130903054;
        public static final int com_facebook_usersettingsfragment = 2130903055;
        public static final int custom_notification = 2130903056;
        public static final int main = 2130903112;
    }

    public static final class string {
        public static final int close = 2131230995;
        public static final int com_facebook_choose_friends = 2131230980;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131230965;
        public static final int com_facebook_internet_permission_error_message = 2131230984;
        public static final int com_facebook_internet_permission_error_title = 2131230983;
        public static final int com_facebook_loading = 2131230982;
        public static final int com_facebook_loginview_cancel_action = 2131230971;
        public static final int com_facebook_loginview_log_in_button = 2131230967;
        public static final int com_facebook_loginview_log_out_action = 2131230970;
        public static final int com_facebook_loginview_log_out_button = 2131230966;
        public static final int com_facebook_loginview_logged_in_as = 2131230968;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131230969;
        public static final int com_facebook_logo_content_description = 2131230972;
        public static final int com_facebook_nearby = 2131230981;
        public static final int com_facebook_picker_done_button_text = 2131230979;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131230977;
        public static final int com_facebook_placepicker_subtitle_format = 2131230976;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131230978;
        public static final int com_facebook_requesterror_password_changed = 2131230987;
        public static final int com_facebook_requesterror_permissions = 2131230989;
        public static final int com_facebook_requesterror_reconnect = 2131230988;
        public static final int com_facebook_requesterror_relogin = 2131230986;
        public static final int com_facebook_requesterror_web_login = 2131230985;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131230973;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131230974;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131230975;
        public static final int facebook_app_id = 2131231006;
        public static final int guard_process__detect_malware = 2131231002;
        public static final int guard_process__detect_memory_hack = 2131231003;
        public static final int guard_process__detect_rooing = 2131231001;
        public static final int guard_process_alarm_title = 2131231000;
        public static final int identify_error__cannot_read_mac_address = 2131231005;
        public static final int identify_error_title = 2131231004;
        public static final int in_progress = 2131230996;
        public static final int kakaostory_posting_fail = 2131231008;
        public static final int kakaostory_posting_success = 2131231007;
        public static final int no = 2131230993;
        public static final int no_image = 2131230990;
        public static final int ok = 2131230991;
        public static final int quit = 2131230999;
        public static final int quit_title = 2131230998;
        public static final int result = 2131230997;
        public static final int show = 2131230994;
        public static final int yes = 2131230992;
    }

    public static final class style {
        public static final int AppTheme = 2131296269;
        public static final int NotificationText = 2131296273;
        public static final int NotificationTitle = 2131296274;
        public static final int com_facebook_loginview_default_style = 2131296271;
        public static final int com_facebook_loginview_silver_style = 2131296272;
    }

    public static final class styleable {
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_friend_picker_fragment = {R.attr.multi_select};
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_login_view = {R.attr.confirm_logout, R.attr.fetch_user_info, R.attr.login_text, R.attr.logout_text};
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_picker_fragment = {R.attr.show_pictures, R.attr.extra_fields, R.attr.show_title_bar, R.attr.title_text, R.attr.done_button_text, R.attr.title_bar_background, R.attr.done_button_background};
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_place_picker_fragment = {R.attr.radius_in_meters, R.attr.results_limit, R.attr.search_text, R.attr.show_search_box};
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] com_facebook_profile_picture_view = {R.attr.preset_size, R.attr.is_cropped};
    }
}
