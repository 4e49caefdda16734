package com.selbevia.mashinakg;

public final class R {

    private R() {}

    public static final class array {

        public static int balance_instruct_payment_tab_title = 0x7f030000;

        public static int login_tab_title = 0x7f030001;

        public static int tab_titles = 0x7f030002;

        private array() {}
    }

    public static final class color {

        public static int active_btn = 0x7f06001c;

        public static int average_price_bg = 0x7f06001f;

        public static int badgeCircle = 0x7f060024;

        public static int base_background_secondary = 0x7f060025;

        public static int black = 0x7f060026;

        public static int blue = 0x7f06002b;

        public static int border_dim = 0x7f06002e;

        public static int border_high = 0x7f06002f;

        public static int border_highest = 0x7f060030;

        public static int bottom_nav_color = 0x7f060031;

        public static int brand_background_murabaha = 0x7f060032;

        public static int brand_background_on_primary = 0x7f060033;

        public static int brand_border_primary = 0x7f060034;

        public static int colorAccent = 0x7f060044;

        public static int colorPrimary = 0x7f060045;

        public static int colorPrimaryDark = 0x7f060046;

        public static int colorPrimaryLight = 0x7f060047;

        public static int dark_grey = 0x7f060059;

        public static int dividerColor = 0x7f06008e;

        public static int emphasized_bg = 0x7f06008f;

        public static int emphasized_border = 0x7f060090;

        public static int error_fill = 0x7f060093;

        public static int et_box_color = 0x7f060094;

        public static int foreground_brand = 0x7f060095;

        public static int foreground_hint = 0x7f060096;

        public static int foreground_negative = 0x7f060099;

        public static int foreground_positive = 0x7f06009a;

        public static int foreground_primary = 0x7f06009b;

        public static int foreground_secondary = 0x7f06009c;

        public static int foreground_secondary_inverted = 0x7f06009d;

        public static int foreground_tertiary = 0x7f06009e;

        public static int foreground_tertiary_inverted = 0x7f06009f;

        public static int green = 0x7f0600a0;

        public static int grey = 0x7f0600a2;

        public static int hintText = 0x7f0600a5;

        public static int ic_launcher_background = 0x7f0600aa;

        public static int inactive_btn = 0x7f0600ab;

        public static int leasing_orange_bg = 0x7f0600ac;

        public static int leasing_orange_border = 0x7f0600ad;

        public static int lgrey = 0x7f0600ae;

        public static int light_green = 0x7f0600af;

        public static int link_blue = 0x7f0600b0;

        public static int magazine_bg = 0x7f0601ec;

        public static int material_drawer_background = 0x7f0601f5;

        public static int material_drawer_divider = 0x7f060202;

        public static int material_drawer_header_selection_text = 0x7f060204;

        public static int material_drawer_hint_text = 0x7f060206;

        public static int material_drawer_primary_icon = 0x7f060209;

        public static int material_drawer_primary_text = 0x7f06020b;

        public static int material_drawer_secondary_text = 0x7f06020c;

        public static int material_drawer_selected = 0x7f06020d;

        public static int material_drawer_selected_text = 0x7f06020f;

        public static int md_grey_50 = 0x7f0602ec;

        public static int mgrey = 0x7f06038a;

        public static int normal = 0x7f0603be;

        public static int notification_unread = 0x7f0603c2;

        public static int orange = 0x7f0603c3;

        public static int paid_product_color = 0x7f0603c4;

        public static int popup_bg = 0x7f0603d6;

        public static int positive = 0x7f0603d7;

        public static int price_bg = 0x7f0603d8;

        public static int primary_disable = 0x7f0603dd;

        public static int rating_bar_indicator = 0x7f060540;

        public static int rating_bar_track = 0x7f060541;

        public static int rating_color = 0x7f060542;

        public static int red = 0x7f060543;

        public static int review_created_text = 0x7f060545;

        public static int rounded_corner_shadow = 0x7f060548;

        public static int row_type_select_color = 0x7f060549;

        public static int surface_container_highest = 0x7f06054e;

        public static int surface_container_low = 0x7f06054f;

        public static int surface_field_light = 0x7f060550;

        public static int surface_page_primary = 0x7f060551;

        public static int textHintColor = 0x7f06055c;

        public static int text_color = 0x7f06055d;

        public static int top_cat_chip_bg = 0x7f060560;

        public static int transparent = 0x7f060561;

        public static int user_promo_ad_bg = 0x7f060562;

        public static int white = 0x7f060565;

        public static int white_transparent = 0x7f060566;

        private color() {}
    }

    public static final class dimen {

        public static int activity_horizontal_margin = 0x7f070052;

        public static int activity_narrow_horizontal_margin = 0x7f070053;

        public static int activity_vertical_margin = 0x7f070054;

        public static int app_camera_height = 0x7f070055;

        public static int bottom_height = 0x7f070057;

        public static int call_to_action_asset_min_height = 0x7f070058;

        public static int card_elevation = 0x7f070059;

        public static int design_tab_text_size_2line = 0x7f070096;

        public static int icon_size = 0x7f0700e7;

        public static int lead_thumb_spacing = 0x7f0700ef;

        public static int margin_10 = 0x7f07016b;

        public static int margin_2 = 0x7f07016c;

        public static int margin_20 = 0x7f07016d;

        public static int native_asset_text_size_large = 0x7f0702ab;

        public static int native_asset_text_size_medium = 0x7f0702ac;

        public static int native_asset_text_size_small = 0x7f0702ad;

        public static int native_favicon_height = 0x7f0702ae;

        public static int native_favicon_width = 0x7f0702af;

        public static int native_image_height = 0x7f0702b0;

        public static int native_image_width = 0x7f0702b1;

        public static int native_offset_large = 0x7f0702b2;

        public static int native_offset_medium = 0x7f0702b3;

        public static int native_offset_small = 0x7f0702b4;

        public static int offset_medium = 0x7f0702c4;

        public static int padding_10 = 0x7f0702c8;

        public static int padding_2 = 0x7f0702c9;

        public static int padding_20 = 0x7f0702ca;

        public static int padding_5 = 0x7f0702cb;

        public static int photo_thumb_height = 0x7f0702cc;

        public static int photo_thumb_spacing = 0x7f0702cd;

        public static int similar_ad_card_height = 0x7f0702de;

        public static int text_margin = 0x7f0702f8;

        public static int margin_s = 0x7f0702f9;

        private dimen() {}
    }

    public static final class drawable {

        public static int account_avatar_ic = 0x7f08005c;

        public static int akb_ic = 0x7f08005d;

        public static int asisnur_ic = 0x7f08005e;

        public static int auto_up = 0x7f08005f;

        public static int avatar_moderator_ico = 0x7f080060;

        public static int background_spinner = 0x7f080063;

        public static int bakai_dark_ic = 0x7f080064;

        public static int bakai_ic = 0x7f080065;

        public static int balance_ic = 0x7f080066;

        public static int banner_background = 0x7f080067;

        public static int banner_button_background = 0x7f080068;

        public static int bazar_house_logo = 0x7f080069;

        public static int blur_plate = 0x7f08006a;

        public static int body_1 = 0x7f08006b;

        public static int body_10 = 0x7f08006c;

        public static int body_100 = 0x7f08006d;

        public static int body_101 = 0x7f08006e;

        public static int body_103 = 0x7f08006f;

        public static int body_104 = 0x7f080070;

        public static int body_105 = 0x7f080071;

        public static int body_106 = 0x7f080072;

        public static int body_107 = 0x7f080073;

        public static int body_108 = 0x7f080074;

        public static int body_11 = 0x7f080075;

        public static int body_12 = 0x7f080076;

        public static int body_13 = 0x7f080077;

        public static int body_14 = 0x7f080078;

        public static int body_15 = 0x7f080079;

        public static int body_16 = 0x7f08007a;

        public static int body_17 = 0x7f08007b;

        public static int body_2 = 0x7f08007c;

        public static int body_3 = 0x7f08007d;

        public static int body_4 = 0x7f08007e;

        public static int body_5 = 0x7f08007f;

        public static int body_6 = 0x7f080080;

        public static int body_7 = 0x7f080081;

        public static int body_9 = 0x7f080082;

        public static int body_99 = 0x7f080083;

        public static int body_filled_1 = 0x7f080084;

        public static int body_filled_10 = 0x7f080085;

        public static int body_filled_100 = 0x7f080086;

        public static int body_filled_101 = 0x7f080087;

        public static int body_filled_103 = 0x7f080088;

        public static int body_filled_104 = 0x7f080089;

        public static int body_filled_105 = 0x7f08008a;

        public static int body_filled_106 = 0x7f08008b;

        public static int body_filled_107 = 0x7f08008c;

        public static int body_filled_108 = 0x7f08008d;

        public static int body_filled_11 = 0x7f08008e;

        public static int body_filled_12 = 0x7f08008f;

        public static int body_filled_13 = 0x7f080090;

        public static int body_filled_14 = 0x7f080091;

        public static int body_filled_15 = 0x7f080092;

        public static int body_filled_16 = 0x7f080093;

        public static int body_filled_17 = 0x7f080094;

        public static int body_filled_2 = 0x7f080095;

        public static int body_filled_3 = 0x7f080096;

        public static int body_filled_4 = 0x7f080097;

        public static int body_filled_5 = 0x7f080098;

        public static int body_filled_6 = 0x7f080099;

        public static int body_filled_7 = 0x7f08009a;

        public static int body_filled_9 = 0x7f08009b;

        public static int body_filled_99 = 0x7f08009c;

        public static int business_facebook = 0x7f0800a6;

        public static int business_instagram = 0x7f0800a7;

        public static int business_logo = 0x7f0800a8;

        public static int business_youtube = 0x7f0800a9;

        public static int call_to_action_background = 0x7f0800ac;

        public static int carcheck_details = 0x7f0800af;

        public static int checkbox_tint = 0x7f0800b0;

        public static int chevron_down = 0x7f0800b1;

        public static int choose_img_bg = 0x7f0800b2;

        public static int circle_badge = 0x7f0800b3;

        public static int circle_online = 0x7f0800b4;

        public static int circle_shape = 0x7f0800b5;

        public static int close_ic = 0x7f0800b6;

        public static int comments_ico = 0x7f0800b7;

        public static int complain_ico = 0x7f0800cb;

        public static int connect_services_promo_bg = 0x7f0800cc;

        public static int contact_btn = 0x7f0800cd;

        public static int copy_ico = 0x7f0800ce;

        public static int credit_approved_banner_background = 0x7f0800cf;

        public static int credit_banner_bg = 0x7f0800d0;

        public static int credit_bg = 0x7f0800d1;

        public static int dealer_back = 0x7f0800d2;

        public static int dealer_filter_badge = 0x7f0800d3;

        public static int dealer_filters_ico = 0x7f0800d4;

        public static int dealer_orderby_filled_ico = 0x7f0800d5;

        public static int dealer_orderby_ico = 0x7f0800d6;

        public static int default_btn = 0x7f0800d7;

        public static int demir_ic = 0x7f0800da;

        public static int demirbank_ic = 0x7f0800db;

        public static int divider = 0x7f0800e3;

        public static int down_ico = 0x7f0800e4;

        public static int down_white_ico = 0x7f0800e5;

        public static int elsom_ic = 0x7f0800e6;

        public static int emphasized_bg = 0x7f0800e7;

        public static int fuel_1 = 0x7f0800e9;

        public static int fuel_2 = 0x7f0800ea;

        public static int fuel_3 = 0x7f0800eb;

        public static int fuel_5 = 0x7f0800ec;

        public static int fuel_6 = 0x7f0800ed;

        public static int fuel_7 = 0x7f0800ee;

        public static int gallery_photo_selected = 0x7f0800f0;

        public static int gear_box_1 = 0x7f0800f1;

        public static int gear_box_2 = 0x7f0800f2;

        public static int gear_box_4 = 0x7f0800f3;

        public static int gear_box_5 = 0x7f0800f4;

        public static int ic_ad_post = 0x7f0800f8;

        public static int ic_analytics_up = 0x7f0800f9;

        public static int ic_camera = 0x7f080100;

        public static int ic_car_sell = 0x7f080101;

        public static int ic_checked = 0x7f080102;

        public static int ic_credit_application_exists = 0x7f080108;

        public static int ic_credit_approved = 0x7f080109;

        public static int ic_credit_banner = 0x7f08010a;

        public static int ic_credit_error = 0x7f08010b;

        public static int ic_credit_rejected = 0x7f08010c;

        public static int ic_credit_sent = 0x7f08010d;

        public static int ic_credit_warning = 0x7f08010e;

        public static int ic_error_failure = 0x7f08010f;

        public static int ic_file = 0x7f080113;

        public static int ic_find_app = 0x7f080114;

        public static int ic_location = 0x7f080116;

        public static int ic_mbank_logo = 0x7f08011a;

        public static int ic_menu_about_app = 0x7f08011b;

        public static int ic_menu_car = 0x7f08011c;

        public static int ic_menu_favorite = 0x7f08011d;

        public static int ic_menu_post_ad = 0x7f08011e;

        public static int ic_menu_profile = 0x7f08011f;

        public static int ic_menu_send = 0x7f080120;

        public static int ic_multi_user = 0x7f080126;

        public static int ic_tab_indicator_default = 0x7f080127;

        public static int ic_tab_indicator_selected = 0x7f080128;

        public static int ic_thunder = 0x7f080129;

        public static int ic_trash = 0x7f08012a;

        public static int ic_warning_failure = 0x7f08012b;

        public static int img_credit = 0x7f08012c;

        public static int info_ico = 0x7f080131;

        public static int insta_badge_mashina_auto = 0x7f080132;

        public static int insta_badge_mashina_main = 0x7f080133;

        public static int insta_badge_mashina_parts = 0x7f080134;

        public static int keremet_ic = 0x7f080135;

        public static int lead_bg = 0x7f080136;

        public static int leasing_bg = 0x7f080137;

        public static int leasing_express_ic = 0x7f080138;

        public static int lock_ic = 0x7f080139;

        public static int logo = 0x7f08013a;

        public static int logo_bazar_login = 0x7f08013b;

        public static int logo_bazar_white = 0x7f08013c;

        public static int logo_house_login = 0x7f08013d;

        public static int logo_house_white = 0x7f08013e;

        public static int logo_mashina_login = 0x7f08013f;

        public static int mashina_plus = 0x7f080148;

        public static int mashina_plus_bg = 0x7f080149;

        public static int mbank_dark_ic = 0x7f08015a;

        public static int mbank_ic = 0x7f08015b;

        public static int megapay_dark_ic = 0x7f08015c;

        public static int megapay_ic = 0x7f08015d;

        public static int menu_about = 0x7f08015e;

        public static int menu_account = 0x7f08015f;

        public static int menu_analytics = 0x7f080160;

        public static int menu_buy = 0x7f080161;

        public static int menu_car = 0x7f080162;

        public static int menu_carcheck = 0x7f080163;

        public static int menu_carwash = 0x7f080164;

        public static int menu_carwash_new = 0x7f080165;

        public static int menu_chats = 0x7f080166;

        public static int menu_commercial = 0x7f080167;

        public static int menu_customs_calculator = 0x7f080168;

        public static int menu_dealers = 0x7f080169;

        public static int menu_diagnostics = 0x7f08016a;

        public static int menu_drive = 0x7f08016b;

        public static int menu_favorites = 0x7f08016c;

        public static int menu_for_ads = 0x7f08016d;

        public static int menu_icon_plate = 0x7f08016e;

        public static int menu_icon_vin = 0x7f08016f;

        public static int menu_language = 0x7f080170;

        public static int menu_main = 0x7f080171;

        public static int menu_moto = 0x7f080172;

        public static int menu_myads = 0x7f080173;

        public static int menu_offer = 0x7f080174;

        public static int menu_offer_service = 0x7f080175;

        public static int menu_parts = 0x7f080176;

        public static int menu_plus = 0x7f080177;

        public static int menu_post_ad = 0x7f080178;

        public static int menu_search = 0x7f080179;

        public static int menu_services = 0x7f08017a;

        public static int menu_special = 0x7f08017b;

        public static int menu_statistics = 0x7f08017c;

        public static int menu_threads = 0x7f08017d;

        public static int menu_tiktok = 0x7f08017e;

        public static int menu_urgent = 0x7f08017f;

        public static int menu_vin = 0x7f080180;

        public static int move_down = 0x7f080181;

        public static int move_up = 0x7f080182;

        public static int next_btn = 0x7f08018f;

        public static int no_generation = 0x7f080190;

        public static int no_image_detail = 0x7f080192;

        public static int no_image_detail_dark = 0x7f080193;

        public static int no_image_square = 0x7f080194;

        public static int no_image_square_dark = 0x7f080195;

        public static int no_offers = 0x7f080196;

        public static int no_saved_searches_ico = 0x7f080197;

        public static int nur_ic = 0x7f0801a5;

        public static int o_terminal_ic = 0x7f0801a6;

        public static int odengi_ic = 0x7f0801a7;

        public static int onoi_ic = 0x7f0801a8;

        public static int optima24_ic = 0x7f0801a9;

        public static int optima_ic = 0x7f0801aa;

        public static int paint_ad = 0x7f0801ac;

        public static int part_category_30 = 0x7f0801ad;

        public static int part_category_31 = 0x7f0801ae;

        public static int part_category_32 = 0x7f0801af;

        public static int part_category_33 = 0x7f0801b0;

        public static int part_category_34 = 0x7f0801b1;

        public static int part_category_35 = 0x7f0801b2;

        public static int part_category_36 = 0x7f0801b3;

        public static int part_category_37 = 0x7f0801b4;

        public static int parts_30 = 0x7f0801b5;

        public static int parts_31 = 0x7f0801b6;

        public static int parts_32 = 0x7f0801b7;

        public static int parts_33 = 0x7f0801b8;

        public static int parts_34 = 0x7f0801b9;

        public static int parts_35 = 0x7f0801ba;

        public static int parts_36 = 0x7f0801bb;

