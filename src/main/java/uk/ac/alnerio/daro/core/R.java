package uk.ac.alnerio.daro.core;

public final class R {
	public static final class attr {
	}
	public static final class color {
		public static int black = 2130968577;
		public static int gray = 2130968579;
		public static int holo_light_blue = 2130968576;
		public static int instructions_bottom_separators = 2130968584;
		public static int instructions_buttom_background = 2130968583;
		public static int overlay_bottom_bar_background = 2130968581;
		public static int overlay_bottom_bar_separators = 2130968580;
		public static int semi_transparent_black = 2130968582;
		public static int white = 2130968578;
	}
	public static final class dimen {
		public static int about_text = 2131034113;
		public static int about_title = 2131034112;
		public static int cancel_text = 2131034118;
		public static int instructions_buttons = 2131034116;
		public static int instructions_numbers = 2131034117;
		public static int instructions_ok_cancel_padding = 2131034114;
		public static int instructions_points = 2131034115;
	}
	public static final class drawable {
		public static int button = 2130837504;
		public static int button_active = 2130837505;
		public static int button_disabled = 2130837506;
		public static int button_down = 2130837507;
		public static int button_down_disabled = 2130837508;
		public static int button_down_pressed = 2130837509;
		public static int button_left = 2130837510;
		public static int button_left_disabled = 2130837511;
		public static int button_left_pressed = 2130837512;
		public static int button_minus = 2130837513;
		public static int button_minus_disabled = 2130837514;
		public static int button_minus_pressed = 2130837515;
		public static int button_player_busy = 2130837516;
		public static int button_player_error = 2130837517;
		public static int button_player_play = 2130837518;
		public static int button_player_stop = 2130837519;
		public static int button_plus = 2130837520;
		public static int button_plus_disabled = 2130837521;
		public static int button_plus_pressed = 2130837522;
		public static int button_pressed = 2130837523;
		public static int button_right = 2130837524;
		public static int button_right_disabled = 2130837525;
		public static int button_right_pressed = 2130837526;
		public static int button_up = 2130837527;
		public static int button_up_disabled = 2130837528;
		public static int button_up_pressed = 2130837529;
		public static int dummy_image = 2130837530;
		/** Application icon **/
public static int ic_launcher = 2130837531;
		public static int move = 2130837532;
		public static int roll = 2130837533;
		public static int rotate = 2130837534;
		public static int zoom = 2130837535;
	}
	public static final class id {
		public static int action_help = 2131296283;
		public static int action_settings = 2131296282;
		public static int activate_tracking = 2131296265;
		public static int camera_overlay_layout = 2131296256;
		public static int debugViewColumn1 = 2131296269;
		public static int debugViewColumn2 = 2131296270;
		public static int debugViewColumn3 = 2131296271;
		public static int debugViewColumn4 = 2131296272;
		public static int env_label = 2131296268;
		public static int instructions = 2131296273;
		public static int instructions_separator = 2131296275;
		public static int instructions_title = 2131296274;
		public static int linearLayout1 = 2131296276;
		public static int loading_indicator = 2131296257;
		public static int loading_status = 2131296258;
		public static int next_chapter = 2131296262;
		public static int next_env = 2131296267;
		public static int prev_chapter = 2131296260;
		public static int prev_env = 2131296266;
		public static int splash_author = 2131296280;
		public static int splash_loading_status = 2131296281;
		public static int splash_logo = 2131296278;
		public static int splash_version = 2131296279;
		public static int subText = 2131296263;
		public static int surface_view = 2131296277;
		public static int tourMediaSurface = 2131296264;
		public static int tour_buttons = 2131296259;
		public static int tour_controls = 2131296261;
	}
	public static final class layout {
		public static int camera_overlay = 2130903040;
		public static int controls_overlay = 2130903041;
		public static int fullscreen_layout = 2130903042;
		public static int splashscreen = 2130903043;
	}
	public static final class menu {
		public static int pluginmenu = 2131230720;
	}
	public static final class string {
		public static int action_help_label = 2131099666;
		public static int action_settings_label = 2131099665;
		public static int action_tour_disabled = 2131099662;
		public static int action_tour_enabled = 2131099663;
		/**  Overall application name **/
public static int app_name = 2131099648;
		public static int appstatus_init_app = 2131099657;
		public static int appstatus_init_app_ar = 2131099659;
		public static int appstatus_init_tracker = 2131099658;
		public static int appstatus_inited = 2131099661;
		public static int appstatus_load_tracker = 2131099660;
		public static int appstatus_preinit_app = 2131099656;
		/** App Status : Message Uninitialized **/
public static int appstatus_uninited = 2131099655;
		public static int button_cancel = 2131099664;
		/**
     * ACRA Dialog and Toast texts
     **/
public static int crash_dialog_comment_prompt = 2131099679;
		public static int crash_dialog_ok_toast = 2131099680;
		public static int crash_dialog_text = 2131099678;
		public static int crash_dialog_title = 2131099677;
		public static int crash_login = 2131099674;
		public static int crash_password = 2131099675;
		public static int crash_toast_text = 2131099676;
		/**
     * ACRA crash uri to send crash report to
     **/
public static int crash_uri = 2131099673;
		public static int instructions_overlay_move = 2131099668;
		public static int instructions_overlay_roll = 2131099671;
		public static int instructions_overlay_rotate = 2131099669;
		public static int instructions_overlay_title = 2131099667;
		public static int instructions_overlay_zoom = 2131099670;
		/**
     * Texts for overlay menus
     **/
public static int menu_camera_title = 2131099653;
		public static int menu_contAutofocus_off = 2131099652;
		public static int menu_contAutofocus_on = 2131099651;
		public static int menu_flash_off = 2131099650;
		public static int menu_flash_on = 2131099649;
		public static int overlay_instructions_dontshow = 2131099672;
		/**
     * Splash screen texts
     **/
public static int splash_loading = 2131099654;
	}
	public static final class style {
		public static int AppBaseTheme = 2131165184;
		public static int AppTheme = 2131165185;
	}
}
