package com.velrotor.hybrid;

/**
 * <p>
 * The purpose of this class is to auto generate symbolic names for Android resources such as layouts, images and
 * strings in order to easily bind them to UI elements.
 * </p>
 * <p>
 * From within the app class, this can be done using the reference:
 * </p>
 *
 * <pre>
 * <code>com.velrotor.hybrid.R</code>
 * </pre>
 */
public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int animation_marquee = 2130771980;

        public static final int fade_in = 2130771997;

        public static final int fade_out = 2130771998;

        public static final int slide_down_from_top = 2130772013;

        public static final int slide_down_to_bottom = 2130772015;

        public static final int slide_left_from_right = 2130772016;

        public static final int slide_right_to_left = 2130772017;

        public static final int slide_up_from_bottom = 2130772018;

        public static final int slide_up_to_top = 2130772020;

        public static final int stay = 2130772021;
    }

    public static final class array {
        private array() {
        }

        public static final int com_google_android_gms_fonts_certs = 2130903040;

        public static final int com_google_android_gms_fonts_certs_dev = 2130903041;

        public static final int com_google_android_gms_fonts_certs_prod = 2130903042;

        public static final int preloaded_fonts = 2130903043;
    }

    public static final class bool {
        private bool() {
        }

        public static final int enable_article_sharing = 2131034115;

        public static final int enable_narrated_articles = 2131034116;

        public static final int has_high_dpi = 2131034120;

        public static final int has_two_panes = 2131034121;

        public static final int is_tablet = 2131034122;

        public static final int is_tv = 2131034123;

        public static final int large_layout = 2131034124;

        public static final int owa_debug_mode = 2131034126;

        public static final int use_bookmarks = 2131034127;
    }

    public static final class color {
        private color() {
        }

        public static final int black = 2131099683;

        public static final int ic_launcher_background = 2131099773;

        public static final int purple_200 = 2131100414;

        public static final int purple_500 = 2131100415;

        public static final int purple_700 = 2131100416;

        public static final int teal_200 = 2131100430;

        public static final int teal_700 = 2131100431;

        public static final int vl_app_background = 2131100437;

        public static final int vl_brand_color = 2131100438;

        public static final int vl_navigation_background = 2131100439;

        public static final int vl_text_color = 2131100440;

        public static final int vl_unselected_color = 2131100441;

        public static final int white = 2131100442;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int article_content_view_dialog_background = 2131230843;

        public static final int article_content_view_dialog_close_button_background = 2131230844;

        public static final int article_content_view_dialog_dark_background = 2131230845;

        public static final int article_content_view_dialog_part_background = 2131230846;

        public static final int article_content_view_dialog_part_dark_background = 2131230847;

        public static final int background_module_action_button = 2131230850;

        public static final int buyicon = 2131230859;

        public static final int ghost_loader_universe_picker = 2131230884;

        public static final int ghost_loader_universepicker = 2131230885;

        public static final int grd_bookmark_overlay = 2131230888;

        public static final int grd_downloads_item_overlay = 2131230889;

        public static final int grd_newestissue_background = 2131230890;

        public static final int ic_action_add_to_playlist = 2131230891;

        public static final int ic_action_open_spreadview = 2131230892;

        public static final int ic_action_open_xml = 2131230893;

        public static final int ic_add_option = 2131230894;

        public static final int ic_android_black_24dp = 2131230896;

        public static final int ic_bell_cancel = 2131230899;

        public static final int ic_bookmark_filled = 2131230900;

        public static final int ic_bookmark_unfilled = 2131230901;

        public static final int ic_cancel_circle = 2131230908;

        public static final int ic_cards = 2131230909;

        public static final int ic_chat_bubbles = 2131230910;

        public static final int ic_checkmark = 2131230911;

        public static final int ic_chevron_down = 2131230912;

        public static final int ic_chevron_left = 2131230913;

        public static final int ic_chevron_right = 2131230914;

        public static final int ic_close_white_24dp = 2131230917;

        public static final int ic_content_articles = 2131230918;

        public static final int ic_content_pages = 2131230919;

        public static final int ic_context_more = 2131230920;

        public static final int ic_cross = 2131230921;

        public static final int ic_date_from = 2131230922;

        public static final int ic_date_to = 2131230923;

        public static final int ic_debug = 2131230924;

        public static final int ic_downloads = 2131230925;

        public static final int ic_draggable_disabled = 2131230926;

        public static final int ic_draggable_enabled = 2131230927;

        public static final int ic_empty_bookmarks_placeholder = 2131230928;

        public static final int ic_empty_downloads_placeholder = 2131230929;

        public static final int ic_empty_questionmark = 2131230930;

        public static final int ic_epaper = 2131230931;

        public static final int ic_epaper_archive = 2131230932;

        public static final int ic_epaper_archive_filled = 2131230933;

        public static final int ic_epaper_articles = 2131230934;

        public static final int ic_epaper_articles_filled = 2131230935;

        public static final int ic_epaper_kiosk = 2131230936;

        public static final int ic_epaper_kiosk_filled = 2131230937;

        public static final int ic_epaper_overview = 2131230938;

        public static final int ic_epaper_overview_filled = 2131230939;

        public static final int ic_epaper_universe = 2131230940;

        public static final int ic_error = 2131230941;

        public static final int ic_external_window = 2131230942;

        public static final int ic_eye = 2131230943;

        public static final int ic_eye_off = 2131230944;

        public static final int ic_favorite = 2131230945;

        public static final int ic_favorite_filled = 2131230946;

        public static final int ic_gdpr_necessary = 2131230947;

        public static final int ic_gdpr_performance = 2131230948;

        public static final int ic_gdpr_readerinsight = 2131230949;

        public static final int ic_help_circle = 2131230950;

        public static final int ic_img = 2131230951;

        public static final int ic_info_circle = 2131230952;

        public static final int ic_launcher_background = 2131230954;

        public static final int ic_launcher_foreground = 2131230955;

        public static final int ic_livenews = 2131230956;

        public static final int ic_livenews_categories = 2131230957;

        public static final int ic_livenews_categories_filled = 2131230958;

        public static final int ic_livenews_history = 2131230959;

        public static final int ic_livenews_history_filled = 2131230960;

        public static final int ic_livenews_myfeed = 2131230961;

        public static final int ic_livenews_myfeed_filled = 2131230962;

        public static final int ic_livenews_overview = 2131230963;

        public static final int ic_livenews_overview_filled = 2131230964;

        public static final int ic_livenews_premium = 2131230965;

        public static final int ic_livenews_premium_filled = 2131230966;

        public static final int ic_livenews_thumbs_double_down = 2131230967;

        public static final int ic_livenews_thumbs_double_down_filled = 2131230968;

        public static final int ic_livenews_thumbs_double_up = 2131230969;

        public static final int ic_livenews_thumbs_double_up_filled = 2131230970;

        public static final int ic_livenews_thumbs_down = 2131230971;

        public static final int ic_livenews_thumbs_down_filled = 2131230972;

        public static final int ic_livenews_thumbs_up = 2131230973;

        public static final int ic_livenews_thumbs_up_filled = 2131230974;

        public static final int ic_mail_unopened = 2131230978;

        public static final int ic_microphone = 2131230979;

        public static final int ic_microphone_filled = 2131230980;

        public static final int ic_minus = 2131230981;

        public static final int ic_more = 2131230982;

        public static final int ic_notification_bell = 2131230987;

        public static final int ic_notification_bell_filled = 2131230988;

        public static final int ic_notification_bell_off = 2131230989;

        public static final int ic_pause = 2131230991;

        public static final int ic_play = 2131230992;

        public static final int ic_play_article = 2131230993;

        public static final int ic_profile_logo = 2131230994;

        public static final int ic_profile_logo_filled = 2131230995;

        public static final int ic_profile_menu_with_notifcation = 2131230996;

        public static final int ic_profile_myfeed = 2131230997;

        public static final int ic_profile_security = 2131230998;

        public static final int ic_profilemenu_bookmarks = 2131230999;

        public static final int ic_radiobutton_checkmark_toggled = 2131231000;

        public static final int ic_radiobutton_checkmark_untoggled = 2131231001;

        public static final int ic_recyclebin = 2131231002;

        public static final int ic_refresh = 2131231003;

        public static final int ic_region = 2131231004;

        public static final int ic_remove_option = 2131231005;

        public static final int ic_revert = 2131231006;

        public static final int ic_search = 2131231007;

        public static final int ic_search_placeholder = 2131231009;

        public static final int ic_settings_cog = 2131231010;

        public static final int ic_share = 2131231011;

        public static final int ic_startuniverse_picker = 2131231012;

        public static final int ic_stat_logo = 2131231013;

        public static final int ic_supplements = 2131231014;

        public static final int ic_supplements_filled = 2131231015;

        public static final int ic_tabbar_outline_info_24 = 2131231016;

        public static final int ic_universepicker = 2131231017;

        public static final int ic_universepicker_filled = 2131231018;

        public static final int ic_universeswitcher_epaper_gea = 2131231019;

        public static final int ic_universeswitcher_livenews_gea = 2131231020;

        public static final int ic_webview = 2131231021;

        public static final int ic_webview_filled = 2131231022;

        public static final int img_e_paper_background = 2131231023;

        public static final int img_karjalainen_logo = 2131231024;

        public static final int img_live_news_background = 2131231025;

        public static final int img_salzburger_logo = 2131231026;

        public static final int img_sn_epaper_universe = 2131231027;

        public static final int img_sn_immobile_universe = 2131231028;

        public static final int img_sn_karriere_universe = 2131231029;

        public static final int img_sn_main_universe = 2131231030;

        public static final int img_sn_podcast_universe = 2131231031;

        public static final int img_sn_vorteile_universe = 2131231032;

        public static final int img_splashscreen_salzburger_1024 = 2131231033;

        public static final int img_velrotor_logo = 2131231034;

        public static final int login = 2131231035;

        public static final int microphone_filled = 2131231057;

        public static final int notification_bell_neutral = 2131231097;

        public static final int shp_button_background = 2131231137;

        public static final int shp_button_background_radius_12 = 2131231138;

        public static final int shp_button_background_radius_20 = 2131231139;

        public static final int shp_button_circle = 2131231140;

        public static final int shp_button_selector = 2131231141;

        public static final int shp_button_slider_background = 2131231142;

        public static final int shp_button_slider_selector = 2131231143;

        public static final int shp_checkmark_background = 2131231144;

        public static final int shp_circular_progress_bar = 2131231145;

        public static final int shp_consent_accept_button_background = 2131231146;

        public static final int shp_delete_cancel_button = 2131231147;

        public static final int shp_empty = 2131231148;

        public static final int shp_input_field_background = 2131231149;

        public static final int shp_profile_option_section_background = 2131231150;

        public static final int shp_profile_universe_item_background = 2131231151;

        public static final int shp_rounded_text_background = 2131231152;

        public static final int shp_toast_cancel_button_background = 2131231153;

        public static final int shp_universe_item_label_bg = 2131231154;

        public static final int shp_universe_picker_background = 2131231155;

        public static final int shp_universe_picker_item_preference_background = 2131231156;

        public static final int webview_forward = 2131231160;
    }

    public static final class font {
        private font() {
        }

        public static final int inter = 2131296256;

        public static final int inter_bold = 2131296257;

        public static final int inter_light = 2131296258;

        public static final int inter_medium = 2131296259;

        public static final int inter_semibold = 2131296260;

        public static final int lato_black = 2131296261;

        public static final int lato_light = 2131296262;

        public static final int lato_thin = 2131296263;
    }

    public static final class id {
        private id() {
        }

        public static final int account_info_module = 2131361864;

        public static final int actionbar_righthand_item = 2131361886;

        public static final int actionbar_righthand_item_button = 2131361887;

        public static final int activity_article_content_view = 2131361889;

        public static final int activity_view = 2131361891;

        public static final int ad_image = 2131361892;

        public static final int ad_text = 2131361893;

        public static final int ad_view = 2131361894;

        public static final int ad_web_view = 2131361895;

        public static final int add_to_playlist_button = 2131361897;

        public static final int add_to_playlist_text = 2131361898;

        public static final int all_button = 2131361910;

        public static final int already_account_text = 2131361915;

        public static final int archive_item_image = 2131361929;

        public static final int archive_item_layout = 2131361930;

        public static final int archive_item_more_button = 2131361931;

        public static final int archive_item_publication_date = 2131361932;

        public static final int article_break_timestamp_label = 2131361933;

        public static final int article_breaking_card = 2131361934;

        public static final int article_breaking_header = 2131361935;

        public static final int article_breaking_image = 2131361936;

        public static final int article_breaking_label = 2131361937;

        public static final int article_breaking_layout = 2131361938;

        public static final int article_category = 2131361939;

        public static final int article_content = 2131361940;

        public static final int article_content_webview = 2131361941;

        public static final int article_teaser_body = 2131361942;

        public static final int article_teaser_card = 2131361943;

        public static final int article_teaser_card_options = 2131361944;

        public static final int article_teaser_category = 2131361945;

        public static final int article_teaser_content = 2131361946;

        public static final int article_teaser_content_holder = 2131361947;

        public static final int article_teaser_context_menu_button = 2131361948;

        public static final int article_teaser_details = 2131361949;

        public static final int article_teaser_footer = 2131361950;

        public static final int article_teaser_header = 2131361951;

        public static final int article_teaser_image = 2131361952;

        public static final int article_teaser_live = 2131361953;

        public static final int article_teaser_podcast = 2131361954;

        public static final int article_teaser_premium_label = 2131361955;

        public static final int article_teaser_title = 2131361956;

        public static final int article_title = 2131361957;

        public static final int audio_dialog = 2131361960;

        public static final int audio_dialog_close_button = 2131361961;

        public static final int audio_dialog_title = 2131361962;

        public static final int body = 2131361996;

        public static final int bookmark_cancel_delete_button = 2131361997;

        public static final int bookmark_confirm_delete_button = 2131361998;

        public static final int bookmark_confirm_delete_text = 2131361999;

        public static final int bookmark_confirm_remove_layout = 2131362000;

        public static final int bookmark_context_menu_button = 2131362001;

        public static final int bookmark_details = 2131362002;

        public static final int bookmark_header = 2131362003;

        public static final int bookmark_image = 2131362004;

        public static final int bookmark_image_frame = 2131362005;

        public static final int bookmark_image_overlay = 2131362006;

        public static final int bookmark_layout = 2131362007;

        public static final int bookmark_premium_label = 2131362008;

        public static final int bookmark_remove_button = 2131362009;

        public static final int bookmark_text_frame = 2131362010;

        public static final int bottom_bar_item = 2131362012;

        public static final int bottom_bar_item_image = 2131362013;

        public static final int bottom_bar_item_title = 2131362014;

        public static final int bottom_bar_navigation = 2131362015;

        public static final int bottom_bar_navigation_holder = 2131362016;

        public static final int button = 2131362039;

        public static final int buy_groups_container = 2131362046;

        public static final int buy_item_description = 2131362047;

        public static final int buy_item_icon = 2131362048;

        public static final int buy_item_price = 2131362049;

        public static final int buy_item_text_layout = 2131362050;

        public static final int buy_label = 2131362051;

        public static final int buy_layout_content = 2131362052;

        public static final int buy_login_chevron = 2131362053;

        public static final int buy_login_icon = 2131362054;

        public static final int buy_screen_progress_bar = 2131362055;

        public static final int buy_subtext = 2131362056;

        public static final int buy_title_layout = 2131362057;

        public static final int cardView = 2131362063;

        public static final int card_action_button = 2131362064;

        public static final int category_customize_button = 2131362070;

        public static final int category_selection_active_layout = 2131362073;

        public static final int category_selection_active_title = 2131362074;

        public static final int category_selection_draggable_handle = 2131362075;

        public static final int category_selection_hidden_layout = 2131362076;

        public static final int category_selection_hidden_title = 2131362077;

        public static final int category_selection_notification_button = 2131362078;

        public static final int category_selection_select_button = 2131362079;

        public static final int category_selection_subtitle = 2131362080;

        public static final int category_selection_text = 2131362081;

        public static final int category_selection_title = 2131362082;

        public static final int category_selection_title_layout = 2131362083;

        public static final int confirm_action_buttons = 2131362110;

        public static final int confirmation_close_button = 2131362112;

        public static final int confirmation_header_text = 2131362113;

        public static final int confirmation_icon = 2131362114;

        public static final int confirmation_layout = 2131362115;

        public static final int confirmation_subheader_text = 2131362116;

        public static final int confirmation_text_layout = 2131362117;

        public static final int consent_buttons_layout = 2131362118;

        public static final int consent_group_header = 2131362120;

        public static final int consent_group_icon = 2131362121;

        public static final int consent_group_layout = 2131362122;

        public static final int consent_group_subheader = 2131362123;

        public static final int consent_group_switch = 2131362124;

        public static final int consent_group_text_layout = 2131362125;

        public static final int consent_info_button = 2131362126;

        public static final int consent_link_text_view = 2131362127;

        public static final int consent_links_recycler_view = 2131362128;

        public static final int constraintLayout = 2131362141;

        public static final int constraintLayout2 = 2131362142;

        public static final int constraintLayout3 = 2131362143;

        public static final int constraintLayout4 = 2131362144;

        public static final int container_coordinator = 2131362146;

        public static final int container_layout_holder = 2131362147;

        public static final int content = 2131362148;

        public static final int content_additional_info_field = 2131362150;

        public static final int content_drag_handle = 2131362151;

        public static final int content_footer = 2131362152;

        public static final int content_header = 2131362153;

        public static final int context_option = 2131362154;

        public static final int context_option_icon = 2131362155;

        public static final int context_option_text = 2131362156;

        public static final int context_options_list = 2131362157;

        public static final int current_date_label = 2131362172;

        public static final int date_label = 2131362177;

        public static final int date_picker_button = 2131362179;

        public static final int description_body = 2131362186;

        public static final int description_divider = 2131362187;

        public static final int description_field = 2131362188;

        public static final int description_header = 2131362189;

        public static final int description_text_layout = 2131362190;

        public static final int description_vertical_layout = 2131362191;

        public static final int details_description = 2131362197;

        public static final int details_header = 2131362198;

        public static final int dialogue_modal = 2131362200;

        public static final int dialogue_module_holder = 2131362201;

        public static final int divider = 2131362225;

        public static final int divider2 = 2131362226;

        public static final int divider3 = 2131362227;

        public static final int divider4 = 2131362228;

        public static final int divider6 = 2131362229;

        public static final int download_item_action_button = 2131362232;

        public static final int download_item_actions_layout = 2131362233;

        public static final int download_item_image = 2131362234;

        public static final int download_item_image_gradient = 2131362235;

        public static final int download_item_layout = 2131362236;

        public static final int download_item_more_button = 2131362237;

        public static final int download_item_overlay = 2131362238;

        public static final int download_item_overlay_text = 2131362239;

        public static final int download_item_progress_bar = 2131362240;

        public static final int download_item_publication_date = 2131362241;

        public static final int download_item_publication_title = 2131362242;

        public static final int download_item_text_layout = 2131362243;

        public static final int download_progress = 2131362244;

        public static final int empty_module = 2131362267;

        public static final int empty_module_icon = 2131362268;

        public static final int empty_module_layout = 2131362269;

        public static final int empty_module_text = 2131362270;

        public static final int extended_actions_close = 2131362279;

        public static final int extended_actions_detail_layout = 2131362280;

        public static final int extended_actions_dialog_content = 2131362281;

        public static final int extended_actions_module_holder = 2131362282;

        public static final int extended_actions_sheet = 2131362283;

        public static final int extended_actions_title = 2131362284;

        public static final int forgot_password_button = 2131362305;

        public static final int fragment_container_view = 2131362306;

        public static final int from_date = 2131362308;

        public static final int frontpage_holder = 2131362309;

        public static final int frontpage_image = 2131362310;

        public static final int frontpage_title = 2131362311;

        public static final int frontpages = 2131362312;

        public static final int gdpr = 2131362315;

        public static final int gdpr_layout = 2131362316;

        public static final int go_to_login = 2131362331;

        public static final int go_to_login_text = 2131362332;

        public static final int grid_layout = 2131362336;

        public static final int guideLeft = 2131362353;

        public static final int guideRight = 2131362354;

        public static final int holder_buy_item = 2131362363;

        public static final int image = 2131362385;

        public static final int image_holder = 2131362386;

        public static final int indeterminateBar = 2131362390;

        public static final int info_layout = 2131362392;

        public static final int inputs_layout = 2131362393;

        public static final int interstitial_image_view = 2131362394;

        public static final int interstitial_loading_progress = 2131362395;

        public static final int left_page_holder = 2131362412;

        public static final int linearLayout6 = 2131362423;

        public static final int linearLayout7 = 2131362424;

        public static final int linear_layout = 2131362425;

        public static final int loading_screen = 2131362437;

        public static final int loading_screen_button = 2131362438;

        public static final int loading_screen_image = 2131362439;

        public static final int loading_screen_text = 2131362440;

        public static final int login_buttons_layout = 2131362442;

        public static final int login_confirm_button = 2131362443;

        public static final int login_error_text = 2131362444;

        public static final int login_header_label = 2131362445;

        public static final int login_layout = 2131362446;

        public static final int login_status = 2131362447;

        public static final int login_text_layout = 2131362448;

        public static final int logo_view = 2131362449;

        public static final int message_background = 2131362483;

        public static final int module_action_button = 2131362486;

        public static final int module_title = 2131362487;

        public static final int module_title_holder = 2131362488;

        public static final int module_view = 2131362489;

        public static final int modules = 2131362490;

        public static final int modules_recycler_view = 2131362491;

        public static final int multiverse_action_bar = 2131362524;

        public static final int my_feed_categories_empty_layout = 2131362525;

        public static final int navigation_button_holder = 2131362533;

        public static final int navigation_button_icon = 2131362534;

        public static final int navigation_button_item = 2131362535;

        public static final int navigation_button_item_holder = 2131362536;

        public static final int navigation_button_text = 2131362537;

        public static final int negative_action_button = 2131362539;

        public static final int newest_issue_background_graphic = 2131362543;

        public static final int newest_issue_layout = 2131362544;

        public static final int newestissue_gradient_background = 2131362545;

        public static final int notification_button = 2131362552;

        public static final int notification_icon_right = 2131362553;

        public static final int notification_image = 2131362554;

        public static final int notification_image_holder = 2131362555;

        public static final int notification_message_close_button = 2131362558;

        public static final int notification_message_highlight_marker = 2131362559;

        public static final int notification_message_icon = 2131362560;

        public static final int notification_message_subtitle = 2131362561;

        public static final int notification_message_title = 2131362562;

        public static final int notification_navigation_layout = 2131362563;

        public static final int notification_subtitle = 2131362564;

        public static final int notification_text_left = 2131362565;

        public static final int notification_text_right = 2131362566;

        public static final int notification_text_right_layout = 2131362567;

        public static final int notification_time = 2131362568;

        public static final int notification_title = 2131362569;

        public static final int options_recycler_view = 2131362574;

        public static final int overlay_actionbar = 2131362641;

        public static final int overlay_buy_layout = 2131362642;

        public static final int overlay_login_layout = 2131362643;

        public static final int overlay_return_action_button = 2131362644;

        public static final int pager = 2131362647;

        public static final int pages_tab_layout = 2131362648;

        public static final int password_edit_field = 2131362663;

        public static final int password_input_layout = 2131362664;

        public static final int password_label = 2131362665;

        public static final int password_layout = 2131362666;

        public static final int picker_chevron = 2131362677;

        public static final int play_audio_button = 2131362679;

        public static final int play_audio_text = 2131362680;

        public static final int please_update_google_version = 2131362681;

        public static final int please_update_google_version_description = 2131362682;

        public static final int please_update_google_version_link = 2131362683;

        public static final int please_update_google_version_title = 2131362684;

        public static final int positive_action_button = 2131362686;

        public static final int primary_label = 2131362693;

        public static final int profil_options_section = 2131362694;

        public static final int profile_item_layout = 2131362695;

        public static final int profile_option_chevron = 2131362696;

        public static final int profile_option_header = 2131362697;

        public static final int profile_option_icon = 2131362698;

        public static final int profile_option_selection = 2131362699;

        public static final int profile_section_header = 2131362700;

        public static final int profile_status_help_text = 2131362701;

        public static final int profile_status_layout = 2131362702;

        public static final int profile_status_logout_button = 2131362703;

        public static final int profile_status_profile_logo = 2131362704;

        public static final int profile_status_user_email = 2131362705;

        public static final int progressBar = 2131362706;

        public static final int progress_bar = 2131362707;

        public static final int pull_to_refresh = 2131362710;

        public static final int region_picker = 2131362723;

        public static final int region_picker_description_text = 2131362724;

        public static final int region_picker_favorite_button = 2131362725;

        public static final int region_picker_icon = 2131362726;

        public static final int region_picker_item = 2131362727;

        public static final int region_picker_item_background = 2131362728;

        public static final int region_picker_list_layout = 2131362729;

        public static final int region_picker_notifications_button = 2131362730;

        public static final int region_picker_regions_recyclerview = 2131362731;

        public static final int region_picker_text = 2131362732;

        public static final int region_picker_title_holder = 2131362733;

        public static final int regionpicker_layout = 2131362734;

        public static final int revert_button = 2131362737;

        public static final int right_page_holder = 2131362741;

        public static final int scrollable = 2131362759;

        public static final int search_bar = 2131362786;

        public static final int secondary_label = 2131362812;

        public static final int section_holder = 2131362813;

        public static final int selected_button = 2131362818;

        public static final int snackbar_button = 2131362839;

        public static final int snackbar_cardview = 2131362840;

        public static final int snackbar_description = 2131362841;

        public static final int snackbar_header = 2131362842;

        public static final int snackbar_icon = 2131362843;

        public static final int snackbar_layout = 2131362844;

        public static final int snackbar_message_layout = 2131362845;

        public static final int snackbar_text = 2131361865;

        public static final int snackbar_action = 2131361866;

        public static final int spread_container = 2131362856;

        public static final int spread_item = 2131362858;

        public static final int spread_loading_progress = 2131362859;

        public static final int spread_not_downloaded_image = 2131362860;

        public static final int spread_text = 2131362861;

        public static final int spread_view = 2131362862;

        public static final int status_label = 2131362876;

        public static final int status_vertical_layout = 2131362877;

        public static final int stroke = 2131362880;

        public static final int subHeader_title_view = 2131362881;

        public static final int terms_of_use = 2131362908;

        public static final int text = 2131362909;

        public static final int title = 2131362929;

        public static final int title_of_dialog = 2131362932;

        public static final int to_date = 2131362934;

        public static final int top_bar = 2131362939;

        public static final int top_bar_content = 2131362940;

        public static final int top_module = 2131362941;

        public static final int topbar_logo = 2131362942;

        public static final int topbar_navigation_layout = 2131362943;

        public static final int topbar_title = 2131362944;

        public static final int topbar_title_layout = 2131362945;

        public static final int tracking_consent_body_text = 2131362947;

        public static final int universe_icon = 2131363037;

        public static final int universe_icon_background = 2131363038;

        public static final int universe_image_background = 2131363039;

        public static final int universe_image_tint = 2131363040;

        public static final int universe_item_border = 2131363041;

        public static final int universe_item_checkbox = 2131363042;

        public static final int universe_item_checkmark = 2131363043;

        public static final int universe_item_icon = 2131363044;

        public static final int universe_item_image = 2131363045;

        public static final int universe_item_image_layout = 2131363046;

        public static final int universe_item_layout = 2131363047;

        public static final int universe_item_name = 2131363048;

        public static final int universe_item_selection_border = 2131363049;

        public static final int universe_item_selection_icon = 2131363050;

        public static final int universe_item_subtitle = 2131363051;

        public static final int universe_item_title = 2131363052;

        public static final int universe_layout_holder = 2131363053;

        public static final int universe_locked_content_image = 2131363054;

        public static final int universe_subtitle = 2131363055;

        public static final int universe_title = 2131363056;

        public static final int universe_title_holder = 2131363057;

        public static final int user_information = 2131363063;

        public static final int username_edit_field = 2131363064;

        public static final int username_input_layout = 2131363065;

        public static final int username_label = 2131363066;

        public static final int username_layout = 2131363067;

        public static final int username_textview = 2131363068;

        public static final int version_details = 2131363099;

        public static final int view_pager = 2131363113;

        public static final int webScroller = 2131363125;

        public static final int web_module_view = 2131363126;

        public static final int web_view = 2131363127;

        public static final int webview = 2131363128;

        public static final int webview_url_text = 2131363129;
    }

    public static final class integer {
        private integer() {
        }

        public static final int article_content_view_font_size = 2131427331;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_article_content = 2131558428;

        public static final int activity_multiverse = 2131558429;

        public static final int activity_overlay = 2131558430;

        public static final int activity_owa_web = 2131558431;

        public static final int activity_spread = 2131558432;

        public static final int activity_web = 2131558433;

        public static final int archive_item_module = 2131558435;

        public static final int archive_ux_module = 2131558436;

        public static final int article_content_audio_dialog = 2131558437;

        public static final int article_module = 2131558438;

        public static final int article_my_feed = 2131558439;

        public static final int article_my_feed_preferences = 2131558440;

        public static final int article_my_feed_preferences_option = 2131558441;

        public static final int article_teaser_background_card = 2131558442;

        public static final int article_teaser_background_list = 2131558443;

        public static final int article_teaser_breaking = 2131558444;

        public static final int article_teaser_breaking_simple = 2131558445;

        public static final int article_teaser_card_action_button = 2131558446;

        public static final int article_teaser_content_footer = 2131558447;

        public static final int article_teaser_content_header = 2131558448;

        public static final int article_teaser_content_landscape = 2131558449;

        public static final int article_teaser_content_portrait = 2131558450;

        public static final int article_teaser_content_text_only = 2131558451;

        public static final int available_issue_module = 2131558452;

        public static final int bookmark_list_item = 2131558453;

        public static final int confirmation_module_layout = 2131558456;

        public static final int consent_group_item = 2131558457;

        public static final int consent_link_item = 2131558458;

        public static final int consent_module_layout = 2131558459;

        public static final int container = 2131558460;

        public static final int container_page = 2131558461;

        public static final int context_option_item = 2131558467;

        public static final int context_option_list = 2131558468;

        public static final int date_picker_button = 2131558470;

        public static final int dfp_module = 2131558486;

        public static final int dfp_native_ad_view = 2131558487;

        public static final int download_container_topbar_module = 2131558488;

        public static final int downloads_item_module = 2131558489;

        public static final int downloads_list_module = 2131558490;

        public static final int empty_module = 2131558491;

        public static final int extended_actions_menu = 2131558493;

        public static final int frontpage_item = 2131558503;

        public static final int frontpage_item_card_only = 2131558504;

        public static final int frontpage_item_title_bottom = 2131558505;

        public static final int frontpage_item_title_cardless = 2131558506;

        public static final int frontpage_item_title_top = 2131558507;

        public static final int horizontal_scroll_module = 2131558508;

        public static final int interstitial_detail_fragment = 2131558512;

        public static final int login_module = 2131558513;

        public static final int loginbuy_item_button = 2131558514;

        public static final int logo_module = 2131558515;

        public static final int modal_dialog_layout = 2131558535;

        public static final int module = 2131558536;

        public static final int module_with_title = 2131558537;

        public static final int navigation_bar_bottom = 2131558570;

        public static final int navigation_bar_bottom_item = 2131558571;

        public static final int navigation_bar_top = 2131558572;

        public static final int navigation_bar_top_navigation = 2131558573;

        public static final int navigation_bar_top_navigation_item = 2131558574;

        public static final int navigation_bar_top_overlay = 2131558575;

        public static final int navigation_bar_top_overlay_title = 2131558576;

        public static final int navigation_bar_top_region_picker = 2131558577;

        public static final int navigation_bar_top_title = 2131558578;

        public static final int navigation_button = 2131558579;

        public static final int navigation_button_background = 2131558580;

        public static final int navigation_link_module = 2131558581;

        public static final int newest_issue_module_above_below_layout = 2131558582;

        public static final int newest_issue_module_background = 2131558583;

        public static final int newest_issue_module_side_by_side_layout = 2131558584;

        public static final int newest_issue_module_side_by_side_phone = 2131558585;

        public static final int notification_item = 2131558588;

        public static final int notification_message = 2131558591;

        public static final int overlay_buy_modal = 2131558650;

        public static final int profile_account_information = 2131558667;

        public static final int profile_menu_section = 2131558668;

        public static final int profile_menu_section_option_item = 2131558669;

        public static final int profile_status_module = 2131558670;

        public static final int property_render_module = 2131558671;

        public static final int region_picker_item = 2131558672;

        public static final int region_picker_list = 2131558673;

        public static final int search_bar_view = 2131558674;

        public static final int snackbar_layout = 2131558678;

        public static final int spread_detail_fragment = 2131558679;

        public static final int spread_item = 2131558680;

        public static final int subheader_title = 2131558681;

        public static final int universe_picker_item = 2131558683;

        public static final int universe_picker_item_advanced = 2131558684;

        public static final int universe_picker_item_preference = 2131558685;

        public static final int universe_picker_item_simple = 2131558686;

        public static final int vertical_scroll_module = 2131558687;

        public static final int web_module = 2131558688;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131689472;

        public static final int ic_launcher_foreground = 2131689473;

        public static final int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {
        }

        public static final int EEEE_d_MMMM = 2131886080;

        public static final int EEEE_d_MMMM_yyyy = 2131886081;

        public static final int add_to_playlist = 2131886109;

        public static final int allow_download_question = 2131886110;

        public static final int always = 2131886111;

        public static final int app_name = 2131886113;

        public static final int article_content_view_font = 2131886115;

        public static final int article_content_view_font_body = 2131886116;

        public static final int article_content_view_font_heading = 2131886117;

        public static final int audio_action_dialog_add_to_queue_button = 2131886118;

        public static final int audio_notification_play = 2131886119;

        public static final int book = 2131886120;

        public static final int books = 2131886121;

        public static final int cancel = 2131886135;

        public static final int close = 2131886140;

        public static final int consent_all = 2131886159;

        public static final int consent_group_necessary_description = 2131886160;

        public static final int consent_group_necessary_help_title = 2131886161;

        public static final int consent_group_necessary_name = 2131886162;

        public static final int consent_group_targeting_description = 2131886163;

        public static final int consent_group_targeting_help_title = 2131886164;

        public static final int consent_group_targeting_name = 2131886165;

        public static final int consent_group_tracking_description = 2131886166;

        public static final int consent_group_tracking_help_title = 2131886167;

        public static final int consent_group_tracking_name = 2131886168;

        public static final int consent_headline = 2131886169;

        public static final int consent_main_text = 2131886170;

        public static final int consent_off = 2131886171;

        public static final int consent_on = 2131886172;

        public static final int consent_selected = 2131886173;

        public static final int continue_download = 2131886174;

        public static final int credentials_saved = 2131886177;

        public static final int d_MMMM_yyyy = 2131886178;

        public static final int darkmode = 2131886179;

        public static final int darkmode_off = 2131886180;

        public static final int defaultPublicationTerm = 2131886181;

        public static final int defaultPublicationsTerm = 2131886182;

        public static final int default_web_client_id = 2131886183;

        public static final int delete_catalog = 2131886184;

        public static final int domain_id = 2131886185;

        public static final int domain_url = 2131886186;

        public static final int download = 2131886187;

        public static final int download_new = 2131886188;

        public static final int download_not_start_on_mobile_network = 2131886189;

        public static final int downloaded_catalog_with_name = 2131886190;

        public static final int downloading_catalog_progress_lib = 2131886191;

        public static final int downloading_prepare = 2131886192;

        public static final int email = 2131886193;

        public static final int empty = 2131886194;

        public static final int error = 2131886200;

        public static final int error_deleting_catalog = 2131886202;

        public static final int error_logging_in = 2131886204;

        public static final int factbox = 2131886209;

        public static final int file_missing = 2131886214;

        public static final int font_decrease = 2131886215;

        public static final int font_heading_adjust_size = 2131886216;

        public static final int font_increase = 2131886217;

        public static final int font_options = 2131886218;

        public static final int gcm_defaultSenderId = 2131886219;

        public static final int google_api_key = 2131886221;

        public static final int google_app_id = 2131886222;

        public static final int google_crash_reporting_api_key = 2131886223;

        public static final int google_storage_bucket = 2131886224;

        public static final int info = 2131886227;

        public static final int invalid_email = 2131886228;

        public static final int keep = 2131886230;

        public static final int language_code = 2131886231;

        public static final int listen_to_article = 2131886232;

        public static final int local_archive_large = 2131886233;

        public static final int local_no_text_page = 2131886234;

        public static final int local_no_text_page_webp = 2131886235;

        public static final int local_thumbnail_page = 2131886236;

        public static final int local_thumbnail_page_large = 2131886237;

        public static final int local_thumbnail_page_small = 2131886238;

        public static final int local_url_paper = 2131886239;

        public static final int local_url_template_package = 2131886240;

        public static final int local_vector_format = 2131886241;

        public static final int log_error_creating_directory = 2131886242;

        public static final int log_error_updating_catalog_partial_content = 2131886243;

        public static final int login = 2131886244;

        public static final int login_password_empty = 2131886245;

        public static final int magazine = 2131886261;

        public static final int magazines = 2131886262;

        public static final int narrated_article_kiosk_tab_title = 2131886347;

        public static final int new_article_page = 2131886351;

        public static final int new_version_download_prompt_message = 2131886352;

        public static final int new_version_download_prompt_title = 2131886353;

        public static final int newspaper = 2131886354;

        public static final int newspapers = 2131886355;

        public static final int next = 2131886356;

        public static final int no_network = 2131886357;

        public static final int no_space_available = 2131886358;

        public static final int ok = 2131886370;

        public static final int open_audio = 2131886371;

        public static final int open_search = 2131886372;

        public static final int owa_base_url = 2131886416;

        public static final int owa_offer_id = 2131886417;

        public static final int pages_predicator = 2131886418;

        public static final int pages_predicator_dual = 2131886419;

        public static final int paper = 2131886420;

        public static final int papers = 2131886421;

        public static final int password = 2131886422;

        public static final int preferences = 2131886429;

        public static final int previous = 2131886430;

        public static final int print = 2131886431;

        public static final int product_private_format = 2131886432;

        public static final int project_id = 2131886433;

        public static final int publication = 2131886434;

        public static final int publications = 2131886435;

        public static final int reset_password = 2131886436;

        public static final int search = 2131886444;

        public static final int search_articles_hint = 2131886445;

        public static final int search_clear_search_history = 2131886446;

        public static final int search_result_next = 2131886448;

        public static final int search_result_previous = 2131886449;

        public static final int search_results_found = 2131886450;

        public static final int section_name = 2131886454;

        public static final int show_next_article = 2131886455;

        public static final int show_previous_article = 2131886456;

        public static final int sign_in = 2131886459;

        public static final int sign_up = 2131886460;

        public static final int this_is_the_last_page = 2131886482;

        public static final int toggle_bookmark = 2131886483;

        public static final int toggle_sharing = 2131886484;

        public static final int update_android_system_webview_description = 2131886485;

        public static final int update_android_system_webview_link = 2131886486;

        public static final int update_android_system_webview_title = 2131886487;

        public static final int update_android_system_webview_url = 2131886488;

        public static final int warning_download_on_mobile_network = 2131886493;
    }

    public static final class style {
        private style() {
        }

        public static final int BookmarkImageRounded = 2131951898;

        public static final int BookmarkOverlayRounded = 2131951899;

        public static final int BottomBar = 2131951900;

        public static final int CustomBottomSheet = 2131951904;

        public static final int CustomDragHandle = 2131951905;

        public static final int FrontPageIssueRounded = 2131951906;

        public static final int PortraitImageRounded = 2131951943;

        public static final int Theme_Hybrid = 2131952204;

        public static final int Theme_Hybrid_FullScreen = 2131952205;

        public static final int UniverseItemAdvancedBackgroundRounded = 2131952392;

        public static final int UniversePickerItemRounded = 2131952393;

        public static final int UniversePickerItemSelectionBorderRounded = 2131952394;

        public static final int UniversePickerSpaceRounded = 2131952395;

        public static final int UniversePreferenceItemSelectionBackgroundRounded = 2131952396;

        public static final int UniversePreferenceItemSelectionBorderRounded = 2131952397;
    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 2132082688;

        public static final int data_extraction_rules = 2132082690;
    }
}