        public static int parts_37 = 0x7f0801bc;

        public static int pay24_ic = 0x7f0801bd;

        public static int paybox_ic = 0x7f0801be;

        public static int pin_ico = 0x7f0801bf;

        public static int price_ico = 0x7f0801c4;

        public static int print_ico = 0x7f0801c5;

        public static int product_103 = 0x7f0801c6;

        public static int product_104 = 0x7f0801c7;

        public static int product_105 = 0x7f0801c8;

        public static int product_11 = 0x7f0801c9;

        public static int product_12 = 0x7f0801ca;

        public static int product_127 = 0x7f0801cb;

        public static int product_13 = 0x7f0801cc;

        public static int product_15 = 0x7f0801cd;

        public static int product_16 = 0x7f0801ce;

        public static int product_17 = 0x7f0801cf;

        public static int product_18 = 0x7f0801d0;

        public static int product_19 = 0x7f0801d1;

        public static int product_20 = 0x7f0801d2;

        public static int product_21 = 0x7f0801d3;

        public static int product_22 = 0x7f0801d4;

        public static int product_25 = 0x7f0801d5;

        public static int product_26 = 0x7f0801d6;

        public static int product_27 = 0x7f0801d7;

        public static int product_28 = 0x7f0801d8;

        public static int product_34 = 0x7f0801d9;

        public static int product_9 = 0x7f0801da;

        public static int product_autoup_ico = 0x7f0801db;

        public static int product_color_ico = 0x7f0801dc;

        public static int product_drive = 0x7f0801dd;

        public static int product_instagrampromo_ico = 0x7f0801de;

        public static int product_promo_1 = 0x7f0801df;

        public static int product_promo_2 = 0x7f0801e0;

        public static int product_promo_22 = 0x7f0801e1;

        public static int product_promo_3 = 0x7f0801e2;

        public static int product_promo_4 = 0x7f0801e3;

        public static int product_promo_9 = 0x7f0801e4;

        public static int product_registration_unaa = 0x7f0801e5;

        public static int product_urgent_ico = 0x7f0801e6;

        public static int product_vip = 0x7f0801e7;

        public static int product_vip_ico = 0x7f0801e8;

        public static int push_ico = 0x7f0801f7;

        public static int quickpay_ic = 0x7f0801fc;

        public static int recycle_line_divider = 0x7f080204;

        public static int recycleview_row_bg = 0x7f080205;

        public static int report = 0x7f080206;

        public static int reports = 0x7f080207;

        public static int review_reply_border = 0x7f080208;

        public static int review_user_alert_bg = 0x7f080209;

        public static int review_user_bg = 0x7f08020a;

        public static int round_payment_bg = 0x7f08020b;

        public static int rounded_ad_detail_item = 0x7f08020c;

        public static int rounded_bg_type_1 = 0x7f08020d;

        public static int rounded_bg_type_10 = 0x7f08020e;

        public static int rounded_bg_type_11 = 0x7f08020f;

        public static int rounded_bg_type_12 = 0x7f080210;

        public static int rounded_bg_type_2 = 0x7f080211;

        public static int rounded_bg_type_3 = 0x7f080212;

        public static int rounded_bg_type_4 = 0x7f080213;

        public static int rounded_bg_type_5 = 0x7f080214;

        public static int rounded_bg_type_6 = 0x7f080215;

        public static int rounded_bg_type_7 = 0x7f080216;

        public static int rounded_bg_type_8 = 0x7f080217;

        public static int rounded_bg_type_9 = 0x7f080218;

        public static int rounded_bg_type_dealer = 0x7f080219;

        public static int rounded_border = 0x7f08021a;

        public static int rounded_btn = 0x7f08021b;

        public static int rounded_corners = 0x7f08021c;

        public static int rounded_rating_modal = 0x7f08021d;

        public static int rounded_toast_bg = 0x7f08021e;

        public static int rounded_top_corners = 0x7f08021f;

        public static int row_paid_carcheck_bg = 0x7f080220;

        public static int save_search_ico = 0x7f080221;

        public static int selector_tab_indicator = 0x7f080222;

        public static int service_category_12 = 0x7f080223;

        public static int service_category_16 = 0x7f080224;

        public static int service_category_2 = 0x7f080225;

        public static int service_category_21 = 0x7f080226;

        public static int service_category_22 = 0x7f080227;

        public static int service_category_25 = 0x7f080228;

        public static int service_category_31 = 0x7f080229;

        public static int service_category_32 = 0x7f08022a;

        public static int service_category_33 = 0x7f08022b;

        public static int service_category_35 = 0x7f08022c;

        public static int service_category_4 = 0x7f08022d;

        public static int service_category_7 = 0x7f08022e;

        public static int service_category_8 = 0x7f08022f;

        public static int slider_button_blue = 0x7f080230;

        public static int slider_button_green = 0x7f080231;

        public static int star_empty = 0x7f080232;

        public static int star_filled = 0x7f080233;

        public static int sticker_bg = 0x7f080237;

        public static int switch_thumb_selector = 0x7f080238;

        public static int switch_track_selector = 0x7f080239;

        public static int telegram_ic = 0x7f08023b;

        public static int terempay_ic = 0x7f08023c;

        public static int text_input_selector = 0x7f08023f;

        public static int to_order_bg = 0x7f080240;

        public static int top_buy = 0x7f080243;

        public static int top_cat_chip = 0x7f080244;

        public static int top_commercial = 0x7f080245;

        public static int top_dealer = 0x7f080246;

        public static int top_machinery = 0x7f080247;

        public static int top_moto = 0x7f080248;

        public static int top_new_cars = 0x7f080249;

        public static int top_parts = 0x7f08024a;

        public static int top_registration_unaa = 0x7f08024b;

        public static int top_service = 0x7f08024c;

        public static int top_vincheck = 0x7f08024d;

        public static int transmission_1 = 0x7f08024e;

        public static int transmission_2 = 0x7f08024f;

        public static int transmission_3 = 0x7f080250;

        public static int umai_ic = 0x7f080251;

        public static int unipay_ic = 0x7f080252;

        public static int up_ico = 0x7f080253;

        public static int urgent_bg = 0x7f080254;

        public static int urgent_ico = 0x7f080255;

        public static int verified_ico = 0x7f080256;

        public static int vin_camera = 0x7f080257;

        public static int vin_camera_filled = 0x7f080258;

        public static int vin_popup = 0x7f080259;

        public static int vin_report = 0x7f08025a;

        public static int visa_ic = 0x7f08025b;

        public static int warning_icon = 0x7f08025e;

        public static int whatsapp_ic = 0x7f08025f;

        public static int white_circle_thumb = 0x7f080260;

        public static int x_times = 0x7f080261;

        public static int youtube_ico = 0x7f0802b0;

        public static int ic_clear = 0x7f0802b1;

        public static int no_image = 0x7f0802b2;

        private drawable() {}
    }

    public static final class font {

        public static int inter_variable = 0x7f090000;

        private font() {}
    }

    public static final class id {

        public static int about_btn = 0x7f0a0020;

        public static int about_vincheck_btn = 0x7f0a0021;

        public static int accept_terms_conditions_txt = 0x7f0a0023;

        public static int activate_btn = 0x7f0a005d;

        public static int active_ads_lt = 0x7f0a005e;

        public static int active_ads_not_found_txt = 0x7f0a005f;

        public static int active_ads_pb = 0x7f0a0060;

        public static int active_ads_rv = 0x7f0a0061;

        public static int active_btn = 0x7f0a0062;

        public static int ad_advertiser = 0x7f0a0064;

        public static int ad_age = 0x7f0a0065;

        public static int ad_body = 0x7f0a0066;

        public static int ad_call_to_action = 0x7f0a0067;

        public static int ad_domain = 0x7f0a0068;

        public static int ad_favicon = 0x7f0a0069;

        public static int ad_feedback = 0x7f0a006a;

        public static int ad_headline = 0x7f0a006b;

        public static int ad_icon = 0x7f0a006c;

        public static int ad_media = 0x7f0a006d;

        public static int ad_price = 0x7f0a006f;

        public static int ad_rules_btn = 0x7f0a0070;

        public static int ad_status_lt = 0x7f0a0071;

        public static int ad_status_txt = 0x7f0a0072;

        public static int ad_warning = 0x7f0a0073;

        public static int addPhotoLayout = 0x7f0a0076;

        public static int addPhoto_btn = 0x7f0a0077;

        public static int addPhoto_lb = 0x7f0a0078;

        public static int add_ad_txt = 0x7f0a0079;

        public static int add_btn = 0x7f0a007a;

        public static int add_generation_rt = 0x7f0a007b;

        public static int add_make_rt = 0x7f0a007c;

        public static int adsCount_img = 0x7f0a007f;

        public static int adsCount_rb = 0x7f0a0080;

        public static int ads_counter_txt = 0x7f0a0081;

        public static int ads_history_buy_btn = 0x7f0a0082;

        public static int ads_history_found_txt = 0x7f0a0083;

        public static int ads_history_lt = 0x7f0a0084;

        public static int ads_history_not_found_txt = 0x7f0a0085;

        public static int ads_history_pb = 0x7f0a0086;

        public static int ads_history_sample_btn = 0x7f0a0087;

        public static int ads_history_thumb_img = 0x7f0a0088;

        public static int ads_history_title_txt = 0x7f0a0089;

        public static int adstatus_sw = 0x7f0a008a;

        public static int all_reports_btn = 0x7f0a0097;

        public static int amount_days_layout = 0x7f0a0099;

        public static int amount_txt = 0x7f0a009a;

        public static int app_bar = 0x7f0a00a0;

        public static int arrow_down_img = 0x7f0a00a2;

        public static int arrow_ico = 0x7f0a00a3;

        public static int auto_fill_up_switch_btn = 0x7f0a00ab;

        public static int auto_renew_sw = 0x7f0a00ac;

        public static int autoup_ad_description_txt = 0x7f0a00ad;

        public static int autoup_ad_title_txt = 0x7f0a00ae;

        public static int autoup_added_txt = 0x7f0a00af;

        public static int autoup_btn = 0x7f0a00b0;

        public static int autoup_img = 0x7f0a00b1;

        public static int autoup_layout = 0x7f0a00b2;

        public static int averagePrice_img = 0x7f0a00b3;

        public static int averagePrice_loggedin_txt = 0x7f0a00b4;

        public static int averagePrice_lt = 0x7f0a00b5;

        public static int averagePrice_rb = 0x7f0a00b6;

        public static int averagePrice_sg = 0x7f0a00b7;

        public static int averagePrice_title_txt = 0x7f0a00b8;

        public static int averagePrice_txt = 0x7f0a00b9;

        public static int balance_layout = 0x7f0a00bb;

        public static int balance_rb = 0x7f0a00bc;

        public static int balance_txt = 0x7f0a00bd;

        public static int banner_img = 0x7f0a00c1;

        public static int banner_subtitle = 0x7f0a00c2;

        public static int banner_title = 0x7f0a00c3;

        public static int banner_view_last_photo_yandex = 0x7f0a00c4;

        public static int basic_carcheck_lt = 0x7f0a00c8;

        public static int blockMsg_layout = 0x7f0a00cd;

        public static int blockMsg_txt = 0x7f0a00ce;

        public static int body_layout = 0x7f0a00d2;

        public static int body_txt = 0x7f0a00d3;

        public static int bodymap_about_txt = 0x7f0a00d4;

        public static int bodymap_header_txt = 0x7f0a00d5;

        public static int bodymap_lt = 0x7f0a00d6;

        public static int bodymap_webview = 0x7f0a00d7;

        public static int bonus_tip_txt = 0x7f0a00d8;

        public static int bottom_nav = 0x7f0a00db;

        public static int breaktime_row = 0x7f0a00e0;

        public static int build_version_txt = 0x7f0a00e2;

        public static int bullet_txt = 0x7f0a00e3;

        public static int button_btn = 0x7f0a00e5;

        public static int buy_btn = 0x7f0a00e6;

        public static int buy_dealer_account_btn = 0x7f0a00e7;

        public static int buy_extended_carcheck_btn = 0x7f0a00e8;

        public static int buy_report_btn = 0x7f0a00e9;

        public static int calculator = 0x7f0a00eb;

        public static int calculator_customs_lt = 0x7f0a00ec;

        public static int calculator_osago_lt = 0x7f0a00ed;

        public static int calculator_title_txt = 0x7f0a00ee;

        public static int call_action_lt = 0x7f0a00f0;

        public static int call_btn = 0x7f0a00f1;

        public static int camera_icon = 0x7f0a00f6;

        public static int cancel_btn = 0x7f0a00f8;

        public static int carcheck_lt = 0x7f0a00fa;

        public static int carcheck_not_found_txt = 0x7f0a00fb;

        public static int carcheck_pb = 0x7f0a00fc;

        public static int card_view = 0x7f0a00fd;

        public static int cardview = 0x7f0a00fe;

        public static int cat_ico = 0x7f0a0100;

        public static int categories_lt = 0x7f0a0101;

        public static int change_btn = 0x7f0a010a;

        public static int change_pass_btn = 0x7f0a010b;

        public static int characteristics_btn = 0x7f0a010c;

        public static int cheaper_than_txt = 0x7f0a010d;

        public static int checkBox = 0x7f0a010e;

        public static int checkbox_btn = 0x7f0a0110;

        public static int choose_banner_btn = 0x7f0a0117;

        public static int choose_btn = 0x7f0a0118;

        public static int choose_logo_btn = 0x7f0a0119;

        public static int choose_time_txt = 0x7f0a011a;

        public static int clearPhone_btn = 0x7f0a011d;

        public static int clear_btn = 0x7f0a011e;

        public static int client_lb = 0x7f0a0120;

        public static int closeBtn = 0x7f0a0125;

        public static int close_btn = 0x7f0a0126;

        public static int code_layout = 0x7f0a0129;

        public static int code_txt = 0x7f0a012a;

        public static int color_Layout = 0x7f0a012d;

        public static int color_img = 0x7f0a012e;

        public static int color_rg = 0x7f0a012f;

        public static int color_txt = 0x7f0a0130;

        public static int color_v = 0x7f0a0131;

        public static int commentCounter_layout = 0x7f0a0132;

        public static int comment_counter_layout = 0x7f0a0133;

        public static int comment_icon = 0x7f0a0134;

        public static int comment_item_wrapper = 0x7f0a0135;

        public static int comment_txt = 0x7f0a0136;

        public static int comments_btn = 0x7f0a0137;

        public static int comments_btn_txt = 0x7f0a0138;

        public static int company_desc_txt = 0x7f0a0139;

        public static int company_name_txt = 0x7f0a013a;

        public static int company_plan_end_txt = 0x7f0a013b;

        public static int company_settings_btn = 0x7f0a013c;

        public static int company_stat_btn = 0x7f0a013d;

        public static int complainComment_btn = 0x7f0a013e;

        public static int complain_btn = 0x7f0a013f;

        public static int complaint_txt = 0x7f0a0140;

        public static int compose_view = 0x7f0a0141;

        public static int condition_txt = 0x7f0a0144;

        public static int configuration_info_list = 0x7f0a0145;

        public static int configuration_label_txt = 0x7f0a0146;

        public static int connect_business_account_txt = 0x7f0a0148;

        public static int connect_services_btn = 0x7f0a0149;

        public static int connect_services_lt = 0x7f0a014a;

        public static int constraint_holder_lt = 0x7f0a014c;

        public static int constraint_lt = 0x7f0a014d;

        public static int contactHolder_row = 0x7f0a014f;

        public static int contact_btn = 0x7f0a0150;

        public static int contact_label_txt = 0x7f0a0151;

        public static int contact_phone_txt = 0x7f0a0152;

        public static int contact_row = 0x7f0a0153;

        public static int content_ad_detail_item_layout = 0x7f0a0158;

        public static int content_add_paid_services_view = 0x7f0a0159;

        public static int content_frame = 0x7f0a015a;

        public static int content_layout = 0x7f0a015b;

        public static int continue_btn = 0x7f0a015d;

        public static int copyLink_btn = 0x7f0a0160;

        public static int copy_action_lt = 0x7f0a0161;

        public static int costPeriod_txt = 0x7f0a0163;

        public static int cost_layout = 0x7f0a0164;

        public static int cost_seekbar = 0x7f0a0165;

        public static int cost_txt = 0x7f0a0166;

        public static int counterImg_btn = 0x7f0a0167;

        public static int counter_txt = 0x7f0a0168;

        public static int create_company_btn = 0x7f0a016a;

        public static int create_company_lt = 0x7f0a016b;

        public static int created_txt = 0x7f0a016c;

        public static int credit_ad_badge_layout = 0x7f0a016d;

        public static int credit_ad_layout = 0x7f0a016e;

        public static int credit_banner = 0x7f0a016f;

        public static int credit_banner_button = 0x7f0a0170;

        public static int credit_banner_container = 0x7f0a0171;

        public static int credit_banner_description = 0x7f0a0172;

        public static int credit_banner_title = 0x7f0a0173;

        public static int credit_data_fragment = 0x7f0a0174;

        public static int credit_price_txt = 0x7f0a0175;

        public static int credit_txt = 0x7f0a0176;

        public static int current_img_slide_txt = 0x7f0a0178;

        public static int custom_indicator = 0x7f0a017b;

        public static int daimajia_slider_image = 0x7f0a017e;

        public static int damages_lt = 0x7f0a0180;

        public static int damages_txt = 0x7f0a0181;

        public static int date_from_txt = 0x7f0a0183;

        public static int date_to_txt = 0x7f0a0185;

        public static int date_txt = 0x7f0a0186;

        public static int dealer_address_lt = 0x7f0a0188;

        public static int dealer_address_txt = 0x7f0a0189;

        public static int dealer_img = 0x7f0a018a;

        public static int dealer_plan_type_lt = 0x7f0a018b;

        public static int dealer_plan_type_txt = 0x7f0a018c;

        public static int default_info_list = 0x7f0a0197;

