package com.dorvono.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int pulse_animation = 2130772010;

        public static int rotate_animation = 2130772011;

        public static int scan_animation = 2130772012;

        private anim() {}
    }

    public static final class drawable {
        public static int alert_icon_bg = 2131165303;

        public static int badge_bg = 2131165306;

        public static int badge_bg_dark = 2131165307;

        public static int badge_bg_light_brand = 2131165308;

        public static int badge_chip_brand = 2131165309;

        public static int badge_chip_neutral = 2131165310;

        public static int bg_button_green = 2131165311;

        public static int bg_card_rounded = 2131165312;

        public static int bg_card_rounded_nopad = 2131165313;

        public static int bg_invalid_header = 2131165314;

        public static int bg_product_card = 2131165315;

        public static int bg_warning_pill = 2131165316;

        public static int btn_primary_green = 2131165321;

        public static int budana = 2131165326;

        public static int budanal = 2131165327;

        public static int button_green = 2131165328;

        public static int button_outline = 2131165329;

        public static int card_background = 2131165330;

        public static int card_image_rounded = 2131165331;

        public static int chip_selected = 2131165332;

        public static int chip_unselected = 2131165333;

        public static int circle_button_background = 2131165334;

        public static int diary = 2131165340;

        public static int emergency = 2131165341;

        public static int fullanalis = 2131165342;

        public static int health_progress = 2131165343;

        public static int ic_analyze = 2131165344;

        public static int ic_applepay = 2131165345;

        public static int ic_back = 2131165347;

        public static int ic_camera = 2131165348;

        public static int ic_diary = 2131165351;

        public static int ic_home = 2131165352;

        public static int ic_mastercard = 2131165357;

        public static int ic_menu = 2131165358;

        public static int ic_paypal = 2131165363;

        public static int ic_plant_scan = 2131165364;

        public static int ic_profile = 2131165365;

        public static int ic_scan = 2131165366;

        public static int ic_star_filled = 2131165368;

        public static int ic_star_outline = 2131165369;

        public static int ic_upload = 2131165370;

        public static int ic_visa = 2131165371;

        public static int ic_warning = 2131165372;

        public static int loading_arc_1 = 2131165373;

        public static int loading_arc_2 = 2131165374;

        public static int loading_circle_gradient = 2131165375;

        public static int loading_circle_inner = 2131165376;

        public static int loading_circle_inner_gradient = 2131165377;

        public static int loading_circle_inner_normal = 2131165378;

        public static int loading_circle_normal = 2131165379;

        public static int loading_circle_outer = 2131165380;

        public static int logo = 2131165381;

        public static int photo_placeholder_bg = 2131165453;

        public static int rectangular_card_background = 2131165454;

        public static int rounded_card_background = 2131165455;

        public static int rounded_image_shape = 2131165456;

        public static int scan_line = 2131165457;

        public static int upload_tile_bg = 2131165461;

        private drawable() {}
    }

    public static final class id {
        public static int aboutBlock = 2131230734;

        public static int aboutCost = 2131230735;

        public static int aboutPrivacy = 2131230736;

        public static int aboutSummary = 2131230737;

        public static int aboutTitle = 2131230738;

        public static int analysisTitle = 2131230801;

        public static int analyzeButton = 2131230802;

        public static int backButton = 2131230814;

        public static int btnCancel = 2131230826;

        public static int btnContinue = 2131230827;

        public static int btnSeeSample = 2131230828;

        public static int budAnalysis = 2131230829;

        public static int budAnalysisCard = 2131230830;

        public static int budBadge = 2131230831;

        public static int budPriceBadge = 2131230832;

        public static int budStar1 = 2131230833;

        public static int budStar2 = 2131230834;

        public static int budStar3 = 2131230835;

        public static int camera1 = 2131230839;

        public static int camera2 = 2131230840;

        public static int camera3 = 2131230841;

        public static int camera4 = 2131230842;

        public static int cancelLink = 2131230843;

        public static int centerIcon = 2131230848;

        public static int chipApplePay = 2131230857;

        public static int chipGooglePay = 2131230858;

        public static int chipMastercard = 2131230859;

        public static int chipPaypal = 2131230860;

        public static int chipVisa = 2131230861;

        public static int confirmProceed = 2131230871;

        public static int dialogMessage = 2131230899;

        public static int dialogProgressBar = 2131230900;

        public static int diaryCard = 2131230902;

        public static int diaryPriceBadge = 2131230903;

        public static int emergencyAnalysisCard = 2131230927;

        public static int emergencyPriceBadge = 2131230928;

        public static int envBadge = 2131230933;

        public static int envStar1 = 2131230934;

        public static int envStar2 = 2131230935;

        public static int envStar3 = 2131230936;

        public static int environmentAnalysis = 2131230937;

        public static int fullAnalysisCard = 2131230957;

        public static int fullPriceBadge = 2131230958;

        public static int growthStage = 2131230969;

        public static int harvestAnalysis = 2131230970;

        public static int harvestBadge = 2131230971;

        public static int harvestWeeks = 2131230972;

        public static int headerCenter = 2131230973;

        public static int healthCard = 2131230975;

        public static int healthProgress = 2131230976;

        public static int healthScore = 2131230977;

        public static int healthStatus = 2131230978;

        public static int healthTitle = 2131230979;

        public static int humidityTick = 2131230985;

        public static int humidityValue = 2131230986;

        public static int innerCircle = 2131230997;

        public static int invalidCard = 2131230998;

        public static int invalidMessage = 2131230999;

        public static int invalidTryAgain = 2131231000;

        public static int leafAnalysis = 2131231009;

        public static int leafBadge = 2131231010;

        public static int leafStar1 = 2131231011;

        public static int leafStar2 = 2131231012;

        public static int leafStar3 = 2131231013;

        public static int methodApplePay = 2131231049;

        public static int methodChips = 2131231050;

        public static int methodGooglePay = 2131231051;

        public static int methodGroup = 2131231052;

        public static int methodMastercard = 2131231053;

        public static int methodPaypal = 2131231054;

        public static int methodVisa = 2131231055;

        public static int module1 = 2131231058;

        public static int module1Description = 2131231059;

        public static int module1Progress = 2131231060;

        public static int module1Title = 2131231061;

        public static int module2 = 2131231062;

        public static int module2Description = 2131231063;

        public static int module2Progress = 2131231064;

        public static int module2Title = 2131231065;

        public static int module3 = 2131231066;

        public static int module3Description = 2131231067;

        public static int module3Progress = 2131231068;

        public static int module3Title = 2131231069;

        public static int module4 = 2131231070;

        public static int module4Description = 2131231071;

        public static int module4Progress = 2131231072;

        public static int module4Title = 2131231073;

        public static int module5 = 2131231074;

        public static int module5Description = 2131231075;

        public static int module5Progress = 2131231076;

        public static int module5Title = 2131231077;

        public static int navAnalyze = 2131231109;

        public static int navDiary = 2131231110;

        public static int navHome = 2131231111;

        public static int navProfile = 2131231112;

        public static int outerCircle = 2131231134;

        public static int overallAnalysis = 2131231137;

        public static int overallBadge = 2131231138;

        public static int overallStar1 = 2131231139;

        public static int overallStar2 = 2131231140;

        public static int overallStar3 = 2131231141;

        public static int payAmount = 2131231152;

        public static int payPrimary = 2131231153;

        public static int payWarning = 2131231154;

        public static int photo1 = 2131231157;

        public static int photo2 = 2131231158;

        public static int photo3 = 2131231159;

        public static int photo4 = 2131231160;

        public static int photoCounter = 2131231161;

        public static int productCta = 2131231166;

        public static int productImage = 2131231167;

        public static int productPrice = 2131231168;

        public static int productSubtitle = 2131231169;

        public static int productTitle = 2131231170;

        public static int rawAiData = 2131231175;

        public static int recommendationsBadge = 2131231176;

        public static int recommendationsText = 2131231177;

        public static int recommendedProducts = 2131231178;

        public static int recommendedProductsSection = 2131231179;

        public static int reportContainer = 2131231181;

        public static int slot1Container = 2131231236;

        public static int slot1Row = 2131231237;

        public static int slot2Container = 2131231238;

        public static int slot3Container = 2131231239;

        public static int slot4Container = 2131231240;

        public static int slotRow2 = 2131231241;

        public static int temperatureTick = 2131231284;

        public static int temperatureValue = 2131231285;

        public static int thumb1 = 2131231302;

        public static int thumb2 = 2131231303;

        public static int thumb3 = 2131231304;

        public static int thumb4 = 2131231305;

        public static int thumbnailRow = 2131231306;

        public static int upload1 = 2131231327;

        public static int upload2 = 2131231328;

        public static int upload3 = 2131231329;

        public static int upload4 = 2131231330;

        private id() {}
    }

    public static final class layout {
        public static int activity_home = 2131427356;

        public static int activity_loading = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_report = 2131427359;

        public static int dialog_incomplete_photos = 2131427376;

        public static int dialog_payment = 2131427377;

        public static int dialog_sample_report = 2131427378;

        public static int item_product_card = 2131427379;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        public static int network_security_config = 2131886081;

        private xml() {}
    }
}
