package com.miterix.citizen;

/** Resource-id constants. */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;
    public static int citizen_blue = 2131034156;
    public static int ember_orange = 2131034172;
    public static int eumetsat_yellow = 2131034175;
    public static int firms_orange = 2131034176;
    public static int phoenix_red = 2131034195;
    public static int press_green = 2131034196;
    public static int sicilian_black = 2131034211;
    public static int sicilian_deep_red = 2131034212;
    public static int sicilian_gold = 2131034213;
    public static int sicilian_red = 2131034214;
    public static int signal_blue = 2131034215;
    public static int voted_purple = 2131034226;
    public static int white = 2131034227;

    private color() {}
  }

  public static final class drawable {
    public static int adriz_wordmark = 2131165263;
    public static int ic_fire = 2131165302;
    public static int ic_launcher_background = 2131165303;
    public static int ic_launcher_foreground = 2131165304;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int about_credits = 2131558428;
    public static int acquiring_location = 2131558430;
    public static int alerts_add = 2131558431;
    public static int alerts_approach_off = 2131558432;
    public static int alerts_approach_value = 2131558433;
    public static int alerts_approaching = 2131558434;
    public static int alerts_check_clear = 2131558435;
    public static int alerts_check_none = 2131558436;
    public static int alerts_check_now = 2131558437;
    public static int alerts_checking = 2131558438;
    public static int alerts_delete = 2131558439;
    public static int alerts_delete_confirm = 2131558440;
    public static int alerts_delete_title = 2131558441;
    public static int alerts_edit = 2131558442;
    public static int alerts_editor_hint = 2131558443;
    public static int alerts_editor_title = 2131558444;
    public static int alerts_empty = 2131558445;
    public static int alerts_inside = 2131558446;
    public static int alerts_intro = 2131558447;
    public static int alerts_label = 2131558448;
    public static int alerts_need_notif = 2131558449;
    public static int alerts_paused = 2131558450;
    public static int alerts_radius_value = 2131558451;
    public static int alerts_resume = 2131558452;
    public static int alerts_ring_summary = 2131558453;
    public static int alerts_save = 2131558454;
    public static int alerts_title = 2131558455;
    public static int alerts_use_location = 2131558456;
    public static int app_name = 2131558458;
    public static int cancel = 2131558479;
    public static int channel_area = 2131558480;
    public static int channel_area_desc = 2131558481;
    public static int channel_confirmed = 2131558482;
    public static int channel_confirmed_desc = 2131558483;
    public static int channel_nearby_fires = 2131558484;
    public static int channel_nearby_fires_desc = 2131558485;
    public static int citizen_marker_subtitle = 2131558486;
    public static int citizen_marker_title = 2131558487;
    public static int close = 2131558488;
    public static int error_network = 2131558514;
    public static int history_awaiting = 2131558529;
    public static int history_confirmed_by = 2131558530;
    public static int history_empty = 2131558531;
    public static int history_failed = 2131558532;
    public static int history_queued = 2131558533;
    public static int history_retry = 2131558534;
    public static int history_synced = 2131558535;
    public static int history_title = 2131558536;
    public static int loading = 2131558539;
    public static int location_failed = 2131558540;
    public static int map_legend_citizen = 2131558597;
    public static int map_legend_eumetsat = 2131558598;
    public static int map_legend_firms = 2131558599;
    public static int map_legend_phoenix = 2131558600;
    public static int map_legend_press = 2131558601;
    public static int map_legend_voted = 2131558602;
    public static int map_loading = 2131558603;
    public static int map_report_here = 2131558605;
    public static int map_title = 2131558606;
    public static int nav_alerts = 2131558612;
    public static int nav_history = 2131558613;
    public static int nav_map = 2131558614;
    public static int nav_quick = 2131558615;
    public static int nav_settings = 2131558616;
    public static int obs_flame = 2131558619;
    public static int obs_smoke = 2131558620;
    public static int obs_unsure = 2131558621;
    public static int ok = 2131558624;
    public static int perm_camera_rationale = 2131558626;
    public static int perm_grant = 2131558627;
    public static int perm_location_rationale = 2131558628;
    public static int perm_notifications_rationale = 2131558629;
    public static int pull_to_refresh = 2131558631;
    public static int quick_report_button = 2131558632;
    public static int quick_report_error = 2131558633;
    public static int quick_report_hint = 2131558634;
    public static int quick_report_more = 2131558635;
    public static int quick_report_queued = 2131558636;
    public static int quick_report_success = 2131558637;
    public static int rep_authority = 2131558640;
    public static int rep_new = 2131558641;
    public static int rep_trusted = 2131558642;
    public static int rep_veteran = 2131558643;
    public static int report_form_capture = 2131558644;
    public static int report_form_lat = 2131558645;
    public static int report_form_lon = 2131558646;
    public static int report_form_note = 2131558647;
    public static int report_form_observation = 2131558648;
    public static int report_form_photo = 2131558649;
    public static int report_form_remove = 2131558650;
    public static int report_form_retake = 2131558651;
    public static int report_form_submit = 2131558652;
    public static int report_form_title = 2131558653;
    public static int report_form_wind = 2131558654;
    public static int retry = 2131558655;
    public static int settings_about = 2131558664;
    public static int settings_device = 2131558665;
    public static int settings_device_hash = 2131558666;
    public static int settings_diag_check = 2131558667;
    public static int settings_diag_degraded = 2131558668;
    public static int settings_diag_ok = 2131558669;
    public static int settings_diagnostic = 2131558670;
    public static int settings_how_it_works = 2131558671;
    public static int settings_lang_en = 2131558672;
    public static int settings_lang_it = 2131558673;
    public static int settings_lang_system = 2131558674;
    public static int settings_language = 2131558675;
    public static int settings_notifications = 2131558676;
    public static int settings_perm_camera = 2131558677;
    public static int settings_perm_location = 2131558678;
    public static int settings_perm_notifications = 2131558679;
    public static int settings_permissions = 2131558680;
    public static int settings_privacy = 2131558681;
    public static int settings_push_toggle = 2131558682;
    public static int settings_reputation = 2131558683;
    public static int settings_title = 2131558684;
    public static int settings_version = 2131558685;
    public static int settings_view_privacy = 2131558686;
    public static int settings_run_diagnostics = 2131558687;
    public static int settings_open_licenses = 2131558688;
    public static int settings_grant_permission = 2131558689;
    public static int wind_e = 2131558696;
    public static int wind_n = 2131558697;
    public static int wind_ne = 2131558698;
    public static int wind_nw = 2131558699;
    public static int wind_s = 2131558700;
    public static int wind_se = 2131558701;
    public static int wind_sw = 2131558702;
    public static int wind_unknown = 2131558703;
    public static int wind_w = 2131558704;

    private string() {}
  }

  public static final class style {
    public static int Theme_PhoenixCitizen = 2131624205;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131755008;
    public static int data_extraction_rules = 2131755009;
    public static int file_paths = 2131755010;

    private xml() {}
  }
}