        public static int deleteComment_btn = 0x7f0a0198;

        public static int deleteThumb_btn = 0x7f0a0199;

        public static int delete_btn = 0x7f0a019a;

        public static int desc2_txt = 0x7f0a019d;

        public static int desc_txt = 0x7f0a019e;

        public static int description1_txt = 0x7f0a01a0;

        public static int description2_txt = 0x7f0a01a1;

        public static int description3_txt = 0x7f0a01a2;

        public static int description4_txt = 0x7f0a01a3;

        public static int description5_txt = 0x7f0a01a4;

        public static int description_label_txt = 0x7f0a01a5;

        public static int description_layout = 0x7f0a01a6;

        public static int description_txt = 0x7f0a01a7;

        public static int detail_label_txt = 0x7f0a01ad;

        public static int detail_list_scrollview = 0x7f0a01ae;

        public static int dialog_title = 0x7f0a01b1;

        public static int dimensions_info_list = 0x7f0a01b3;

        public static int discount_balance = 0x7f0a01ba;

        public static int discount_balance_lt = 0x7f0a01bb;

        public static int discount_balance_txt = 0x7f0a01bc;

        public static int divider = 0x7f0a01cf;

        public static int divider_v = 0x7f0a01d0;

        public static int done_btn = 0x7f0a01d3;

        public static int drive_desc_txt = 0x7f0a01e1;

        public static int drive_header_lt = 0x7f0a01e2;

        public static int drive_mashinakg_lt = 0x7f0a01e3;

        public static int drive_mashinakg_subheader_txt = 0x7f0a01e4;

        public static int drive_reviews_lt = 0x7f0a01e5;

        public static int drive_reviews_title_lt = 0x7f0a01e6;

        public static int drive_thumb_img = 0x7f0a01e7;

        public static int drive_title_txt = 0x7f0a01e8;

        public static int duration_rb = 0x7f0a01ea;

        public static int editLang_btn = 0x7f0a01ef;

        public static int editText4 = 0x7f0a01f0;

        public static int editText44 = 0x7f0a01f1;

        public static int edit_btn = 0x7f0a01f2;

        public static int edit_company_lt = 0x7f0a01f3;

        public static int edit_layout = 0x7f0a01f4;

        public static int edit_txt = 0x7f0a01f7;

        public static int edit_user_image = 0x7f0a01f8;

        public static int email_txt = 0x7f0a01fa;

        public static int emailsRecycleView = 0x7f0a01fb;

        public static int engine_info_list = 0x7f0a01ff;

        public static int enter_code_from_sms_lb = 0x7f0a0202;

        public static int enter_code_from_sms_txt = 0x7f0a0203;

        public static int enter_code_lb = 0x7f0a0204;

        public static int enter_phone_lb = 0x7f0a0205;

        public static int enter_phone_lt = 0x7f0a0206;

        public static int enter_phone_txt = 0x7f0a0207;

        public static int etPasswordLayout = 0x7f0a0208;

        public static int etRePasswordLayout = 0x7f0a0209;

        public static int extended_carcheck_list_lt = 0x7f0a0210;

        public static int extended_carcheck_lt = 0x7f0a0211;

        public static int extended_carcheck_not_found_txt = 0x7f0a0212;

        public static int extended_carcheck_pb = 0x7f0a0213;

        public static int extended_carcheck_txt = 0x7f0a0214;

        public static int extended_carcheck_wrap_lt = 0x7f0a0215;

        public static int facebook_img = 0x7f0a0216;

        public static int facebook_lt = 0x7f0a0217;

        public static int favorites_item = 0x7f0a021c;

        public static int favourite_counter_icon = 0x7f0a021d;

        public static int favourite_counter_layout = 0x7f0a021e;

        public static int favourite_counter_lt = 0x7f0a021f;

        public static int favourite_counter_txt = 0x7f0a0220;

        public static int featured_option_ad_badge_layout = 0x7f0a0221;

        public static int featured_option_ad_layout = 0x7f0a0222;

        public static int featured_option_txt = 0x7f0a0223;

        public static int featured_txt = 0x7f0a0224;

        public static int feedback_txt = 0x7f0a0226;

        public static int fill_amount_lb = 0x7f0a0228;

        public static int fill_balance_btn = 0x7f0a0229;

        public static int filter_lt = 0x7f0a022f;

        public static int filter_sort_lt = 0x7f0a0230;

        public static int filter_txt = 0x7f0a0231;

        public static int filters_hsv = 0x7f0a0232;

        public static int flowLayout = 0x7f0a023e;

        public static int frame_layout = 0x7f0a0244;

        public static int fromPicker = 0x7f0a0245;

        public static int from_som_txt = 0x7f0a0246;

        public static int from_x_som_month_txt = 0x7f0a0247;

        public static int full_screen_view_container = 0x7f0a024a;

        public static int general_info_list = 0x7f0a024c;

        public static int generation_hint_txt = 0x7f0a024d;

        public static int generation_input_txt = 0x7f0a024e;

        public static int generation_txt = 0x7f0a024f;

        public static int goBazar_btn = 0x7f0a0254;

        public static int goHouse_btn = 0x7f0a0255;

        public static int group_wrapper = 0x7f0a025c;

        public static int group_wrapper_plate = 0x7f0a025d;

        public static int group_wrapper_vin = 0x7f0a025e;

        public static int gtransmission_info_list = 0x7f0a0261;

        public static int headerTitle_txt = 0x7f0a0266;

        public static int header_txt = 0x7f0a0268;

        public static int hintFrom_txt = 0x7f0a026d;

        public static int hintTo_txt = 0x7f0a026e;

        public static int hint_txt = 0x7f0a026f;

        public static int icon = 0x7f0a0276;

        public static int icon_ico = 0x7f0a0278;

        public static int id_txt = 0x7f0a027e;

        public static int imageView = 0x7f0a0283;

        public static int image_slider = 0x7f0a0285;

        public static int image_st = 0x7f0a0286;

        public static int img = 0x7f0a0287;

        public static int imgDisplay = 0x7f0a0288;

        public static int img_ico = 0x7f0a0289;

        public static int img_lt = 0x7f0a028a;

        public static int img_v = 0x7f0a028b;

        public static int inactivate_btn = 0x7f0a028d;

        public static int info_about_vehicle_lt = 0x7f0a0291;

        public static int info_icon = 0x7f0a0292;

        public static int info_layout = 0x7f0a0293;

        public static int info_period_lt = 0x7f0a0294;

        public static int info_period_title_txt = 0x7f0a0295;

        public static int input_txt = 0x7f0a0296;

        public static int instagram_img = 0x7f0a0299;

        public static int instagram_lt = 0x7f0a029a;

        public static int instagrampost_ad_description_txt = 0x7f0a029b;

        public static int instagrampost_ad_title_txt = 0x7f0a029c;

        public static int instagrampost_added_txt = 0x7f0a029d;

        public static int instagrampost_btn = 0x7f0a029e;

        public static int instagrampost_layout = 0x7f0a029f;

        public static int instagrampromo_ad_description_txt = 0x7f0a02a0;

        public static int instagrampromo_ad_title_txt = 0x7f0a02a1;

        public static int instagrampromo_added_txt = 0x7f0a02a2;

        public static int instagrampromo_btn = 0x7f0a02a3;

        public static int instagrampromo_layout = 0x7f0a02a4;

        public static int instapromo_ad_img = 0x7f0a02a5;

        public static int instapromo_badge_img = 0x7f0a02a6;

        public static int instapromo_lt = 0x7f0a02a7;

        public static int key_txt = 0x7f0a02b6;

        public static int km_btn = 0x7f0a02b7;

        public static int know_truth_before_buy_txt = 0x7f0a02b8;

        public static int label_txt = 0x7f0a02b9;

        public static int lang_label = 0x7f0a02bb;

        public static int lang_txt = 0x7f0a02bc;

        public static int lead_list_fl = 0x7f0a02be;

        public static int lead_lt = 0x7f0a02bf;

        public static int lead_title_txt = 0x7f0a02c0;

        public static int leasing_desc_txt = 0x7f0a02c1;

        public static int leasing_img = 0x7f0a02c2;

        public static int leasing_rt = 0x7f0a02c3;

        public static int leasing_title_txt = 0x7f0a02c4;

        public static int licencePlate_fr = 0x7f0a02c9;

        public static int licenceplate_header_txt = 0x7f0a02ca;

        public static int licenceplate_lt = 0x7f0a02cb;

        public static int linearLayout = 0x7f0a02d0;

        public static int loading_bar = 0x7f0a02d5;

        public static int local_ads_btn = 0x7f0a02d6;

        public static int location_txt = 0x7f0a02d7;

        public static int lock_img = 0x7f0a02d8;

        public static int login_bazar = 0x7f0a02d9;

        public static int login_btn = 0x7f0a02da;

        public static int login_default_layout = 0x7f0a02db;

        public static int login_desc_txt = 0x7f0a02dc;

        public static int login_finish_layout = 0x7f0a02dd;

        public static int login_house = 0x7f0a02de;

        public static int login_layout = 0x7f0a02df;

        public static int login_lb = 0x7f0a02e0;

        public static int login_mashina = 0x7f0a02e1;

        public static int login_to_see_analytics_btn = 0x7f0a02e2;

        public static int login_txt = 0x7f0a02e3;

        public static int logo_cv = 0x7f0a02e4;

        public static int logo_img = 0x7f0a02e5;

        public static int logout_btn = 0x7f0a02e6;

        public static int look_all_auto_btn = 0x7f0a02e7;

        public static int look_all_parts_btn = 0x7f0a02e8;

        public static int look_all_rt = 0x7f0a02e9;

        public static int look_all_total_count_txt = 0x7f0a02ea;

        public static int mTab_ID = 0x7f0a02ec;

        public static int magazine_logo_img = 0x7f0a02ed;

        public static int main_item = 0x7f0a02ee;

        public static int make_img = 0x7f0a02ef;

        public static int make_model_txt = 0x7f0a02f0;

        public static int make_selection_sc = 0x7f0a02f1;

        public static int mapView = 0x7f0a02f3;

        public static int mashina_plus_history_price_lt = 0x7f0a02f4;

        public static int mashina_plus_history_price_txt = 0x7f0a02f5;

        public static int mashina_plus_img = 0x7f0a02f6;

        public static int mashina_plus_lt = 0x7f0a02f7;

        public static int mashina_plus_rt = 0x7f0a02f8;

        public static int mashina_plus_title_txt = 0x7f0a02f9;

        public static int menu_item_add = 0x7f0a0345;

        public static int menu_item_any = 0x7f0a0346;

        public static int menu_item_anychoice = 0x7f0a0347;

        public static int menu_item_clear = 0x7f0a0348;

        public static int menu_item_complain = 0x7f0a0349;

        public static int menu_item_copy = 0x7f0a034a;

        public static int menu_item_create = 0x7f0a034b;

        public static int menu_item_done = 0x7f0a034c;

        public static int menu_item_edit = 0x7f0a034d;

        public static int menu_item_exit = 0x7f0a034e;

        public static int menu_item_favorite = 0x7f0a034f;

        public static int menu_item_info = 0x7f0a0350;

        public static int menu_item_my_company = 0x7f0a0351;

        public static int menu_item_reply = 0x7f0a0352;

        public static int menu_item_reports = 0x7f0a0353;

        public static int menu_item_request_make = 0x7f0a0354;

        public static int menu_item_reset = 0x7f0a0355;

        public static int menu_item_save = 0x7f0a0356;

        public static int menu_item_save_search = 0x7f0a0357;

        public static int menu_item_search = 0x7f0a0358;

        public static int menu_item_search_results = 0x7f0a0359;

        public static int menu_item_settings = 0x7f0a035a;

        public static int menu_item_share = 0x7f0a035b;

        public static int menu_item_submit = 0x7f0a035c;

        public static int message_txt = 0x7f0a035e;

        public static int mileage_unit_sg = 0x7f0a0360;

        public static int miles_btn = 0x7f0a0361;

        public static int more_btn = 0x7f0a036a;

        public static int my_ads_rv = 0x7f0a0384;

        public static int my_ads_txt = 0x7f0a0385;

        public static int my_company_layout = 0x7f0a0386;

        public static int my_reports_txt = 0x7f0a0387;

        public static int myads_layout = 0x7f0a0388;

        public static int myads_lt = 0x7f0a0389;

        public static int myreports_lt = 0x7f0a038a;

        public static int myreports_rv = 0x7f0a038b;

        public static int nameHint_txt = 0x7f0a038c;

        public static int name_txt = 0x7f0a038d;

        public static int nativeGenericAd_lt = 0x7f0a038e;

        public static int nativeImageAd_ad_media = 0x7f0a038f;

        public static int nativeTemplateBottom_lt = 0x7f0a0390;

        public static int nativeTemplateTop_rt = 0x7f0a0391;

        public static int native_ad_container = 0x7f0a0392;

        public static int nested_scrollview = 0x7f0a03a8;

        public static int netkg_webview = 0x7f0a03a9;

        public static int newpassword_txt = 0x7f0a03ad;

        public static int next_btn = 0x7f0a03ae;

        public static int noAdsImg = 0x7f0a03af;

        public static int noAds_layout = 0x7f0a03b0;

        public static int noAds_txt = 0x7f0a03b1;

        public static int noData_img = 0x7f0a03b2;

        public static int noData_layout = 0x7f0a03b3;

        public static int noData_txt = 0x7f0a03b4;

        public static int noFavorites_lt = 0x7f0a03b5;

        public static int noLoggedIn_lt = 0x7f0a03b6;

        public static int noLoggedIn_txt = 0x7f0a03b7;

        public static int noRecords_txt = 0x7f0a03b8;

        public static int noSearch_lt = 0x7f0a03bb;

        public static int no_ads_img = 0x7f0a03bd;

        public static int no_ads_lt = 0x7f0a03be;

        public static int no_comments_layout = 0x7f0a03bf;

        public static int no_data_img = 0x7f0a03c0;

        public static int no_data_lt = 0x7f0a03c1;

        public static int no_total_price_lt = 0x7f0a03c2;

        public static int no_total_price_txt = 0x7f0a03c3;

        public static int not_sufficient_funds_txt = 0x7f0a03c7;

        public static int notification_message_sw = 0x7f0a03cb;

        public static int notificationsImg = 0x7f0a03cc;

        public static int notifications_item = 0x7f0a03cd;

        public static int notifications_txt = 0x7f0a03ce;

        public static int numOfTotalComments_txt = 0x7f0a03cf;

        public static int number_txt = 0x7f0a03d0;

        public static int offer_btn = 0x7f0a03d2;

        public static int on_mashina_from_txt = 0x7f0a03d5;

        public static int on_plate_data_btn = 0x7f0a03d6;

        public static int on_vin_data_btn = 0x7f0a03d7;

        public static int online_status = 0x7f0a03d8;

        public static int options_lt = 0x7f0a03d9;

        public static int order_number_lb = 0x7f0a03da;

        public static int otherPrices_txt = 0x7f0a03db;

        public static int pager = 0x7f0a03e3;

        public static int paid_services_arrow_down_img = 0x7f0a03e4;

        public static int paid_services_arrow_up_img = 0x7f0a03e5;

        public static int paid_services_expandable_lt = 0x7f0a03e6;

        public static int paid_services_title_lt = 0x7f0a03e7;

        public static int paid_stickers_added_txt = 0x7f0a03e8;

        public static int paid_stickers_btn = 0x7f0a03e9;

        public static int paid_stickers_description_txt = 0x7f0a03ea;

        public static int paid_stickers_fl = 0x7f0a03eb;

        public static int paid_stickers_lt = 0x7f0a03ec;

        public static int paid_stickers_title_txt = 0x7f0a03ed;

        public static int paid_until_txt = 0x7f0a03ee;

        public static int paint_ad_description_txt = 0x7f0a03ef;

        public static int paint_ad_title_txt = 0x7f0a03f0;

        public static int paint_added_txt = 0x7f0a03f1;

        public static int paint_btn = 0x7f0a03f2;

        public static int paint_hint_txt = 0x7f0a03f3;

        public static int paint_layout = 0x7f0a03f4;

        public static int paint_txt = 0x7f0a03f5;

        public static int password_layout = 0x7f0a03fb;

        public static int password_lb = 0x7f0a03fc;

        public static int password_txt = 0x7f0a03fe;

        public static int pay_ad_btn = 0x7f0a0401;

        public static int pay_btn = 0x7f0a0402;

        public static int pay_lt = 0x7f0a0403;

        public static int payment_history_layout = 0x7f0a0404;

        public static int performance_indicators_info_list = 0x7f0a0408;

        public static int period_txt = 0x7f0a0409;

        public static int personal_cabinet_item = 0x7f0a040a;

        public static int phone_txt = 0x7f0a040b;

        public static int phonecode_sp = 0x7f0a040c;

        public static int phoneinput_layout = 0x7f0a040d;

        public static int phonesRecycleView = 0x7f0a040e;

        public static int photoThumb = 0x7f0a040f;

        public static int photoThumbLayout = 0x7f0a0410;

        public static int photoWrapper = 0x7f0a0411;

        public static int photoWrapperRoot = 0x7f0a0412;

        public static int photo_counter_layout = 0x7f0a0413;

        public static int photo_counter_lt = 0x7f0a0414;

        public static int photo_img = 0x7f0a0415;

        public static int plan_title_txt = 0x7f0a042b;

        public static int plans_layout = 0x7f0a042c;

        public static int play_ico = 0x7f0a042d;

        public static int postad_btn = 0x7f0a0431;

        public static int postad_expand_list = 0x7f0a0432;

        public static int postad_item = 0x7f0a0433;

        public static int premiere_img = 0x7f0a0434;

        public static int premium_added_txt = 0x7f0a0435;

        public static int premium_btn = 0x7f0a0436;

        public static int premium_description_txt = 0x7f0a0437;

        public static int premium_img = 0x7f0a0438;

        public static int premium_layout = 0x7f0a0439;

