package com.example.apihealthapp;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int acento_dorado = 0x7f05001b;
        public static int acento_turquesa = 0x7f05001c;
        public static int acento_verde = 0x7f05001d;
        public static int admin_bg = 0x7f05001e;
        public static int admin_danger = 0x7f05001f;
        public static int admin_text = 0x7f050020;
        public static int aire_verde = 0x7f050021;
        public static int api_accent_color = 0x7f050024;
        public static int black = 0x7f050029;
        public static int blanco_marfil = 0x7f05002a;
        public static int borde_suave = 0x7f05002b;
        public static int chart_air = 0x7f05003a;
        public static int chart_poli = 0x7f05003b;
        public static int chat_maia_bg = 0x7f05003c;
        public static int chat_user_bg = 0x7f05003d;
        public static int cian_tailwind = 0x7f05003e;
        public static int clima_dia = 0x7f05003f;
        public static int clima_noche = 0x7f050040;
        public static int colmena_border_fluor = 0x7f050041;
        public static int colmena_border_normal = 0x7f050042;
        public static int colorAccent = 0x7f050043;
        public static int fondo_principal = 0x7f050070;
        public static int fondo_secundario = 0x7f050071;
        public static int footer_bg_color = 0x7f050072;
        public static int gris_carbon = 0x7f050075;
        public static int gris_perla = 0x7f050076;
        public static int hum_alta = 0x7f050079;
        public static int hum_baja = 0x7f05007a;
        public static int ic_launcher_background = 0x7f05007b;
        public static int miel_dorado = 0x7f0502d3;
        public static int miel_oscura = 0x7f0502d4;
        public static int nav_color_activo = 0x7f05030c;
        public static int nav_color_inactivo = 0x7f05030d;
        public static int nav_inactive_color = 0x7f05030e;
        public static int nav_ripple_color = 0x7f05030f;
        public static int negro_grafito = 0x7f050310;
        public static int presion_miel = 0x7f050313;
        public static int purple_200 = 0x7f05031c;
        public static int purple_500 = 0x7f05031d;
        public static int purple_700 = 0x7f05031e;
        public static int selector_borde_colmena = 0x7f050325;
        public static int selector_nav_items = 0x7f050326;
        public static int selector_neon_border = 0x7f050327;
        public static int superficie_elevada = 0x7f050328;
        public static int teal_200 = 0x7f05032f;
        public static int teal_700 = 0x7f050330;
        public static int temp_calor = 0x7f050331;
        public static int temp_frio = 0x7f050332;
        public static int texto_claro = 0x7f050333;
        public static int texto_secundario_oscuro = 0x7f050334;
        public static int ui_accent = 0x7f050337;
        public static int ui_background = 0x7f050338;
        public static int ui_border = 0x7f050339;
        public static int ui_button_bg = 0x7f05033a;
        public static int ui_button_text = 0x7f05033b;
        public static int ui_card_bg = 0x7f05033c;
        public static int ui_icon_tint = 0x7f05033d;
        public static int ui_text_primary = 0x7f05033e;
        public static int ui_text_secondary = 0x7f05033f;
        public static int white = 0x7f050340;
    }

    public static final class drawable {
        private drawable() {}
        public static int avatar = 0x7f070078;
        public static int bg_bubble_maia = 0x7f07007b;
        public static int bg_bubble_user = 0x7f07007c;
        public static int bg_card_forum = 0x7f07007d;
        public static int bg_pill_accent = 0x7f07007e;
        public static int bg_rounded_white_transparent = 0x7f07007f;
        public static int forum_24dp_e3e3e3_fill0_wght400_grad0_opsz24 = 0x7f07008d;
        public static int ic_apihealth_report = 0x7f07008e;
        public static int ic_launcher_background = 0x7f070099;
        public static int ic_launcher_foreground = 0x7f07009a;
        public static int ic_nav_admin = 0x7f0700a2;
        public static int ic_nav_edu = 0x7f0700a3;
        public static int ic_nav_forum = 0x7f0700a4;
        public static int ic_nav_home = 0x7f0700a5;
        public static int ic_nav_live = 0x7f0700a6;
        public static int ic_nav_maia = 0x7f0700a7;
        public static int ic_nav_profile = 0x7f0700a8;
        public static int ic_nav_subscriptions = 0x7f0700a9;
        public static int icon_bee_dark = 0x7f0700ab;
        public static int icon_bee_light = 0x7f0700ac;
        public static int icono_conectar = 0x7f0700ad;
        public static int iconopdf = 0x7f0700ae;
        public static int logo_apihealth = 0x7f0700b0;
        public static int logo_apihealthblack = 0x7f0700b1;
        public static int logo_text_dark = 0x7f0700b2;
        public static int logo_text_white = 0x7f0700b3;
        public static int outline_auto_awesome_motion_24 = 0x7f0700fc;
        public static int placeholder_image = 0x7f0700fd;
        public static int selector_category = 0x7f0700fe;
        public static int selector_nav_items = 0x7f0700ff;
        public static int smart_toy_24dp_e3e3e3_fill0_wght400_grad0_opsz24 = 0x7f070100;
        public static int titulo = 0x7f070102;
        public static int titulo_black = 0x7f070103;
    }

    public static final class id {
        private id() {}
        public static int bottomPaginationBar = 0x7f08005e;
        public static int bottom_navigation = 0x7f08005f;
        public static int btnAdminMode = 0x7f080064;
        public static int btnBack = 0x7f080065;
        public static int btnCatAdmin = 0x7f080066;
        public static int btnCatDudas = 0x7f080067;
        public static int btnCatEnfermedades = 0x7f080068;
        public static int btnCatGeneral = 0x7f080069;
        public static int btnCatNuevas = 0x7f08006a;
        public static int btnCatNuevosUser = 0x7f08006b;
        public static int btnClearChat = 0x7f08006c;
        public static int btnClose = 0x7f08006d;
        public static int btnCloseDialog = 0x7f08006e;
        public static int btnCommentLayout = 0x7f08006f;
        public static int btnDeletePost = 0x7f080070;
        public static int btnDeleteUser = 0x7f080071;
        public static int btnDislikeLayout = 0x7f080072;
        public static int btnEditRole = 0x7f080073;
        public static int btnLikeLayout = 0x7f080074;
        public static int btnLogin = 0x7f080075;
        public static int btnLogout = 0x7f080076;
        public static int btnMaiaCenter = 0x7f080077;
        public static int btnNavMarket = 0x7f080078;
        public static int btnNavProfile = 0x7f080079;
        public static int btnNextPage = 0x7f08007a;
        public static int btnOpenPdf = 0x7f08007b;
        public static int btnPostComment = 0x7f08007c;
        public static int btnPrevPage = 0x7f08007d;
        public static int btnProfileSync = 0x7f08007e;
        public static int btnReadMore = 0x7f08007f;
        public static int btnSaveProfile = 0x7f080080;
        public static int btnScan = 0x7f080081;
        public static int btnSend = 0x7f080082;
        public static int btnSendLive = 0x7f080083;
        public static int btnSubscribe = 0x7f080084;
        public static int btnViewAllGallery = 0x7f080085;
        public static int btnViewAllReports = 0x7f080086;
        public static int cardCenterContainer = 0x7f08008b;
        public static int cardHeader = 0x7f08008c;
        public static int cvStatusFooter = 0x7f0800b0;
        public static int etAddress = 0x7f0800dc;
        public static int etCountry = 0x7f0800dd;
        public static int etFullName = 0x7f0800de;
        public static int etLiveMessage = 0x7f0800df;
        public static int etMessage = 0x7f0800e0;
        public static int etNewComment = 0x7f0800e1;
        public static int etPass = 0x7f0800e2;
        public static int etPhone = 0x7f0800e3;
        public static int etRut = 0x7f0800e4;
        public static int etUser = 0x7f0800e5;
        public static int fabCloseDetail = 0x7f0800e9;
        public static int fabCreateEdu = 0x7f0800ea;
        public static int fabCreatePost = 0x7f0800eb;
        public static int fabEditAvatar = 0x7f0800ec;
        public static int filterBar = 0x7f0800f2;
        public static int fragment_container = 0x7f0800fc;
        public static int headerContainer = 0x7f080109;
        public static int headerReports = 0x7f08010a;
        public static int iconAir = 0x7f080113;
        public static int imgArticle = 0x7f080119;
        public static int imgAvatar = 0x7f08011a;
        public static int imgLogo = 0x7f08011b;
        public static int imgLogoNavbar = 0x7f08011c;
        public static int imgPost = 0x7f08011d;
        public static int imgProfileAvatar = 0x7f08011e;
        public static int imgTitle = 0x7f08011f;
        public static int imgTitleNavbar = 0x7f080120;
        public static int ivDetailImage = 0x7f080129;
        public static int ivFullScreen = 0x7f08012a;
        public static int ivGalleryImage = 0x7f08012b;
        public static int layoutTransfer = 0x7f080130;
        public static int layout_receive = 0x7f080131;
        public static int layout_sent = 0x7f080132;
        public static int lineChartRealTime = 0x7f080138;
        public static int miniSparklineChart = 0x7f080159;
        public static int nav_dashboard = 0x7f080179;
        public static int nav_edu = 0x7f08017a;
        public static int nav_forum = 0x7f08017b;
        public static int nav_live_chat = 0x7f08017c;
        public static int nav_placeholder = 0x7f08017d;
        public static int progressTransfer = 0x7f0801b3;
        public static int recyclerChat = 0x7f0801b9;
        public static int recyclerComments = 0x7f0801ba;
        public static int recyclerDevices = 0x7f0801bb;
        public static int recyclerEdu = 0x7f0801bc;
        public static int recyclerForum = 0x7f0801bd;
        public static int recyclerFullGallery = 0x7f0801be;
        public static int recyclerFullReports = 0x7f0801bf;
        public static int recyclerLiveChat = 0x7f0801c0;
        public static int recyclerMiniGallery = 0x7f0801c1;
        public static int recyclerPlans = 0x7f0801c2;
        public static int recyclerReports = 0x7f0801c3;
        public static int recyclerUsers = 0x7f0801c4;
        public static int reportIcon = 0x7f0801c5;
        public static int scrollCategories = 0x7f0801d4;
        public static int text_receive = 0x7f080224;
        public static int text_sent = 0x7f080225;
        public static int toolbarDetail = 0x7f080231;
        public static int topNavbar = 0x7f080233;
        public static int tvAir = 0x7f080241;
        public static int tvAuthor = 0x7f080242;
        public static int tvCommentBody = 0x7f080243;
        public static int tvCommentCount = 0x7f080244;
        public static int tvCommentUser = 0x7f080245;
        public static int tvCycleName = 0x7f080246;
        public static int tvDate = 0x7f080247;
        public static int tvDetailAuthor = 0x7f080248;
        public static int tvDetailContent = 0x7f080249;
        public static int tvDetailTitle = 0x7f08024a;
        public static int tvDiagnosisBody = 0x7f08024b;
        public static int tvDislikeCount = 0x7f08024c;
        public static int tvFullTitle = 0x7f08024d;
        public static int tvHiveLimit = 0x7f08024e;
        public static int tvHum = 0x7f08024f;
        public static int tvIntro = 0x7f080250;
        public static int tvLat = 0x7f080251;
        public static int tvLikeCount = 0x7f080252;
        public static int tvLog = 0x7f080253;
        public static int tvLogAir = 0x7f080254;
        public static int tvLogHum = 0x7f080255;
        public static int tvLogTemp = 0x7f080256;
        public static int tvLon = 0x7f080257;
        public static int tvPageIndicator = 0x7f080258;
        public static int tvPlanName = 0x7f080259;
        public static int tvPlanPrice = 0x7f08025a;
        public static int tvPolinization = 0x7f08025b;
        public static int tvPolinizationStatus = 0x7f08025c;
        public static int tvPostContent = 0x7f08025d;
        public static int tvPostTitle = 0x7f08025e;
        public static int tvPressure = 0x7f08025f;
        public static int tvReportDate = 0x7f080260;
        public static int tvReportTitle = 0x7f080261;
        public static int tvRiskBadge = 0x7f080262;
        public static int tvRole = 0x7f080263;
        public static int tvSenderName = 0x7f080264;
        public static int tvStatus = 0x7f080265;
        public static int tvTemp = 0x7f080266;
        public static int tvTimeOfDay = 0x7f080267;
        public static int tvTitle = 0x7f080268;
        public static int tvTotalCount = 0x7f080269;
        public static int tvTransferStatus = 0x7f08026a;
        public static int tvUsername = 0x7f08026b;
        public static int tvUsernameProfile = 0x7f08026c;
        public static int tvVarroaCount = 0x7f08026d;
        public static int tvWeatherState = 0x7f08026e;
    }

    public static final class layout {
        private layout() {}
        public static int activity_dashboard_container = 0x7f0b001c;
        public static int activity_full_gallery = 0x7f0b001d;
        public static int activity_full_reports = 0x7f0b001e;
        public static int activity_maia_chat = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int dialog_bee_result = 0x7f0b0031;
        public static int dialog_edu_detail = 0x7f0b0032;
        public static int dialog_fullscreen_image = 0x7f0b0033;
        public static int fragment_admin = 0x7f0b0034;
        public static int fragment_chat_live = 0x7f0b0035;
        public static int fragment_dashboard = 0x7f0b0036;
        public static int fragment_edu = 0x7f0b0037;
        public static int fragment_forum = 0x7f0b0038;
        public static int fragment_maia = 0x7f0b0039;
        public static int fragment_market = 0x7f0b003a;
        public static int fragment_planes = 0x7f0b003b;
        public static int fragment_profile = 0x7f0b003c;
        public static int fragment_sync = 0x7f0b003d;
        public static int item_comment = 0x7f0b0040;
        public static int item_edu = 0x7f0b0041;
        public static int item_forum_post = 0x7f0b0042;
        public static int item_gallery_image = 0x7f0b0043;
        public static int item_log_data = 0x7f0b0044;
        public static int item_message = 0x7f0b0045;
        public static int item_mini_image = 0x7f0b0046;
        public static int item_plan = 0x7f0b0047;
        public static int item_report = 0x7f0b0048;
        public static int item_report_card = 0x7f0b0049;
        public static int item_user_admin = 0x7f0b004a;
        public static int layout_comments_sheet = 0x7f0b004b;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_ApiHealthApp = 0x7f11004b;
        public static int Theme_ApiHealthApp = 0x7f11020c;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int provider_paths = 0x7f130002;
    }
}
