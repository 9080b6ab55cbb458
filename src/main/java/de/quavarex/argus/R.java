package de.quavarex.argus;

public final class R {

    private R() {}

    public static final class color {
        public static int argus_black = 2130837507;
        public static int argus_alarm_red = 2130837506;
        public static int argus_green = 2130837508;
        public static int argus_green_dark = 2130837509;
        public static int argus_white = 2130837510;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130968604;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int login_title = 2131296347;
        public static int login_subtitle = 2131296346;
        public static int login_email_label = 2131296341;
        public static int login_password_label = 2131296345;
        public static int login_button = 2131296340;
        public static int login_error_invalid = 2131296342;
        public static int login_error_network = 2131296343;
        public static int login_forgot_password = 2131296344;
        public static int forgot_title = 2131296332;
        public static int forgot_hint = 2131296329;
        public static int forgot_submit = 2131296330;
        public static int forgot_success = 2131296331;
        public static int forgot_back_to_login = 2131296328;
        public static int reset_title = 2131296430;
        public static int reset_hint = 2131296424;
        public static int reset_new_password = 2131296427;
        public static int reset_confirm_password = 2131296423;
        public static int reset_submit = 2131296428;
        public static int reset_success = 2131296429;
        public static int reset_mismatch = 2131296426;
        public static int reset_too_short = 2131296431;
        public static int reset_invalid_token = 2131296425;
        public static int notif_channel_alarm_name = 2131296408;
        public static int notif_channel_alarm_desc = 2131296407;
        public static int notif_channel_info_name = 2131296410;
        public static int notif_channel_info_desc = 2131296409;
        public static int perm_notifications_title = 2131296419;
        public static int perm_notifications_hint = 2131296418;
        public static int perm_location_title = 2131296417;
        public static int perm_location_hint = 2131296416;
        public static int perm_bt_title = 2131296415;
        public static int perm_bt_grant = 2131296413;
        public static int perm_bt_hint = 2131296414;
        public static int ble_title = 2131296281;
        public static int ble_step_scan = 2131296278;
        public static int ble_step_connect = 2131296276;
        public static int ble_step_wifi = 2131296280;
        public static int ble_step_sim = 2131296279;
        public static int ble_step_link = 2131296277;
        public static int ble_scan_hint = 2131296268;
        public static int ble_scan_start = 2131296269;
        public static int ble_scan_stop = 2131296270;
        public static int ble_scanning = 2131296271;
        public static int ble_no_device = 2131296267;
        public static int ble_connect_pin_label = 2131296260;
        public static int ble_connect_pin_hint = 2131296259;
        public static int ble_connect_button = 2131296258;
        public static int ble_connect_wrong_pin = 2131296261;
        public static int ble_connecting = 2131296262;
        public static int ble_wifi_ssid_label = 2131296286;
        public static int ble_wifi_password_label = 2131296282;
        public static int ble_wifi_scan = 2131296284;
        public static int ble_wifi_save = 2131296283;
        public static int ble_wifi_skip = 2131296285;
        public static int ble_sim_pin_label = 2131296273;
        public static int ble_sim_apn_label = 2131296272;
        public static int ble_sim_save = 2131296274;
        public static int ble_sim_skip = 2131296275;
        public static int ble_link_hint = 2131296265;
        public static int ble_link_button = 2131296263;
        public static int ble_link_success = 2131296266;
        public static int ble_link_error = 2131296264;
        public static int common_back = 2131296296;
        public static int common_cancel = 2131296297;
        public static int common_done = 2131296298;
        public static int common_loading = 2131296314;
        public static int common_next = 2131296315;
        public static int common_retry = 2131296317;
        public static int webview_loading = 2131296442;
        public static int webview_error = 2131296441;
        public static int webview_retry = 2131296443;
        public static int subscription_manage = 2131296435;
        public static int subscription_checkout = 2131296434;
        public static int logout = 2131296348;
        public static int google_app_id = 2131296335;
        public static int gcm_defaultSenderId = 2131296333;
        public static int google_api_key = 2131296334;
        public static int google_crash_reporting_api_key = 2131296336;
        public static int google_storage_bucket = 2131296337;
        public static int project_id = 2131296420;

        private string() {}
    }

    public static final class style {
        public static int Theme_Argus = 2131361800;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {}
    }

}