        public static int premium_title_txt = 0x7f0a043a;

        public static int price_change_img = 0x7f0a043c;

        public static int price_change_txt = 0x7f0a043d;

        public static int price_default_txt = 0x7f0a043e;

        public static int price_deviation_txt = 0x7f0a043f;

        public static int price_discount_txt = 0x7f0a0440;

        public static int price_market_image_fl = 0x7f0a0441;

        public static int price_market_image_rt = 0x7f0a0442;

        public static int price_market_img = 0x7f0a0443;

        public static int price_other_txt = 0x7f0a0444;

        public static int price_stats_btn = 0x7f0a0445;

        public static int price_stats_image_lt = 0x7f0a0446;

        public static int price_txt = 0x7f0a0447;

        public static int print_btn = 0x7f0a0448;

        public static int product_autoup_ad_layout = 0x7f0a0449;

        public static int product_autoup_short_desc_txt = 0x7f0a044a;

        public static int product_autoup_txt = 0x7f0a044b;

        public static int product_car_diagnostics_lt = 0x7f0a044c;

        public static int product_car_diagnostics_txt = 0x7f0a044d;

        public static int product_car_wash_layout = 0x7f0a044e;

        public static int product_car_wash_txt = 0x7f0a044f;

        public static int product_carcheck_lt = 0x7f0a0450;

        public static int product_cars_from_mashinakg_layout = 0x7f0a0451;

        public static int product_cars_from_mashinakg_txt = 0x7f0a0452;

        public static int product_drive_mashinakg_layout = 0x7f0a0453;

        public static int product_drive_mashinakg_txt = 0x7f0a0454;

        public static int product_instagram_post_layout = 0x7f0a0455;

        public static int product_instagram_post_short_desc_txt = 0x7f0a0456;

        public static int product_instagram_post_txt = 0x7f0a0457;

        public static int product_instagram_promo_short_desc_txt = 0x7f0a0458;

        public static int product_instagrampromo_ad_layout = 0x7f0a0459;

        public static int product_instagrampromo_ad_txt = 0x7f0a045a;

        public static int product_paid_stickers_desc_txt = 0x7f0a045b;

        public static int product_paid_stickers_layout = 0x7f0a045c;

        public static int product_paid_stickers_txt = 0x7f0a045d;

        public static int product_paint_ad_layout = 0x7f0a045e;

        public static int product_paint_ad_txt = 0x7f0a045f;

        public static int product_paint_short_desc_txt = 0x7f0a0460;

        public static int product_premium_layout = 0x7f0a0461;

        public static int product_premium_short_desc_txt = 0x7f0a0462;

        public static int product_premium_txt = 0x7f0a0463;

        public static int product_profitable_proposition_layout = 0x7f0a0464;

        public static int product_profitable_proposition_txt = 0x7f0a0465;

        public static int product_registration_unaa_lt = 0x7f0a0466;

        public static int product_top_ad_layout = 0x7f0a0467;

        public static int product_top_short_desc_txt = 0x7f0a0468;

        public static int product_top_txt = 0x7f0a0469;

        public static int product_urgent_ad_layout = 0x7f0a046a;

        public static int product_urgent_ad_txt = 0x7f0a046b;

        public static int product_urgent_short_desc_txt = 0x7f0a046c;

        public static int product_vincheck_lt = 0x7f0a046d;

        public static int product_vip_ad_layout = 0x7f0a046e;

        public static int product_vip_short_desc_txt = 0x7f0a046f;

        public static int product_vip_txt = 0x7f0a0470;

        public static int progressBar = 0x7f0a0471;

        public static int progressBar2 = 0x7f0a0472;

        public static int prolong_btn = 0x7f0a0475;

        public static int prolong_plan_btn = 0x7f0a0476;

        public static int promo_img = 0x7f0a0477;

        public static int promocode = 0x7f0a0478;

        public static int published_txt = 0x7f0a0479;

        public static int push_sw = 0x7f0a0485;

        public static int radioButton = 0x7f0a0487;

        public static int radioGroup = 0x7f0a0488;

        public static int rating_bar = 0x7f0a048a;

        public static int rating_lt = 0x7f0a048c;

        public static int rating_rate_count_txt = 0x7f0a048d;

        public static int rating_score_txt = 0x7f0a048e;

        public static int rating_select_small = 0x7f0a048f;

        public static int rating_value_tr = 0x7f0a0491;

        public static int read_more_btn = 0x7f0a0494;

        public static int receive_pushes_txt = 0x7f0a0495;

        public static int recommended_lt = 0x7f0a0496;

        public static int recommended_rv = 0x7f0a0497;

        public static int recycleView = 0x7f0a049a;

        public static int recycle_view = 0x7f0a049b;

        public static int recycler_view = 0x7f0a049c;

        public static int refill_btn = 0x7f0a049d;

        public static int relativeLayout1 = 0x7f0a049f;

        public static int renewpassword_txt = 0x7f0a04a0;

        public static int repassword_txt = 0x7f0a04a1;

        public static int replyComment_btn = 0x7f0a04a2;

        public static int reply_holder = 0x7f0a04a3;

        public static int reply_percentage_txt = 0x7f0a04a4;

        public static int reply_time_txt = 0x7f0a04a5;

        public static int request_make_btn = 0x7f0a04a7;

        public static int reset_btn = 0x7f0a04a8;

        public static int restore_ad_btn = 0x7f0a04a9;

        public static int restore_txt = 0x7f0a04aa;

        public static int review_alert = 0x7f0a04ac;

        public static int review_delete = 0x7f0a04ae;

        public static int review_edit = 0x7f0a04af;

        public static int review_item_wrapper = 0x7f0a04b0;

        public static int review_reply = 0x7f0a04b1;

        public static int review_txt = 0x7f0a04b2;

        public static int reviews_count = 0x7f0a04b3;

        public static int root_rl = 0x7f0a04ba;

        public static int s = 0x7f0a04bf;

        public static int sample_report_btn = 0x7f0a04c0;

        public static int sample_report_carcheck_btn = 0x7f0a04c1;

        public static int sample_report_txt = 0x7f0a04c2;

        public static int saveLogin_btn = 0x7f0a04c4;

        public static int save_btn = 0x7f0a04c5;

        public static int searchView = 0x7f0a04d1;

        public static int searchView_txt = 0x7f0a04d2;

        public static int search_btn = 0x7f0a04d5;

        public static int see_all_recommended_btn = 0x7f0a04de;

        public static int select_all_btn = 0x7f0a04df;

        public static int select_location_lt = 0x7f0a04e1;

        public static int seller_layout = 0x7f0a04e6;

        public static int seller_txt = 0x7f0a04e7;

        public static int sendCode_btn = 0x7f0a04e8;

        public static int send_with_code_lb = 0x7f0a04e9;

        public static int set_btn = 0x7f0a04ea;

        public static int show_original_btn = 0x7f0a04f1;

        public static int similar_ads_title = 0x7f0a04f2;

        public static int similar_ads_view = 0x7f0a04f3;

        public static int similar_parts_title = 0x7f0a04f4;

        public static int similar_parts_view = 0x7f0a04f5;

        public static int skype_ico = 0x7f0a04f9;

        public static int slider = 0x7f0a04fb;

        public static int slider_cl = 0x7f0a04fc;

        public static int slider_sb = 0x7f0a04fd;

        public static int slider_txt = 0x7f0a04fe;

        public static int sms_action_lt = 0x7f0a04ff;

        public static int sort_btn = 0x7f0a0504;

        public static int sort_order_layout = 0x7f0a0505;

        public static int sort_txt = 0x7f0a0506;

        public static int sort_view_layout = 0x7f0a0507;

        public static int star_1 = 0x7f0a0519;

        public static int star_holder = 0x7f0a051a;

        public static int stats_btn = 0x7f0a0521;

        public static int sticker_layout = 0x7f0a0524;

        public static int sticker_txt = 0x7f0a0525;

        public static int subdesc_txt = 0x7f0a0528;

        public static int subheader_txt = 0x7f0a0529;

        public static int submit_btn = 0x7f0a052c;

        public static int subtitle_txt = 0x7f0a052d;

        public static int support_btn = 0x7f0a052f;

        public static int suspension_brakes_info_list = 0x7f0a0533;

        public static int swipeContainer = 0x7f0a0534;

        public static int switch_btn = 0x7f0a0535;

        public static int tabLayout = 0x7f0a0536;

        public static int telegram_ico = 0x7f0a054b;

        public static int terms_agreement_txt = 0x7f0a054c;

        public static int testDrive_btn = 0x7f0a054e;

        public static int text = 0x7f0a0553;

        public static int textView = 0x7f0a055a;

        public static int textView2 = 0x7f0a055b;

        public static int textView4 = 0x7f0a055c;

        public static int textView5 = 0x7f0a055d;

        public static int textView6 = 0x7f0a055e;

        public static int textView7 = 0x7f0a055f;

        public static int textView9 = 0x7f0a0560;

        public static int thumbLayout = 0x7f0a056c;

        public static int thumb_ico = 0x7f0a056d;

        public static int thumb_img = 0x7f0a056e;

        public static int thumb_lt = 0x7f0a056f;

        public static int thumbnail_image = 0x7f0a0570;

        public static int thumbnail_img = 0x7f0a0571;

        public static int thumbnail_lt = 0x7f0a0572;

        public static int thumbs_lt = 0x7f0a0573;

        public static int time_picker_tp = 0x7f0a0575;

        public static int times_amount_txt = 0x7f0a0578;

        public static int times_desc_txt = 0x7f0a0579;

        public static int titleFrom_txt = 0x7f0a057c;

        public static int titleTo_txt = 0x7f0a057d;

        public static int title_rl = 0x7f0a057e;

        public static int title_rt = 0x7f0a057f;

        public static int title_txt = 0x7f0a0581;

        public static int toPicker = 0x7f0a0582;

        public static int to_balance = 0x7f0a0583;

        public static int toast_layout_root = 0x7f0a0584;

        public static int toolbar = 0x7f0a0586;

        public static int toolbar_layout = 0x7f0a0587;

        public static int toolbar_txt = 0x7f0a0588;

        public static int top_img = 0x7f0a058b;

        public static int top_layout = 0x7f0a058c;

        public static int top_rating_header_lt = 0x7f0a058d;

        public static int totop_ad_description_txt = 0x7f0a058f;

        public static int totop_ad_title_txt = 0x7f0a0590;

        public static int totop_added_txt = 0x7f0a0591;

        public static int totop_btn = 0x7f0a0592;

        public static int totop_layout = 0x7f0a0593;

        public static int town_txt = 0x7f0a0595;

        public static int tradeIn_btn = 0x7f0a0596;

        public static int translate_btn = 0x7f0a05a0;

        public static int type_100 = 0x7f0a05a4;

        public static int type_101 = 0x7f0a05a5;

        public static int type_102 = 0x7f0a05a6;

        public static int type_103 = 0x7f0a05a7;

        public static int type_104 = 0x7f0a05a8;

        public static int type_105 = 0x7f0a05a9;

        public static int type_106 = 0x7f0a05aa;

        public static int type_107 = 0x7f0a05ab;

        public static int type_14 = 0x7f0a05ac;

        public static int type_19 = 0x7f0a05ad;

        public static int type_20 = 0x7f0a05ae;

        public static int type_25 = 0x7f0a05af;

        public static int type_34 = 0x7f0a05b0;

        public static int type_4 = 0x7f0a05b1;

        public static int type_517 = 0x7f0a05b2;

        public static int type_518 = 0x7f0a05b3;

        public static int up_btn = 0x7f0a05b8;

        public static int upload_btn = 0x7f0a05b9;

        public static int upload_image = 0x7f0a05ba;

        public static int upload_image_layout = 0x7f0a05bb;

        public static int upload_txt_btn = 0x7f0a05bc;

        public static int upped_at_block = 0x7f0a05bd;

        public static int upped_at_icon = 0x7f0a05be;

        public static int upped_at_layout = 0x7f0a05bf;

        public static int upped_txt = 0x7f0a05c0;

        public static int urgent_ad_badge_layout = 0x7f0a05c1;

        public static int urgent_ad_description_txt = 0x7f0a05c2;

        public static int urgent_ad_layout = 0x7f0a05c3;

        public static int urgent_ad_title_txt = 0x7f0a05c4;

        public static int urgent_added_txt = 0x7f0a05c5;

        public static int urgent_btn = 0x7f0a05c6;

        public static int urgent_img = 0x7f0a05c7;

        public static int urgent_layout = 0x7f0a05c8;

        public static int urgent_txt = 0x7f0a05c9;

        public static int usage_date_txt = 0x7f0a05ca;

        public static int usedSale_btn = 0x7f0a05cc;

        public static int userAvatar_img = 0x7f0a05cd;

        public static int userImageCardView = 0x7f0a05ce;

        public static int user_ads_amount_txt = 0x7f0a05cf;

        public static int user_image = 0x7f0a05d0;

        public static int user_image_img = 0x7f0a05d1;

        public static int user_info_holder = 0x7f0a05d2;

        public static int user_last_activity_txt = 0x7f0a05d3;

        public static int user_since_txt = 0x7f0a05d4;

        public static int userinfo_layout = 0x7f0a05d5;

        public static int username_hint_txt = 0x7f0a05d6;

        public static int username_txt = 0x7f0a05d7;

        public static int value_txt = 0x7f0a05d9;

        public static int verified_ico = 0x7f0a05de;

        public static int viber_ico = 0x7f0a05e1;

        public static int videoproduct_ad_description_txt = 0x7f0a05e6;

        public static int videoproduct_ad_layout = 0x7f0a05e7;

        public static int videoproduct_ad_title_txt = 0x7f0a05e8;

        public static int videoproduct_added_txt = 0x7f0a05e9;

        public static int videoproduct_btn = 0x7f0a05ea;

        public static int view_counter_lt = 0x7f0a05eb;

        public static int view_counter_txt = 0x7f0a05ec;

        public static int viewpager = 0x7f0a05f6;

        public static int vinPreviewPlate_fr = 0x7f0a05f7;

        public static int vinPreviewVincode_fr = 0x7f0a05f8;

        public static int vinPreview_fr = 0x7f0a05f9;

        public static int vin_bonus_txt = 0x7f0a05fa;

        public static int vin_sample_example_txt = 0x7f0a05fb;

        public static int vin_sample_lt = 0x7f0a05fc;

        public static int vin_search_lt = 0x7f0a05fd;

        public static int vin_txt = 0x7f0a05fe;

        public static int vincheck_btn = 0x7f0a05ff;

        public static int vincheck_desc_txt = 0x7f0a0600;

        public static int vincheck_header_txt = 0x7f0a0601;

        public static int vincheck_layout = 0x7f0a0602;

        public static int vip_ad_description_txt = 0x7f0a0603;

        public static int vip_ad_title_txt = 0x7f0a0604;

        public static int vip_added_txt = 0x7f0a0605;

        public static int vip_btn = 0x7f0a0606;

        public static int vip_img = 0x7f0a0607;

        public static int vip_layout = 0x7f0a0608;

        public static int volume_weight_info_list = 0x7f0a060b;

        public static int warning_icon_img = 0x7f0a060d;

        public static int warranty_label_txt = 0x7f0a060e;

        public static int warranty_layout = 0x7f0a060f;

        public static int warranty_txt = 0x7f0a0610;

        public static int we_recommend_title_txt = 0x7f0a0611;

        public static int webView = 0x7f0a0612;

        public static int welcome_msg_hint_txt = 0x7f0a0614;

        public static int welcome_msg_subdesc_txt = 0x7f0a0615;

        public static int welcome_msg_txt = 0x7f0a0616;

        public static int whatsap_ico = 0x7f0a0618;

        public static int whatsapp_action_lt = 0x7f0a0619;

        public static int whatsapp_business_action_lt = 0x7f0a061a;

        public static int wizard_title_txt = 0x7f0a061e;

        public static int wrap_lt = 0x7f0a0622;

        public static int write_btn = 0x7f0a0624;

        public static int write_moderator_btn = 0x7f0a0625;

        public static int wrong_code_lb = 0x7f0a0626;

        public static int xTimes_lt = 0x7f0a0627;

        public static int yandex_ads_layout = 0x7f0a062b;

        public static int yandex_banner = 0x7f0a062c;

        public static int you_exceeded_free_limit_ads_txt = 0x7f0a062d;

        public static int your_balance_txt = 0x7f0a062e;

        public static int youtube_ico = 0x7f0a062f;

        public static int youtube_img = 0x7f0a0630;

        public static int youtube_lt = 0x7f0a0631;

        public static int youtube_player_view = 0x7f0a0632;

        public static int youtube_thumbnail = 0x7f0a0633;

        public static int youtube_view = 0x7f0a0634;

        public static int adView = 0x7f0a0635;

        public static int ads_listview = 0x7f0a0636;

        public static int all_makes_btn = 0x7f0a0637;

        public static int average_price_txt = 0x7f0a0638;

        public static int color = 0x7f0a0639;

        public static int currency_sp = 0x7f0a063a;

        public static int defaultList = 0x7f0a063b;

        public static int edit_ad_list = 0x7f0a063c;

        public static int group_header_txt = 0x7f0a063d;

        public static int icon_img = 0x7f0a063e;

        public static int list = 0x7f0a063f;

        public static int logo = 0x7f0a0640;

        public static int noFavorites_layout = 0x7f0a0641;

        public static int noNotifications_layout = 0x7f0a0642;

        public static int numOfComments_txt = 0x7f0a0643;

        public static int numOfImages_txt = 0x7f0a0644;

        public static int popular_makes_btn = 0x7f0a0645;

        public static int search_detail_view = 0x7f0a0646;

        public static int service_ad_list = 0x7f0a0647;

        public static int switchToggle = 0x7f0a0648;

        public static int switch_row = 0x7f0a0649;

        public static int title = 0x7f0a064a;

        public static int topnav_category_layout = 0x7f0a064b;

        private id() {}
    }

    public static final class layout {

        public static int activity_compose_screen = 0x7f0d001c;

        public static int activity_create_company = 0x7f0d001d;

        public static int activity_engine_volume = 0x7f0d001e;

        public static int activity_fullscreen_view = 0x7f0d001f;

        public static int activity_login = 0x7f0d0020;

        public static int activity_price_stats = 0x7f0d0021;

        public static int activity_range_dialog = 0x7f0d0022;

        public static int activity_search_ads = 0x7f0d0023;

        public static int activity_user_cabinet = 0x7f0d0024;

        public static int base_drawer_layout = 0x7f0d0026;

        public static int car_list_item = 0x7f0d002b;

        public static int contact_seller_row = 0x7f0d002c;

        public static int content_about_view = 0x7f0d002d;

        public static int content_activate_promocode = 0x7f0d002e;

        public static int content_ad_configuration_detail_view = 0x7f0d002f;

        public static int content_add_paid_services = 0x7f0d0030;

        public static int content_ads_seller = 0x7f0d0031;

        public static int content_auto_fill_up = 0x7f0d0032;

        public static int content_buy_product = 0x7f0d0033;

        public static int content_car_check = 0x7f0d0034;

        public static int content_car_check_results = 0x7f0d0035;

        public static int content_car_list_view = 0x7f0d0036;

        public static int content_comment_post = 0x7f0d0037;

        public static int content_comments_ad = 0x7f0d0038;

        public static int content_company_contact = 0x7f0d0039;

        public static int content_company_detail = 0x7f0d003a;

        public static int content_company_info = 0x7f0d003b;

        public static int content_complain_ad = 0x7f0d003c;

        public static int content_contact_us_view = 0x7f0d003d;

        public static int content_dealers_view = 0x7f0d003e;

        public static int content_detail_list_item = 0x7f0d003f;

        public static int content_edit_ad = 0x7f0d0040;

        public static int content_favorites_view = 0x7f0d0041;

        public static int content_for_advertisers = 0x7f0d0042;

        public static int content_fullscreen_view = 0x7f0d0043;

        public static int content_general_post_ad_view = 0x7f0d0044;

        public static int content_groupchild_item = 0x7f0d0045;

        public static int content_groupicon_item = 0x7f0d0046;

        public static int content_internet_enquiry = 0x7f0d0047;

        public static int content_list_search_table_view = 0x7f0d0048;

        public static int content_multiple_select_item = 0x7f0d0049;

        public static int content_my_ads_view = 0x7f0d004a;

        public static int content_my_reports_view = 0x7f0d004b;

        public static int content_offer_service = 0x7f0d004c;

        public static int content_payment_history_view = 0x7f0d004d;

        public static int content_post_ad = 0x7f0d004e;

        public static int content_price_history = 0x7f0d004f;

        public static int content_profile_balance_instruction = 0x7f0d0050;

        public static int content_review_post = 0x7f0d0051;

        public static int content_reviews_list = 0x7f0d0052;

        public static int content_settings = 0x7f0d0053;

        public static int content_terms_view = 0x7f0d0054;

        public static int content_urgent_ads_list_view = 0x7f0d0055;

        public static int content_user_add_phone_email = 0x7f0d0056;

        public static int content_user_balance = 0x7f0d0057;

        public static int content_user_balance_methods = 0x7f0d0058;

        public static int content_user_change_password = 0x7f0d0059;

        public static int content_user_settings = 0x7f0d005a;

        public static int content_vin_check = 0x7f0d005b;

        public static int content_vin_check_results = 0x7f0d005c;

        public static int content_visa_pay = 0x7f0d005d;

        public static int content_write_to_moderator = 0x7f0d005e;

        public static int credit_approval_banner = 0x7f0d005f;

        public static int custom_progress_dialog = 0x7f0d0061;

        public static int custom_spinner_item = 0x7f0d0062;

        public static int dealer_list_item = 0x7f0d0063;

        public static int detail_split_color_list = 0x7f0d0073;

        public static int detail_split_list = 0x7f0d0074;

        public static int dialog_about_blur_photo = 0x7f0d0075;

        public static int dialog_about_vincode = 0x7f0d0076;

        public static int dialog_edit_product_bodymap = 0x7f0d0077;

        public static int dialog_enter_balance_dialog = 0x7f0d0078;

        public static int dialog_lead_promo = 0x7f0d0079;

        public static int dialog_make_model_request = 0x7f0d007a;

        public static int dialog_mbank_bottom_sheet = 0x7f0d007b;

        public static int dialog_pay_ad = 0x7f0d007c;

        public static int dialog_product_bodymap = 0x7f0d007d;

        public static int dialog_product_promo = 0x7f0d007e;

        public static int dialog_promo_up = 0x7f0d007f;

        public static int dialog_select_branch_success = 0x7f0d0080;

        public static int divider_row = 0x7f0d0081;

        public static int drawer_layout = 0x7f0d0082;

        public static int drawer_layout_no_toolbar = 0x7f0d0083;

        public static int fragment_bottom_sheet_custom = 0x7f0d0086;

        public static int fragment_bottom_sheet_dialog = 0x7f0d0087;

        public static int fragment_generation_list = 0x7f0d0088;

        public static int fragment_itemlist = 0x7f0d0089;

        public static int fragment_login_email = 0x7f0d008a;

        public static int fragment_login_step_a = 0x7f0d008b;

        public static int fragment_login_step_b = 0x7f0d008c;

        public static int fragment_profile_balance_instruction_a = 0x7f0d008d;

        public static int fragment_profile_balance_instruction_b = 0x7f0d008e;

        public static int fragment_vin_check_results = 0x7f0d008f;

        public static int fragment_vin_preview = 0x7f0d0090;

        public static int make_list_fragment = 0x7f0d0098;

        public static int notification_badge = 0x7f0d00dd;

        public static int paid_sticker = 0x7f0d00eb;

        public static int photo_thumb_item = 0x7f0d00ec;

        public static int rating_bars = 0x7f0d0100;

        public static int render_mycustom_slider = 0x7f0d0101;

        public static int row_comment_item = 0x7f0d0104;

        public static int row_post_ad_btn = 0x7f0d0105;

        public static int row_review_item = 0x7f0d0106;

        public static int row_thumb_item = 0x7f0d0107;

        public static int row_type_average_price = 0x7f0d0108;

        public static int row_type_balance = 0x7f0d0109;

        public static int row_type_bodymap = 0x7f0d010a;

        public static int row_type_bonus_plan = 0x7f0d010b;

        public static int row_type_btn = 0x7f0d010c;

        public static int row_type_button = 0x7f0d010d;

        public static int row_type_categories = 0x7f0d010e;

        public static int row_type_checkbox = 0x7f0d010f;

        public static int row_type_checkbox_with_thumb = 0x7f0d0110;

        public static int row_type_checked_header = 0x7f0d0111;

        public static int row_type_checked_label = 0x7f0d0112;

        public static int row_type_choose_banner = 0x7f0d0113;

        public static int row_type_choose_logo = 0x7f0d0114;

        public static int row_type_community_post = 0x7f0d0115;

        public static int row_type_company_textarea = 0x7f0d0116;

        public static int row_type_contact_location = 0x7f0d0117;

        public static int row_type_contact_phone = 0x7f0d0118;

        public static int row_type_contact_url = 0x7f0d0119;

        public static int row_type_contact_workhours = 0x7f0d011a;

        public static int row_type_divider = 0x7f0d011b;

        public static int row_type_header = 0x7f0d011c;

        public static int row_type_homepage_blocks = 0x7f0d011d;

        public static int row_type_input = 0x7f0d011e;

        public static int row_type_label = 0x7f0d011f;

        public static int row_type_label_with_action = 0x7f0d0120;

        public static int row_type_label_with_icon = 0x7f0d0121;

        public static int row_type_label_with_thumb = 0x7f0d0122;

        public static int row_type_lead = 0x7f0d0123;

        public static int row_type_left_right_label_with_action = 0x7f0d0124;

        public static int row_type_make = 0x7f0d0125;

        public static int row_type_mileage = 0x7f0d0126;

        public static int row_type_offer_service = 0x7f0d0127;

        public static int row_type_owner_period = 0x7f0d0128;

        public static int row_type_paid_carcheck_info = 0x7f0d0129;

        public static int row_type_payment_history = 0x7f0d012a;

        public static int row_type_photo = 0x7f0d012b;

        public static int row_type_plate = 0x7f0d012c;

        public static int row_type_price = 0x7f0d012d;

        public static int row_type_price_deviation = 0x7f0d012e;

        public static int row_type_price_history = 0x7f0d012f;

        public static int row_type_product_auto_renew = 0x7f0d0130;

        public static int row_type_product_plan_radio = 0x7f0d0131;

        public static int row_type_radio = 0x7f0d0132;

        public static int row_type_range = 0x7f0d0133;

        public static int row_type_saved_search_ad = 0x7f0d0134;

        public static int row_type_search = 0x7f0d0135;

        public static int row_type_select = 0x7f0d0136;

        public static int row_type_select_location = 0x7f0d0137;

        public static int row_type_social_link = 0x7f0d0138;

        public static int row_type_social_links = 0x7f0d0139;

        public static int row_type_sublabel = 0x7f0d013a;

        public static int row_type_switch = 0x7f0d013b;

        public static int row_type_textarea = 0x7f0d013c;

        public static int row_type_thumb = 0x7f0d013d;

        public static int row_type_thumb_checked_label = 0x7f0d013e;

        public static int row_type_thumb_with_label = 0x7f0d013f;

        public static int row_type_timepicker = 0x7f0d0140;

        public static int row_type_title = 0x7f0d0141;

        public static int row_type_title_subtitle = 0x7f0d0142;

        public static int row_type_top_rating = 0x7f0d0143;

        public static int row_type_vin_my_report = 0x7f0d0144;

        public static int row_type_vin_product = 0x7f0d0145;

        public static int row_type_vincode = 0x7f0d0146;

        public static int row_type_welcome_msg = 0x7f0d0147;

        public static int row_type_yandexad = 0x7f0d0148;

        public static int row_type_youtube = 0x7f0d0149;

        public static int row_user_review_item = 0x7f0d014a;

        public static int row_useremail_add = 0x7f0d014b;

        public static int row_userphone_add = 0x7f0d014c;

        public static int row_userphone_input = 0x7f0d014d;

        public static int similar_ad_card_view = 0x7f0d0151;

        public static int splash = 0x7f0d0153;

        public static int toast_layout = 0x7f0d0164;

        public static int youtube_player_activity = 0x7f0d0178;

        public static int row_text_number_icon = 0x7f0d0179;

        public static int activity_post_ad_list_segmented_view = 0x7f0d017a;

        public static int admob_list_banner_1 = 0x7f0d017b;

        public static int admob_list_banner_2 = 0x7f0d017c;

        public static int blank_layout = 0x7f0d017d;

        public static int car_list = 0x7f0d017e;

        public static int circle_list = 0x7f0d017f;

        public static int contact_location_row = 0x7f0d0180;

        public static int contact_phone_row = 0x7f0d0181;

        public static int contact_url_row = 0x7f0d0182;

        public static int contact_workours_row = 0x7f0d0183;

        public static int content_change_password_view = 0x7f0d0184;

        public static int content_commercial_list_view = 0x7f0d0185;

        public static int content_complain_view = 0x7f0d0186;

        public static int content_configuration_list_view = 0x7f0d0187;

        public static int content_dealer_contact_view = 0x7f0d0188;

        public static int content_dealer_info_view = 0x7f0d0189;

        public static int content_edit_ad_view = 0x7f0d018a;

        public static int content_general_services_list_view = 0x7f0d018b;

        public static int content_list_with_segment_view = 0x7f0d018c;

        public static int content_notifications_view = 0x7f0d018d;

        public static int content_part_detail_item = 0x7f0d018e;

        public static int content_post_ad_view = 0x7f0d018f;

        public static int content_post_ad_view_fragment = 0x7f0d0190;

        public static int content_post_service_ad_view = 0x7f0d0191;

        public static int content_search_detail_view = 0x7f0d0192;

        public static int content_section_list_header = 0x7f0d0193;

        public static int dealer_list = 0x7f0d0194;

        public static int description_list = 0x7f0d0195;

        public static int group_header = 0x7f0d0196;

        public static int input_engine = 0x7f0d0197;

        public static int input_spinner_list = 0x7f0d0198;

        public static int part_item_list = 0x7f0d0199;

        public static int photo_list = 0x7f0d019a;

        public static int row_color_multi_list = 0x7f0d019b;

        public static int row_type_licenseplate = 0x7f0d019c;

        public static int row_type_navcategory_btn = 0x7f0d019d;

        public static int row_type_thumb_with_labels = 0x7f0d019e;

        public static int row_type_top_category = 0x7f0d019f;

        public static int search_detail_list = 0x7f0d01a0;

        public static int search_empty_list = 0x7f0d01a1;

        public static int search_input_list = 0x7f0d01a2;

        public static int search_keyword_list = 0x7f0d01a3;

        public static int search_list = 0x7f0d01a4;

        public static int search_switch_list = 0x7f0d01a5;

        public static int service_item_list = 0x7f0d01a6;

        public static int simple_image_list = 0x7f0d01a7;

        public static int title_list = 0x7f0d01a8;

        public static int userphone_add_list = 0x7f0d01a9;

        public static int userphone_input_list = 0x7f0d01aa;

        public static int youtube_link_input = 0x7f0d01ab;

        private layout() {}
    }

    public static final class menu {

        public static int bottom_navigation_items = 0x7f0e0000;

        public static int main = 0x7f0e0001;

        public static int menu_add = 0x7f0e0002;

        public static int menu_any_choice = 0x7f0e0003;

        public static int menu_comments = 0x7f0e0004;

        public static int menu_complain_view = 0x7f0e0005;

        public static int menu_create = 0x7f0e0007;

        public static int menu_detail_list_item = 0x7f0e0008;

        public static int menu_done = 0x7f0e0009;

        public static int menu_done_clear = 0x7f0e000a;

        public static int menu_exit = 0x7f0e000b;

        public static int menu_my_company = 0x7f0e000c;

        public static int menu_my_reports = 0x7f0e000d;

        public static int menu_profile_view = 0x7f0e000e;

        public static int menu_reply = 0x7f0e000f;

        public static int menu_reset = 0x7f0e0010;

        public static int menu_reviews = 0x7f0e0011;

        public static int menu_save = 0x7f0e0012;

        public static int menu_search = 0x7f0e0013;

        public static int menu_search_results = 0x7f0e0014;

        public static int menu_send = 0x7f0e0015;

        public static int menu_settings = 0x7f0e0016;

        public static int menu_skip = 0x7f0e0017;

        public static int menu_urgents_ads_item = 0x7f0e0018;

        public static int menu_user_cabinet = 0x7f0e0019;

        public static int menu_userseller = 0x7f0e001a;

        private menu() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_foreground = 0x7f0f0001;

        public static int ic_launcher_round = 0x7f0f0002;

        private mipmap() {}
    }

    public static final class plurals {

        public static int choose_x_models = 0x7f100000;

        public static int choose_x_series = 0x7f100001;

        public static int days_ago = 0x7f100002;

        public static int exclude_x_models = 0x7f100003;

        public static int for_days = 0x7f100004;

        public static int for_hours = 0x7f100005;

        public static int for_min = 0x7f100006;

        public static int found_ads = 0x7f100007;

        public static int found_records = 0x7f100008;

        public static int hours_ago = 0x7f100009;

        public static int min_ago = 0x7f10000a;

        public static int missing = 0x7f10000b;

        public static int number_of_ads = 0x7f10000d;

        public static int number_of_business_ads = 0x7f10000e;

        public static int number_of_days = 0x7f10000f;

        public static int number_of_user_ads = 0x7f100010;

        public static int review_based_count = 0x7f100011;

        public static int review_count = 0x7f100012;

        public static int thank_you_service_days_has_been_activated = 0x7f100013;

        public static int thank_you_service_weeks_has_been_activated = 0x7f100014;

        public static int we_compared_x_ads = 0x7f100015;

        public static int you_are_paying_product_amount_days = 0x7f100016;

        public static int you_are_paying_product_amount_weeks = 0x7f100017;

        private plurals() {}
    }

    public static final class string {

        public static int STATUS_ACTIVE = 0x7f120000;

        public static int STATUS_BLOCKED_BY_MODERATOR = 0x7f120001;

        public static int STATUS_INACTIVE = 0x7f120002;

        public static int STATUS_INARCHIVE = 0x7f120003;

        public static int STATUS_INREVIEW = 0x7f120004;

        public static int about_app = 0x7f120020;

        public static int about_company = 0x7f120021;

        public static int above_market = 0x7f120022;

        public static int acceleration = 0x7f120023;

        public static int acceleration_time = 0x7f120024;

        public static int accept_terms_conditions = 0x7f120025;

        public static int access_using_same_email = 0x7f120026;

        public static int access_using_same_phone = 0x7f120027;

        public static int accessories_media = 0x7f120028;

        public static int action = 0x7f120029;

        public static int activate = 0x7f12002a;

        public static int activate_promo_desc = 0x7f12002b;

        public static int activate_promocode = 0x7f12002c;

        public static int activate_promocode_success = 0x7f12002d;

        public static int active_ads = 0x7f12002e;

        public static int active_ads_not_found = 0x7f12002f;

        public static int active_btn = 0x7f120030;

        public static int active_records_on_this_ad = 0x7f120031;

        public static int active_till = 0x7f120032;

        public static int ad = 0x7f120033;

        public static int ad_added_to_favorites = 0x7f120034;

        public static int ad_after_moderator_check = 0x7f120035;

        public static int ad_blocked_due_following_rules = 0x7f120036;

        public static int ad_blocked_due_to_rules = 0x7f120037;

        public static int ad_cover = 0x7f120038;

        public static int ad_description = 0x7f120039;

        public static int ad_has_been_activated = 0x7f12003a;

        public static int ad_has_been_inactivated = 0x7f12003b;

        public static int ad_has_been_upped = 0x7f12003c;

        public static int ad_headline = 0x7f12003d;

        public static int ad_history_not_found = 0x7f12003e;

        public static int ad_inactive = 0x7f12003f;

        public static int ad_is_deleted = 0x7f120040;

        public static int ad_is_inreview = 0x7f120041;

        public static int ad_is_rejected = 0x7f120042;

        public static int ad_is_rejected_due_following_rules = 0x7f120043;

        public static int ad_is_unpaid = 0x7f120044;

        public static int ad_not_found = 0x7f120045;

        public static int ad_placement_rules = 0x7f120046;

        public static int ad_status = 0x7f120047;

        public static int add = 0x7f120048;

        public static int add_comment = 0x7f120049;

        public static int add_email = 0x7f12004a;

        public static int add_favorites_track_price_changes = 0x7f12004b;

        public static int add_phone = 0x7f12004c;

        public static int add_phone_to_create_company = 0x7f12004d;

        public static int add_photo = 0x7f12004e;

        public static int add_sts = 0x7f12004f;

        public static int add_to_favorites = 0x7f120050;

        public static int add_vin = 0x7f120051;

        public static int added = 0x7f120052;

        public static int address = 0x7f120053;

        public static int ads = 0x7f120054;

        public static int ads_amount = 0x7f120055;

        public static int ads_history = 0x7f120056;

        public static int age_after_credit_error_subtitle = 0x7f120057;

        public static int age_after_murabah_error_subtitle = 0x7f120058;

        public static int age_credit_error_button_text = 0x7f120059;

        public static int age_credit_error_subtitle = 0x7f12005a;

        public static int age_credit_error_title = 0x7f12005b;

        public static int age_murabaha_error_title = 0x7f12005c;

        public static int agriculture_machine = 0x7f12005d;

        public static int agriculture_machinery = 0x7f12005e;

        public static int all_characteristics = 0x7f12005f;

        public static int all_choice = 0x7f120060;

        public static int all_details = 0x7f120061;

        public static int all_makes = 0x7f120062;

        public static int all_regions = 0x7f120063;

        public static int all_reports = 0x7f120064;

        public static int all_terrain_moto = 0x7f120065;

        public static int analysis_accuracy = 0x7f120066;

        public static int another_amount = 0x7f120068;

        public static int another_application_bottom_sheet_description = 0x7f120069;

        public static int another_application_bottom_sheet_primary_button_text = 0x7f12006a;

        public static int another_application_bottom_sheet_secondary_button_text = 0x7f12006b;

        public static int another_application_bottom_sheet_title = 0x7f12006c;

        public static int any_choice = 0x7f12006d;

        public static int any_choice_make = 0x7f12006e;

        public static int app_name = 0x7f12006f;

        public static int app_settings = 0x7f120070;

        public static int approve_credit_ad_button_text = 0x7f120072;

        public static int approve_credit_ad_title = 0x7f120073;

        public static int approve_credit_ad_wheel = 0x7f120074;

        public static int approve_credit_app_bar_title = 0x7f120075;

        public static int approve_credit_button_text = 0x7f120076;

        public static int approve_credit_description = 0x7f120077;

        public static int approve_credit_filial_title = 0x7f120078;

        public static int approve_credit_hint_prefix = 0x7f120079;

        public static int approve_credit_hint_text = 0x7f12007a;

        public static int are_you_sure_delete_comment = 0x7f12007b;

        public static int are_you_sure_delete_offer_service = 0x7f12007c;

        public static int are_you_sure_delete_review = 0x7f12007d;

        public static int are_you_sure_to_delete_ad = 0x7f12007e;

        public static int are_you_sure_to_exit_ad = 0x7f12007f;

        public static int are_you_sure_to_inactivate_ad = 0x7f120080;

        public static int asteriskred = 0x7f120081;

        public static int at_cheaper = 0x7f120082;

        public static int at_expensive = 0x7f120083;

        public static int auto = 0x7f120084;

        public static int auto_blur_photo = 0x7f120085;

        public static int auto_fill_up_balance = 0x7f120086;

        public static int auto_fill_up_balance_desc = 0x7f120087;

        public static int auto_fill_up_balance_when_no_money = 0x7f120088;

        public static int auto_for_spare_parts = 0x7f120089;

        public static int auto_payment_enabled_services = 0x7f12008a;

        public static int auto_replenishment = 0x7f12008b;

        public static int autobusiness = 0x7f12008c;

        public static int autoloader = 0x7f12008d;

        public static int autoloaders = 0x7f12008e;

        public static int autoup_of_ads = 0x7f12008f;

        public static int autoup_time = 0x7f120090;

        public static int autoup_txt = 0x7f120091;

        public static int avatar = 0x7f120092;

        public static int average_price = 0x7f120093;

        public static int average_price_for_similar_cars = 0x7f120094;

        public static int balance = 0x7f120095;

        public static int balance_has_been_filled = 0x7f120096;

        public static int balance_title = 0x7f120097;

        public static int below_average_price_than = 0x7f120098;

        public static int below_market = 0x7f120099;

        public static int below_market_price_than = 0x7f12009a;

        public static int body = 0x7f12009b;

        public static int bodymap_about = 0x7f12009c;

        public static int bodymap_check = 0x7f12009d;

        public static int bodymap_condition = 0x7f12009e;

        public static int bodymap_desc = 0x7f12009f;

        public static int bodymap_edit_desc = 0x7f1200a0;

        public static int bodymap_paint = 0x7f1200a1;

        public static int bodymap_paint_thickness = 0x7f1200a2;

        public static int bodymap_select_all = 0x7f1200a3;

        public static int bonus = 0x7f1200a4;

        public static int bonus_tip = 0x7f1200a5;

        public static int bonus_to_balance = 0x7f1200a6;

        public static int bottom_menu_cabinet = 0x7f1200a7;

        public static int bottom_menu_main = 0x7f1200a8;

        public static int bottom_menu_post = 0x7f1200a9;

        public static int branch_label = 0x7f1200ac;

        public static int brand = 0x7f1200ad;

        public static int break_time = 0x7f1200ae;

        public static int buggy = 0x7f1200af;

        public static int bulldozer = 0x7f1200b0;

        public static int bulldozers = 0x7f1200b1;

        public static int buses = 0x7f1200b2;

        public static int buy = 0x7f1200b3;

        public static int buy_extended_carcheck_for_x_som = 0x7f1200b4;

        public static int buy_full_report = 0x7f1200b5;

        public static int buy_full_report_for = 0x7f1200b6;

        public static int by_favourite_counter = 0x7f1200b7;

        public static int by_mileage = 0x7f1200b8;

        public static int call = 0x7f1200b9;

        public static int cancel = 0x7f1200d8;

        public static int car_check_long_description = 0x7f1200d9;

        public static int car_condition = 0x7f1200da;

        public static int car_diagnostics = 0x7f1200db;

        public static int car_for_lease = 0x7f1200dc;

        public static int car_photos = 0x7f1200dd;

        public static int carcheck = 0x7f1200de;

        public static int carcheck_error_response = 0x7f1200df;

        public static int carcheck_generic_info = 0x7f1200e0;

        public static int carcheck_info = 0x7f1200e1;

        public static int carcheck_loader = 0x7f1200e2;

        public static int carcheck_not_available = 0x7f1200e3;

        public static int carcheck_not_found = 0x7f1200e4;

        public static int carcheck_results = 0x7f1200e5;

        public static int carcheck_title = 0x7f1200e6;

        public static int cars_from_mashinakg = 0x7f1200e9;

        public static int carting = 0x7f1200ea;

        public static int carwash_signup = 0x7f1200eb;

        public static int carwash_signup_success = 0x7f1200ec;

        public static int catalog_not_found_desc = 0x7f1200ed;

        public static int catalog_not_found_subtitle = 0x7f1200ee;

        public static int catalog_not_found_title = 0x7f1200ef;

        public static int category = 0x7f1200f0;

        public static int category_choice = 0x7f1200f1;

        public static int change = 0x7f1200f2;

        public static int change_password = 0x7f1200f3;

        public static int change_password_from_cabinet = 0x7f1200f4;

        public static int characteristics = 0x7f1200f8;

        public static int chats = 0x7f1200f9;

        public static int cheaper_than = 0x7f1200fa;

        public static int check = 0x7f1200fb;

        public static int check_auto_by_vin = 0x7f1200fc;

        public static int check_by_car = 0x7f1200fd;

        public static int check_by_plate = 0x7f1200fe;

        public static int check_by_vin = 0x7f1200ff;

        public static int check_car = 0x7f120100;

        public static int check_car_history_by_vin = 0x7f120101;

        public static int check_entered_mileage = 0x7f120102;

        public static int check_entered_values = 0x7f120103;

        public static int check_price_stats = 0x7f120104;

        public static int choose = 0x7f120106;

        public static int choose_amount_to_fill = 0x7f120107;

        public static int choose_check_car_option = 0x7f120108;

        public static int choose_color = 0x7f120109;

        public static int choose_cover = 0x7f12010a;

        public static int choose_language = 0x7f12010b;

        public static int choose_logo = 0x7f12010c;

        public static int choose_payment_method = 0x7f12010d;

        public static int choose_period_of_product_service = 0x7f12010e;

        public static int choose_plan = 0x7f12010f;

        public static int choose_time = 0x7f120110;

        public static int choose_up_to_three = 0x7f120111;

        public static int clear = 0x7f120112;

        public static int client = 0x7f120114;

        public static int code_from_mail = 0x7f120117;

        public static int code_from_phone = 0x7f120118;

        public static int color = 0x7f120119;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f12011a;

        public static int comment_add_instruction = 0x7f12011b;

        public static int comment_amount = 0x7f12011c;

        public static int comment_complain = 0x7f12011d;

        public static int comment_complain_confirm = 0x7f12011e;

        public static int comment_deleted = 0x7f12011f;

        public static int comment_multiple = 0x7f120120;

        public static int comment_reply = 0x7f120121;

        public static int comment_sent = 0x7f120122;

        public static int comment_single = 0x7f120123;

        public static int comment_text = 0x7f120124;

        public static int comment_unable_sent = 0x7f120125;

        public static int comments = 0x7f120126;

        public static int comments_allowed_registered_users = 0x7f120127;

        public static int comments_disabled_by_author = 0x7f120128;

        public static int comments_not_allowed = 0x7f120129;

        public static int commercial = 0x7f12012a;

        public static int commercial_spare_parts = 0x7f12012b;

        public static int company_desc_hint = 0x7f12013e;

        public static int company_logo = 0x7f12013f;

        public static int company_plan_expired = 0x7f120140;

        public static int company_title = 0x7f120141;

        public static int complain = 0x7f120142;

        public static int complain_btn = 0x7f120143;

        public static int complain_cannot_be_empty = 0x7f120144;

        public static int complain_user = 0x7f120145;

        public static int complaint = 0x7f120146;

        public static int complaint_reason = 0x7f120147;

        public static int complaint_reason_1 = 0x7f120148;

        public static int complaint_reason_10 = 0x7f120149;

        public static int complaint_reason_11 = 0x7f12014a;

        public static int complaint_reason_2 = 0x7f12014b;

        public static int complaint_reason_3 = 0x7f12014c;

        public static int complaint_reason_4 = 0x7f12014d;

        public static int complaint_reason_5 = 0x7f12014e;

        public static int complaint_reason_6 = 0x7f12014f;

        public static int complaint_reason_7 = 0x7f120150;

        public static int complaint_reason_8 = 0x7f120151;

        public static int complaint_reason_9 = 0x7f120152;

        public static int compression_ratio = 0x7f120153;

        public static int condition = 0x7f120154;

        public static int configuration = 0x7f120155;

        public static int confirm = 0x7f120156;

        public static int confirm_mail_delete = 0x7f120157;

        public static int confirm_phone_delete = 0x7f120158;

        public static int connect_business_account = 0x7f120159;

        public static int connect_mashina_plus = 0x7f12015a;

        public static int connect_service = 0x7f12015b;

        public static int connect_services = 0x7f12015c;

        public static int connect_services_title = 0x7f12015d;

        public static int connect_services_title_desc = 0x7f12015e;

        public static int connect_services_up_desc = 0x7f12015f;

        public static int connect_services_up_no = 0x7f120160;

        public static int construction_machine = 0x7f120161;

        public static int construction_machinery = 0x7f120162;

        public static int consumables = 0x7f120163;

        public static int consumption_city = 0x7f120164;

        public static int consumption_highway = 0x7f120165;

        public static int consumption_mixed = 0x7f120166;

        public static int contacts = 0x7f120167;

        public static int contacts_not_set = 0x7f120168;

        public static int continuestr = 0x7f120169;

        public static int copy_link_btn = 0x7f12016a;

        public static int copy_number = 0x7f12016b;

        public static int create = 0x7f12016c;

        public static int create_company = 0x7f12016d;

        public static int created_at = 0x7f12016e;

        public static int credit = 0x7f12016f;

        public static int credit_addition_auto = 0x7f120170;

        public static int credit_addition_murabaha = 0x7f120171;

        public static int credit_application_approved_credit = 0x7f120172;

        public static int credit_application_approved_murabaha = 0x7f120173;

        public static int credit_banner_buyer_button = 0x7f120174;

        public static int credit_banner_buyer_description = 0x7f120175;

        public static int credit_banner_buyer_title = 0x7f120176;

        public static int credit_banner_seller_description = 0x7f120177;

        public static int credit_banner_seller_title = 0x7f120178;

        public static int credit_car_price_question = 0x7f120179;

        public static int credit_currency_symbol = 0x7f12017a;

        public static int credit_description_auto = 0x7f12017b;

        public static int credit_description_murabaha = 0x7f12017c;

        public static int credit_error_button_text = 0x7f12017d;

        public static int credit_error_subtitle = 0x7f12017e;

        public static int credit_error_title = 0x7f12017f;

        public static int credit_financing_amount = 0x7f120180;

        public static int credit_initial_payment = 0x7f120181;

        public static int credit_interest_rate_auto = 0x7f120182;

        public static int credit_interest_rate_murabaha = 0x7f120183;

        public static int credit_monthly_payment = 0x7f120184;

        public static int credit_overprice_auto = 0x7f120185;

        public static int credit_overprice_murabaha = 0x7f120186;

        public static int credit_preliminary_calculation_first = 0x7f120187;

        public static int credit_preliminary_calculation_oferta_link_auto = 0x7f120188;

        public static int credit_preliminary_calculation_oferta_link_murabaha = 0x7f120189;

        public static int credit_preliminary_calculation_personal_data = 0x7f12018a;

        public static int credit_preliminary_calculation_second = 0x7f12018b;

        public static int credit_submit_application = 0x7f12018c;

        public static int credit_terms_description_auto = 0x7f12018d;

        public static int credit_terms_description_murabaha = 0x7f12018e;

        public static int credit_title_auto = 0x7f12018f;

        public static int credit_title_murabaha = 0x7f120190;

        public static int credit_type_auto = 0x7f120191;

        public static int credit_type_murabaha = 0x7f120192;

        public static int currency = 0x7f120193;

        public static int current_balance = 0x7f120194;

        public static int custom_title = 0x7f120195;

        public static int customs = 0x7f120196;

        public static int customs_calculator = 0x7f120197;

        public static int customs_disabled_desc = 0x7f120198;

        public static int cylinder_arrangement = 0x7f120199;

        public static int data_loading = 0x7f12019a;

        public static int default_directory = 0x7f12019b;

        public static int default_notification_channel_id = 0x7f12019d;

        public static int delete = 0x7f1201ac;

        public static int delete_ad = 0x7f1201ad;

        public static int demir = 0x7f1201ae;

        public static int demir_title = 0x7f1201af;

        public static int description = 0x7f1201b0;

        public static int details = 0x7f1201b1;

        public static int diameter = 0x7f1201b2;

        public static int diameter_cylinder_stroke_piston = 0x7f1201b3;

        public static int digger = 0x7f1201b4;

        public static int diggers = 0x7f1201b5;

        public static int dimensions = 0x7f1201b6;

        public static int do_up = 0x7f1201b7;

        public static int done = 0x7f1201b8;

        public static int drive_mashinakg = 0x7f1201b9;

        public static int drive_title = 0x7f1201ba;

        public static int edinits = 0x7f1201bc;

        public static int edit = 0x7f1201bd;

        public static int edit_ad = 0x7f1201be;

        public static int edit_ad_bottom_sheet_success_button_text = 0x7f1201bf;

        public static int edit_ad_bottom_sheet_title = 0x7f1201c0;

        public static int edit_ad_success_msg = 0x7f1201c1;

        public static int edit_company_success_msg = 0x7f1201c2;

        public static int elsom = 0x7f1201c3;

        public static int elsom_title = 0x7f1201c4;

        public static int email = 0x7f1201c5;

        public static int email_to_answer = 0x7f1201c6;

        public static int engine = 0x7f1201c7;

        public static int engineVolume = 0x7f1201c8;

        public static int engine_model = 0x7f1201c9;

        public static int engine_placement = 0x7f1201ca;

        public static int engine_type = 0x7f1201cb;

        public static int engine_volume = 0x7f1201cc;

        public static int enter_account_number_for = 0x7f1201cd;

        public static int enter_amount_som = 0x7f1201ce;

        public static int enter_confirmation_code_from_sms = 0x7f1201cf;

        public static int enter_password = 0x7f1201d0;

        public static int enter_plate = 0x7f1201d1;

        public static int enter_vin = 0x7f1201d2;

        public static int enter_you_promocode = 0x7f1201d3;

        public static int equipped_weight_car = 0x7f1201d4;

        public static int error_about_app = 0x7f1201d5;

        public static int error_complain = 0x7f1201d6;

        public static int error_contact_us = 0x7f1201d8;

        public static int error_credit_max = 0x7f1201d9;

        public static int error_credit_min = 0x7f1201da;

        public static int error_deleting_ad_image = 0x7f1201db;

        public static int error_favorite_add = 0x7f1201dc;

        public static int error_favorite_remove = 0x7f1201dd;

        public static int error_max_initial_payment = 0x7f1201df;

        public static int error_message_try_again = 0x7f1201e0;

        public static int error_min_initial_payment = 0x7f1201e1;

        public static int error_min_max_initial_payment = 0x7f1201e2;

        public static int error_occured_please_try_again = 0x7f1201e3;

        public static int error_post_ad = 0x7f1201e4;

        public static int error_price_less_than_payment = 0x7f1201e5;

        public static int error_price_min = 0x7f1201e6;

        public static int error_publish_bottom_sheet_button_text = 0x7f1201e7;

        public static int error_publish_bottom_sheet_description = 0x7f1201e8;

        public static int error_publish_bottom_sheet_title = 0x7f1201e9;

        public static int error_search = 0x7f1201ea;

        public static int error_terms = 0x7f1201eb;

        public static int estimate_high = 0x7f1201ec;

        public static int estimate_low = 0x7f1201ed;

        public static int estimate_middle = 0x7f1201ee;

        public static int exchange = 0x7f1201ef;

        public static int exchange_s = 0x7f1201f0;

        public static int exclude = 0x7f1201f1;

        public static int exclude_from_search = 0x7f1201f2;

        public static int extended_carcheck_desc = 0x7f1201fd;

        public static int extended_carcheck_not_found = 0x7f1201fe;

        public static int extended_carcheck_report = 0x7f1201ff;

        public static int extended_carcheck_title = 0x7f120200;

        public static int exterior = 0x7f120201;

        public static int external = 0x7f120202;

        public static int extra_settings = 0x7f120203;

        public static int failure_publish_bottom_sheet_button_text = 0x7f120206;

        public static int failure_publish_bottom_sheet_description = 0x7f120207;

        public static int failure_publish_bottom_sheet_title = 0x7f120208;

        public static int fair_price = 0x7f120209;

        public static int fast_sell = 0x7f12020a;

        public static int favorite = 0x7f12020c;

        public static int feature_option_exist = 0x7f12020e;

        public static int featured_option = 0x7f12020f;

        public static int field_not_filled = 0x7f120210;

        public static int fill_balance = 0x7f120211;

        public static int fill_balance_amount = 0x7f120212;

        public static int filters = 0x7f120213;

        public static int find = 0x7f120214;

        public static int first_val_cannot_more_second = 0x7f120215;

        public static int focusing = 0x7f120216;

        public static int for_advertisers = 0x7f120217;

        public static int for_one_min = 0x7f120218;

        public static int for_several_days_ago = 0x7f120219;

        public static int forgot_password = 0x7f12021a;

        public static int from = 0x7f12021b;

        public static int from_range = 0x7f12021c;

        public static int from_som = 0x7f12021d;

        public static int from_x_som_month = 0x7f12021e;

        public static int front_brakes = 0x7f12021f;

        public static int front_suspension_type = 0x7f120220;

        public static int fuel = 0x7f120221;

        public static int fuel_econ_standard = 0x7f120222;

        public static int fuel_tank_capacity = 0x7f120223;

        public static int gas_distribution_mechanism = 0x7f120224;

        public static int gcm_defaultSenderId = 0x7f120225;

        public static int gear_box = 0x7f120226;

        public static int general_info = 0x7f120227;

        public static int generation = 0x7f120228;

        public static int generation_present = 0x7f120229;

        public static int go_to_auto_business = 0x7f1205ce;

        public static int google_api_key = 0x7f1205cf;

        public static int google_app_id = 0x7f1205d0;

        public static int google_crash_reporting_api_key = 0x7f1205d1;

        public static int google_storage_bucket = 0x7f1205d2;

        public static int govPlate = 0x7f1205d3;

        public static int ground_clearance = 0x7f1205d4;

        public static int groundscare_machine = 0x7f1205d5;

        public static int groundscare_machinery = 0x7f1205d6;

        public static int gtransmission = 0x7f1205d7;

        public static int has_body_data = 0x7f1205d8;

        public static int has_gas = 0x7f1205d9;

        public static int has_photo = 0x7f1205da;

        public static int has_plate_report = 0x7f1205db;

        public static int has_video = 0x7f1205dc;

        public static int has_vin = 0x7f1205dd;

        public static int has_vin_report = 0x7f1205de;

        public static int has_vincode_data = 0x7f1205df;

        public static int have_questions_please_support = 0x7f1205e0;

        public static int height = 0x7f1205e1;

        public static int help = 0x7f1205e2;

        public static int horse_power = 0x7f1205e4;

        public static int horse_power_from_to = 0x7f1205e5;

        public static int how_to_get_credit = 0x7f1205e6;

        public static int how_to_pay = 0x7f1205e7;

        public static int i_search = 0x7f1205e8;

        public static int if_you_want_answer_please_leave_email = 0x7f1205eb;

        public static int inactive_btn = 0x7f1205ed;

        public static int increase_views_x_times = 0x7f1205ee;

        public static int info_about_arest = 0x7f1205f0;

        public static int initial_price = 0x7f1205f1;

        public static int install = 0x7f1205f2;

        public static int installment = 0x7f1205f3;

        public static int installment_s = 0x7f1205f4;

        public static int interior = 0x7f1205f5;

        public static int is_autocredit_eligible = 0x7f1205f7;

        public static int is_urgent = 0x7f1205f8;

        public static int keyword = 0x7f1205fa;

        public static int km_unit = 0x7f1205fb;

        public static int know_truth_plate_before_buy = 0x7f1205fc;

        public static int know_truth_vin_before_buy = 0x7f1205fd;

        public static int lang_en = 0x7f1205fe;

        public static int lang_kg = 0x7f1205ff;

        public static int lang_ru = 0x7f120600;

        public static int language = 0x7f120601;

        public static int leave_review = 0x7f120602;

        public static int length = 0x7f120603;

        public static int license_agreement = 0x7f120657;

        public static int license_plates = 0x7f120658;

        public static int licenseplate = 0x7f120659;

        public static int licenseplate_car = 0x7f12065a;

        public static int licenseplate_car_examples = 0x7f12065b;

        public static int limit_application_bottom_sheet_button_text = 0x7f12065c;

        public static int limit_application_bottom_sheet_description = 0x7f12065d;

        public static int limit_application_bottom_sheet_title = 0x7f12065e;

        public static int link_copied = 0x7f12065f;

        public static int link_expired = 0x7f120660;

        public static int link_mbank_id = 0x7f120661;

        public static int link_mbank_id_description_credit = 0x7f120663;

        public static int link_mbank_id_description_murabah = 0x7f120664;

        public static int loading = 0x7f120665;

        public static int loading_bannner = 0x7f120666;

        public static int loading_logo = 0x7f120667;

        public static int logbook = 0x7f120668;

        public static int logbook_desc = 0x7f120669;

        public static int login = 0x7f12066a;

        public static int login_and_pay = 0x7f12066b;

        public static int login_registration = 0x7f12066c;

        public static int login_to_profile = 0x7f12066d;

        public static int login_to_save_favorites = 0x7f12066e;

        public static int login_to_save_search = 0x7f12066f;

        public static int login_to_see_analytics = 0x7f120670;

        public static int login_to_see_page = 0x7f120671;

        public static int login_using_same_email = 0x7f120672;

        public static int login_using_same_phone = 0x7f120673;

        public static int logout = 0x7f120674;

        public static int look_all = 0x7f120675;

        public static int look_all_parts = 0x7f120676;

        public static int look_all_similar = 0x7f120677;

        public static int look_more_stats = 0x7f120678;

        public static int make = 0x7f1206c3;

        public static int make_model = 0x7f1206c4;

        public static int make_model_generation = 0x7f1206c5;

        public static int make_profile_into_company = 0x7f1206c6;

        public static int make_vip = 0x7f1206c7;

        public static int mashina_plus = 0x7f1206c8;

        public static int max_count_msg = 0x7f1206e1;

        public static int max_count_single_msg = 0x7f1206e2;

        public static int max_speed = 0x7f1206e3;

        public static int mbank = 0x7f1206e4;

        public static int mbank_id_step1_desc = 0x7f1206e5;

        public static int mbank_id_step1_title = 0x7f1206e6;

        public static int mbank_id_step2_desc = 0x7f1206e7;

        public static int mbank_id_step2_title = 0x7f1206e8;

        public static int mbank_id_step3_desc = 0x7f1206e9;

        public static int mbank_id_step3_title = 0x7f1206ea;

        public static int mbank_id_step4_desc = 0x7f1206eb;

        public static int mbank_id_step4_title = 0x7f1206ec;

        public static int mbank_id_success_subtitle = 0x7f1206ed;

        public static int mbank_id_success_title = 0x7f1206ee;

        public static int mbank_id_success_to_ad = 0x7f1206ef;

        public static int mbank_id_terms = 0x7f1206f0;

        public static int mbank_title = 0x7f1206f1;

        public static int media = 0x7f1206f2;

        public static int megapay = 0x7f1206f3;

        public static int megapay_title = 0x7f1206f4;

        public static int message_cannot_be_empty = 0x7f1206f5;

        public static int mileage = 0x7f1206f6;

        public static int mileage_choice = 0x7f1206f7;

        public static int mileage_from_to = 0x7f1206f8;

        public static int miles_unit = 0x7f1206f9;

        public static int min_balance_payment = 0x7f1206fa;

        public static int min_count_msg = 0x7f1206fb;

        public static int mobile_wallet = 0x7f1206fc;

        public static int model = 0x7f1206fd;

        public static int modification = 0x7f1206fe;

        public static int money_days = 0x7f1206ff;

        public static int money_weeks = 0x7f120700;

        public static int moto = 0x7f120701;

        public static int motobikes = 0x7f120702;

        public static int motorType = 0x7f120703;

        public static int my_ads = 0x7f120728;

        public static int my_company = 0x7f120729;

        public static int my_email = 0x7f12072a;

        public static int my_phones = 0x7f12072b;

        public static int my_profitable_proposition = 0x7f12072c;

        public static int my_reports = 0x7f12072d;

        public static int name = 0x7f12072e;

        public static int negotiable = 0x7f120732;

        public static int new_ad = 0x7f120733;

        public static int new_ads = 0x7f120734;

        public static int new_app_is_ready = 0x7f120735;

        public static int new_cars = 0x7f120736;

        public static int new_comments = 0x7f120737;

        public static int new_multiple = 0x7f120738;

        public static int new_private_messages = 0x7f120739;

        public static int new_single = 0x7f12073a;

        public static int next = 0x7f12073b;

        public static int no = 0x7f12073c;

        public static int no_ads = 0x7f12073d;

        public static int no_comments = 0x7f12073e;

        public static int no_connection = 0x7f12073f;

        public static int no_favorite_ads = 0x7f120740;

        public static int no_image = 0x7f120741;

        public static int no_internet = 0x7f120742;

        public static int no_offer_service = 0x7f120743;

        public static int no_offer_service_ads = 0x7f120744;

        public static int no_payment_history = 0x7f120745;

        public static int no_records_found = 0x7f120746;

        public static int no_results = 0x7f120747;

        public static int no_saved_searches = 0x7f120748;

        public static int no_search_ads = 0x7f120749;

        public static int no_total_price = 0x7f12074a;

        public static int not_enough_balance_to_buy = 0x7f12074b;

        public static int not_several_makes_models_generations = 0x7f12074d;

        public static int not_sufficient_funds = 0x7f12074e;

        public static int notifications = 0x7f12074f;

        public static int notifications_off = 0x7f120750;

        public static int notifications_on = 0x7f120751;

        public static int number_copied = 0x7f120752;

        public static int number_of_ads = 0x7f120753;

        public static int number_of_cylinders = 0x7f120754;

        public static int number_of_days = 0x7f120755;

        public static int number_of_gears = 0x7f120756;

        public static int number_of_weeks = 0x7f120757;

        public static int number_valves_cylinder = 0x7f120758;

        public static int odengi = 0x7f120759;

        public static int odengi_title = 0x7f12075a;

        public static int offer = 0x7f12075b;

        public static int offer_service_changed_success = 0x7f12075c;

        public static int offer_service_renewed_success = 0x7f12075d;

        public static int official_dealers = 0x7f12075e;

        public static int on_bazar_from = 0x7f12075f;

        public static int on_drive_since = 0x7f120760;

        public static int on_mashina_since = 0x7f120761;

        public static int on_plate_data = 0x7f120762;

        public static int on_road = 0x7f120763;

        public static int on_vin_data = 0x7f120764;

        public static int one_balance_one_som = 0x7f120765;

        public static int one_phone_at_least_needed = 0x7f120766;

        public static int online = 0x7f120767;

        public static int onoi = 0x7f120768;

        public static int onoi_title = 0x7f120769;

        public static int open_in_2gis = 0x7f12076a;

        public static int optics = 0x7f12076d;

        public static int optima = 0x7f12076e;

        public static int optima24 = 0x7f12076f;

        public static int optima24_title = 0x7f120770;

        public static int optima_title = 0x7f120771;

        public static int options = 0x7f120772;

        public static int osago_calculator = 0x7f120773;

        public static int other_option = 0x7f120774;

        public static int other_parts = 0x7f120775;

        public static int other_parts_for = 0x7f120776;

        public static int our_other_projects = 0x7f120777;

        public static int our_source_data = 0x7f120778;

        public static int override_paid_stickers = 0x7f120779;

        public static int owner_reviews = 0x7f12077a;

        public static int paid_until = 0x7f12077b;

        public static int painted_ad_txt = 0x7f12077c;

        public static int part_description = 0x7f12077d;

        public static int part_name = 0x7f12077e;

        public static int part_new = 0x7f12077f;

        public static int part_type_id = 0x7f120780;

        public static int part_used = 0x7f120781;

        public static int parts = 0x7f120782;

        public static int parts_for = 0x7f120783;

        public static int passenger = 0x7f120784;

        public static int passenger_commercial = 0x7f120785;

        public static int password = 0x7f120786;

        public static int passwords_not_match = 0x7f120788;

        public static int pay = 0x7f12078d;

        public static int pay24 = 0x7f12078e;

        public static int pay24_title = 0x7f12078f;

        public static int pay_ad = 0x7f120790;

        public static int pay_amount_money = 0x7f120791;

        public static int payment_card = 0x7f120792;

        public static int payment_example = 0x7f120793;

        public static int payment_history = 0x7f120794;

        public static int payment_method = 0x7f120795;

        public static int payment_terminal = 0x7f120796;

        public static int payment_terminal_elsom_message = 0x7f120797;

        public static int performance_indicators = 0x7f120798;

        public static int period = 0x7f120799;

        public static int period_from = 0x7f12079a;

        public static int period_present = 0x7f12079b;

        public static int permissible_gross_weight = 0x7f12079c;

        public static int personal_cabinet = 0x7f12079d;

        public static int personal_data = 0x7f12079e;

        public static int phone = 0x7f12079f;

        public static int phone_number = 0x7f1207a0;

        public static int photo = 0x7f1207a1;

        public static int photo_cannot_more_than = 0x7f1207a2;

        public static int photo_cannot_more_than_premium = 0x7f1207a3;

        public static int photo_loading = 0x7f1207a4;

        public static int photos_cannot_be_uploaded_because_network_issues = 0x7f1207a5;

        public static int plan = 0x7f1207ae;

        public static int plate_recognizer_failed = 0x7f1207af;

        public static int plate_sample_example = 0x7f1207b0;

        public static int please_fill_all_fields = 0x7f1207b1;

        public static int please_fill_plate_input = 0x7f1207b2;

        public static int please_fill_vin_input = 0x7f1207b3;

        public static int please_fill_your_review = 0x7f1207b4;

        public static int please_select_one_sticker = 0x7f1207b5;

        public static int popular = 0x7f1207b6;

        public static int post_ad = 0x7f1207b7;

        public static int post_ad_credit_data_title = 0x7f1207b8;

        public static int post_ad_success_bottom_sheet_description = 0x7f1207b9;

        public static int post_ad_success_bottom_sheet_step_1_description = 0x7f1207ba;

        public static int post_ad_success_bottom_sheet_step_2_description = 0x7f1207bb;

        public static int post_ad_success_bottom_sheet_step_3_description = 0x7f1207bc;

        public static int post_ad_success_bottom_sheet_success_button_text = 0x7f1207bd;

        public static int post_ad_success_bottom_sheet_title = 0x7f1207be;

        public static int post_ad_success_msg = 0x7f1207bf;

        public static int post_company_success_msg = 0x7f1207c0;

        public static int power = 0x7f1207c1;

        public static int pre_sale_preparation = 0x7f1207c2;

        public static int premium = 0x7f1207c3;

        public static int price = 0x7f1207c4;

        public static int price_change_history = 0x7f1207c5;

        public static int price_cheap_ads = 0x7f1207c6;

        public static int price_deviation = 0x7f1207c7;

        public static int price_did_not_change = 0x7f1207c8;

        public static int price_equals_with_average_price = 0x7f1207c9;

        public static int price_expensive_ads = 0x7f1207ca;

        public static int price_from_to = 0x7f1207cb;

        public static int price_som = 0x7f1207cc;

        public static int price_stats = 0x7f1207cd;

        public static int price_total_price = 0x7f1207ce;

        public static int print_btn = 0x7f1207cf;

        public static int privacy = 0x7f1207d0;

        public static int profile = 0x7f1207d1;

        public static int profile_account_number_dots = 0x7f1207d2;

        public static int profile_balance = 0x7f1207d3;

        public static int profile_id = 0x7f1207d4;

        public static int profitable_proposition = 0x7f1207d5;

        public static int progress_title = 0x7f1207d6;

        public static int project_id = 0x7f1207d7;

        public static int prolong = 0x7f1207d8;

        public static int prolong_business_account = 0x7f1207d9;

        public static int prolong_plan = 0x7f1207da;

        public static int publish_ad_bottom_sheet_description = 0x7f1207db;

        public static int publish_ad_bottom_sheet_slogan = 0x7f1207dc;

        public static int publish_ad_bottom_sheet_step_1_description = 0x7f1207dd;

        public static int publish_ad_bottom_sheet_step_2_description = 0x7f1207de;

        public static int publish_ad_bottom_sheet_step_3_description = 0x7f1207df;

        public static int publish_ad_bottom_sheet_success_button_text = 0x7f1207e0;

        public static int publish_ad_bottom_sheet_title = 0x7f1207e1;

        public static int publish_ad_without_credit_bottom_sheet_button_text = 0x7f1207e2;

        public static int publish_ad_without_credit_bottom_sheet_description_1 = 0x7f1207e3;

        public static int publish_ad_without_credit_bottom_sheet_description_2 = 0x7f1207e4;

        public static int publish_ad_without_credit_bottom_sheet_title = 0x7f1207e5;

        public static int push_notifications = 0x7f1207ec;

        public static int quickpay = 0x7f1207ed;

        public static int quickpay_title = 0x7f1207ee;

        public static int rate_app = 0x7f1207f1;

        public static int rating = 0x7f1207f2;

        public static int rating_select_small = 0x7f1207f3;

        public static int read_full_review = 0x7f1207f4;

        public static int rear_brakes = 0x7f1207f5;

        public static int rear_suspension_type = 0x7f1207f6;

        public static int receive_pushes = 0x7f1207f7;

        public static int recognize_plate = 0x7f1207f8;

        public static int recognize_vincode = 0x7f1207f9;

        public static int recommended_for_you = 0x7f1207fa;

        public static int records_on_this_car = 0x7f1207fb;

        public static int reenter_password = 0x7f1207fc;

        public static int refill = 0x7f1207fd;

        public static int region = 0x7f1207fe;

        public static int region_label = 0x7f1207ff;

        public static int register = 0x7f120800;

        public static int registration = 0x7f120801;

        public static int registration_country = 0x7f120802;

        public static int registration_unaa = 0x7f120803;

        public static int renew_service_auto = 0x7f120804;

        public static int repeat = 0x7f120805;

        public static int replace = 0x7f120806;

        public static int reply_cannot_be_empty = 0x7f120807;

        public static int reply_comment = 0x7f120808;

        public static int report_example = 0x7f120809;

        public static int report_paid = 0x7f12080a;

        public static int request_from_mashina = 0x7f12080b;

        public static int reset = 0x7f12080c;

        public static int reset_password = 0x7f12080d;

        public static int return_to_main = 0x7f12080e;

        public static int review_deleted = 0x7f12080f;

        public static int review_edit = 0x7f120810;

        public static int review_edit_title = 0x7f120811;

        public static int review_edited = 0x7f120812;

        public static int review_moderating = 0x7f120813;

        public static int review_reject_first = 0x7f120814;

        public static int review_reject_second = 0x7f120815;

        public static int review_reply_sent = 0x7f120816;

        public static int review_reply_title = 0x7f120817;

        public static int review_reply_txt = 0x7f120818;

        public static int review_reply_unable_sent = 0x7f120819;

        public static int review_sent = 0x7f12081a;

        public static int review_txt = 0x7f12081b;

        public static int review_unable_sent = 0x7f12081c;

        public static int safety = 0x7f12081d;

        public static int sale_spare_parts = 0x7f12081e;

        public static int save = 0x7f12081f;

        public static int save_and_enter = 0x7f120820;

        public static int scooters = 0x7f120821;

        public static int search = 0x7f120822;

        public static int search_deleted = 0x7f120823;

        public static int search_hint = 0x7f120824;

        public static int search_report = 0x7f120826;

        public static int search_results = 0x7f120827;

        public static int searches = 0x7f120828;

        public static int security = 0x7f120829;

        public static int see_all_recommended = 0x7f12082a;

        public static int select = 0x7f12082b;

        public static int select_all = 0x7f12082c;

        public static int select_branch = 0x7f12082d;

        public static int select_branch_desc = 0x7f12082e;

        public static int select_branch_placeholder = 0x7f12082f;

        public static int select_branch_title = 0x7f120830;

        public static int select_gearbox = 0x7f120831;

        public static int select_make = 0x7f120832;

        public static int select_modification = 0x7f120833;

        public static int select_option = 0x7f120834;

        public static int select_phone = 0x7f120835;

        public static int select_region_placeholder = 0x7f120836;

        public static int select_serie = 0x7f120837;

        public static int selected = 0x7f120838;

        public static int selected_image = 0x7f120839;

        public static int selfloader = 0x7f12083a;

        public static int selfloaders = 0x7f12083b;

        public static int sell_faster = 0x7f12083c;

        public static int seller_type = 0x7f12083d;

        public static int seller_type_all = 0x7f12083e;

        public static int seller_type_dealer_account = 0x7f12083f;

        public static int seller_type_private = 0x7f120840;

        public static int send = 0x7f120841;

        public static int send_code_after = 0x7f120842;

        public static int send_code_again = 0x7f120843;

        public static int send_mail_with_code = 0x7f120844;

        public static int send_request = 0x7f120845;

        public static int send_sms_with_code = 0x7f120846;

        public static int serie = 0x7f120847;

        public static int service_bought = 0x7f120848;

        public static int service_bought_until = 0x7f120849;

        public static int service_category_id = 0x7f12084a;

        public static int service_cost = 0x7f12084b;

        public static int service_not_available = 0x7f12084c;

        public static int services = 0x7f12084d;

        public static int set_password_for_cabinet = 0x7f12084e;

        public static int settings = 0x7f12084f;

        public static int several_days_ago = 0x7f120850;

        public static int several_makes_models_generations = 0x7f120851;

        public static int share = 0x7f120852;

        public static int share_with = 0x7f120853;

        public static int show_more = 0x7f120854;

        public static int show_original = 0x7f120855;

        public static int show_results = 0x7f120856;

        public static int similar_ads = 0x7f120857;

        public static int similar_ads_from = 0x7f120858;

        public static int similar_moto = 0x7f120859;

        public static int similar_services = 0x7f12085a;

        public static int similar_tyres_for = 0x7f12085b;

        public static int similar_wheels_for_size = 0x7f12085c;

        public static int similar_wheels_for_size_pcd = 0x7f12085d;

        public static int skip = 0x7f12085e;

        public static int slider_months_multiple = 0x7f12085f;

        public static int slider_months_short = 0x7f120860;

        public static int slider_months_single = 0x7f120861;

        public static int snowmobile = 0x7f120862;

        public static int sold_on_elsewhere = 0x7f120863;

        public static int sold_on_mashinakg = 0x7f120864;

        public static int sold_on_withdrawn = 0x7f120865;

        public static int sort = 0x7f120866;

        public static int sort_on = 0x7f120867;

        public static int specialNotes = 0x7f120868;

        public static int special_machinery = 0x7f120869;

        public static int specify = 0x7f12086a;

        public static int specify_car_location = 0x7f12086b;

        public static int specify_region_of_arrival = 0x7f12086c;

        public static int stats = 0x7f120870;

        public static int status_ad_active = 0x7f120871;

        public static int status_ad_blocked = 0x7f120872;

        public static int status_ad_inactive = 0x7f120873;

        public static int status_ad_inreview = 0x7f120874;

        public static int status_ad_refused = 0x7f120875;

        public static int status_ad_unpaid = 0x7f120876;

        public static int steering = 0x7f120878;

        public static int steering_wheel = 0x7f120879;

        public static int steering_wheel_listing = 0x7f12087a;

        public static int steering_wheel_location = 0x7f12087b;

        public static int supply_system = 0x7f12087c;

        public static int suspension_brakes = 0x7f12087d;

        public static int terempay = 0x7f120881;

        public static int terempay_title = 0x7f120882;

        public static int terms_agreement = 0x7f120883;

        public static int test_drive = 0x7f120884;

        public static int thank_you_for_request_moderator_will_check = 0x7f120885;

        public static int thank_you_for_review = 0x7f120886;

        public static int thank_you_for_review_moderator_will_check = 0x7f120887;

        public static int thank_you_for_trust = 0x7f120888;

        public static int thank_you_report_bough_and_my_reports = 0x7f120889;

        public static int thank_you_service_has_been_activated = 0x7f12088a;

        public static int this_car_than_average_price = 0x7f12088b;

        public static int time_created = 0x7f12088c;

        public static int time_created_default = 0x7f12088d;

        public static int tintingWindow = 0x7f12088e;

        public static int tire_height = 0x7f12088f;

        public static int tire_size = 0x7f120890;

        public static int tire_type = 0x7f120891;

        public static int tire_width = 0x7f120892;

        public static int title = 0x7f120893;

        public static int to = 0x7f120894;

        public static int to_add_press_heart_in_ad = 0x7f120895;

        public static int to_add_save_search_in_searchform = 0x7f120896;

        public static int to_order = 0x7f120897;

        public static int to_range = 0x7f120898;

        public static int toolbar_title = 0x7f120899;

        public static int top_speed = 0x7f12089c;

        public static int top_viewed = 0x7f12089d;

        public static int torque = 0x7f12089e;

        public static int tow_truck = 0x7f12089f;

        public static int tow_trucks = 0x7f1208a0;

        public static int town = 0x7f1208a1;

        public static int town_sale = 0x7f1208a2;

        public static int track_front = 0x7f1208a3;

        public static int track_rear = 0x7f1208a4;

        public static int trade_in = 0x7f1208a5;

        public static int trailers = 0x7f1208a6;

        public static int translate = 0x7f1208a7;

        public static int translating = 0x7f1208a8;

        public static int transmission = 0x7f1208a9;

        public static int transmission_box = 0x7f1208aa;

        public static int transmission_first = 0x7f1208ab;

        public static int transmission_second = 0x7f1208ac;

        public static int transmission_third = 0x7f1208ad;

        public static int transmission_type = 0x7f1208ae;

        public static int transport = 0x7f1208af;

        public static int truck_crane = 0x7f1208b0;

        public static int truck_cranes = 0x7f1208b1;

        public static int trucks = 0x7f1208b2;

        public static int trunk_volume_minimum = 0x7f1208b3;

        public static int try_again = 0x7f1208b4;

        public static int turbo_presence = 0x7f1208b5;

        public static int turn_on_autoup = 0x7f1208b6;

        public static int turnon_msg = 0x7f1208b7;

        public static int type_car = 0x7f1208b8;

        public static int type_moto = 0x7f1208b9;

        public static int tyre_size = 0x7f1208ba;

        public static int tyres = 0x7f1208bb;

        public static int umai = 0x7f1208bc;

        public static int umai_title = 0x7f1208bd;

        public static int unable_to_delete_comment = 0x7f1208be;

        public static int unable_to_delete_review = 0x7f1208bf;

        public static int unpaid = 0x7f1208c0;

        public static int upload_image = 0x7f1208c1;

        public static int upped = 0x7f1208c2;

        public static int urgent = 0x7f1208c3;

        public static int urgent_ads = 0x7f1208c4;

        public static int urgent_ads_promo = 0x7f1208c5;

        public static int used_sale = 0x7f1208c6;

        public static int useful = 0x7f1208c7;

        public static int user = 0x7f1208c8;

        public static int video_instruction = 0x7f1208c9;

        public static int vin_desc = 0x7f1208ca;

        public static int vin_inspection_report = 0x7f1208cb;

        public static int vin_sample_example = 0x7f1208cc;

        public static int vin_you_will_find = 0x7f1208cd;

        public static int vincode = 0x7f1208ce;

        public static int vincode_recognizer_failed = 0x7f1208cf;

        public static int volume = 0x7f1208d0;

        public static int volume_unit = 0x7f1208d1;

        public static int volume_weight = 0x7f1208d2;

        public static int waiting_at_branch_description = 0x7f1208d3;

        public static int want_fast_sell_bottom_sheet_primary_button_text = 0x7f1208d4;

        public static int want_fast_sell_bottom_sheet_secondary_button_text = 0x7f1208d5;

        public static int want_fast_sell_bottom_sheet_title = 0x7f1208d6;

        public static int warranty_conditions = 0x7f1208d7;

        public static int watch_report = 0x7f1208d8;

        public static int we_recommend = 0x7f1208d9;

        public static int website = 0x7f1208da;

        public static int welcome = 0x7f1208db;

        public static int welcome_msg_availability = 0x7f1208dc;

        public static int welcome_msg_chat = 0x7f1208dd;

        public static int welcome_msg_desc = 0x7f1208de;

        public static int whatever_any_choice = 0x7f1208df;

        public static int whatever_choice = 0x7f1208e0;

        public static int whatever_choice_f = 0x7f1208e1;

        public static int whatever_choice_m = 0x7f1208e2;

        public static int whatever_choice_o = 0x7f1208e3;

        public static int whatsapp_not_installed = 0x7f1208e4;

        public static int wheel_pcd = 0x7f1208e5;

        public static int wheel_size = 0x7f1208e6;

        public static int wheel_type = 0x7f1208e7;

        public static int wheelbase = 0x7f1208e8;

        public static int wheels = 0x7f1208e9;

        public static int where_vin_code_bottom_sheet_description = 0x7f1208ea;

        public static int where_vin_code_bottom_sheet_success_button_text = 0x7f1208eb;

        public static int where_vin_code_bottom_sheet_title = 0x7f1208ec;

        public static int who_can_comment = 0x7f1208ed;

        public static int why_deactivate_reason = 0x7f1208ee;

        public static int width = 0x7f1208ef;

        public static int workdays_1 = 0x7f1208f0;

        public static int workdays_2 = 0x7f1208f1;

        public static int workdays_3 = 0x7f1208f2;

        public static int workdays_4 = 0x7f1208f3;

        public static int workdays_5 = 0x7f1208f4;

        public static int workdays_6 = 0x7f1208f5;

        public static int workdays_7 = 0x7f1208f6;

        public static int workdays_all = 0x7f1208f7;

        public static int write = 0x7f1208f8;

        public static int write_email = 0x7f1208f9;

        public static int write_please_to_moderator = 0x7f1208fa;

        public static int write_sms = 0x7f1208fb;

        public static int write_to_moderator = 0x7f1208fc;

        public static int write_to_us = 0x7f1208fd;

        public static int write_what_was_wrong_in_ad = 0x7f1208fe;

        public static int write_what_was_wrong_in_user = 0x7f1208ff;

        public static int write_whatsapp = 0x7f120900;

        public static int write_whatsapp_business = 0x7f120901;

        public static int write_your_msg_to_moderator = 0x7f120902;

        public static int write_your_review = 0x7f120903;

        public static int write_your_review_limit = 0x7f120904;

        public static int wrong_code_entered = 0x7f120905;

        public static int year = 0x7f120927;

        public static int year_from_to = 0x7f120928;

        public static int year_new_ads = 0x7f120929;

        public static int year_old_ads = 0x7f12092a;

        public static int year_unit = 0x7f12092b;

        public static int yes = 0x7f12092c;

        public static int you_are_connecting_product_for = 0x7f12092d;

        public static int you_are_paying_for_plate_report = 0x7f12092e;

        public static int you_are_paying_for_report = 0x7f12092f;

        public static int you_are_renewing_offer_service = 0x7f120930;

        public static int you_can = 0x7f120931;

        public static int you_dont_have_reports = 0x7f120932;

        public static int you_exceeded_dealer_limit_ads = 0x7f120933;

        public static int you_exceeded_free_limit_ads = 0x7f120934;

        public static int you_have_no_active_ads = 0x7f120935;

        public static int you_have_no_ads = 0x7f120936;

        public static int your_account_number = 0x7f120937;

        public static int your_ad_has_been_deleted = 0x7f120938;

        public static int your_balance = 0x7f120939;

        public static int your_company_plan_expired = 0x7f12093a;

        public static int your_name = 0x7f12093b;

        public static int your_name_changed = 0x7f12093c;

        public static int your_review = 0x7f12093d;

        public static int your_search_saved = 0x7f12093e;

        public static int youtube_link = 0x7f12093f;

        public static int сhoose_company = 0x7f120940;

        public static int activate_ad = 0x7f120941;

        public static int ad_has_been_deleted = 0x7f120942;

        public static int are_u_sure_want_restore_ad = 0x7f120943;

        public static int buses_trucks_furgons = 0x7f120944;

        public static int currency_on = 0x7f120945;

        public static int deactivate_ad = 0x7f120946;

        public static int error_message = 0x7f120947;

        public static int mileage_unit = 0x7f120948;

        public static int something_wrong_please_check_fields_filled = 0x7f120949;

        public static int step = 0x7f12094a;

        public static int submit = 0x7f12094b;

        public static int tractors = 0x7f12094c;

        private string() {}
    }

    public static final class style {

        public static int ActionBar = 0x7f130000;

        public static int AppBottomSheetDialogTheme = 0x7f13000c;

        public static int AppModalStyle = 0x7f13000d;

        public static int AppSearchView = 0x7f13000e;

        public static int AppTheme = 0x7f13000f;

        public static int AppTheme_AppBarOverlay = 0x7f130010;

        public static int AppTheme_NoActionBar = 0x7f130011;

        public static int AppTheme_PopupOverlay = 0x7f130012;

        public static int CustomAlertDialogStyle = 0x7f13011c;

        public static int CustomDialogTheme = 0x7f13011d;

        public static int CustomProgressDialogTheme = 0x7f13011e;

        public static int CustomRadioButton = 0x7f13011f;

        public static int MyTabLayoutTextAppearance = 0x7f130176;

        public static int TextAppearance_App_TextInputLayout = 0x7f1301d6;

        public static int TextHintLabel = 0x7f130255;

        public static int bottomsheet_searchview = 0x7f13048b;

        public static int coll_toolbar_title = 0x7f13048c;

        public static int disabledStateButton = 0x7f13048d;

        public static int exp_toolbar_title = 0x7f13048e;

        public static int vm_textFilledBox = 0x7f13048f;

        private style() {}
    }

    public static final class xml {

        public static int analytics = 0x7f150000;

        public static int remote_config_defaults = 0x7f150012;

        public static int shortcuts = 0x7f150013;

        private xml() {}
    }
}
