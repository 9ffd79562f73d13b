package com.zenbera.lumacall;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;

        public static int nexus_blue_accent = 2131034830;

        public static int nexus_border = 2131034831;

        public static int nexus_call_end = 2131034832;

        public static int nexus_card_bg = 2131034833;

        public static int nexus_card_surface = 2131034834;

        public static int nexus_cyan = 2131034835;

        public static int nexus_cyan_accent = 2131034836;

        public static int nexus_dark_bg = 2131034837;

        public static int nexus_status_offline = 2131034838;

        public static int nexus_status_online = 2131034839;

        public static int nexus_text_muted = 2131034840;

        public static int nexus_text_primary = 2131034841;

        public static int nexus_text_secondary = 2131034842;

        public static int white = 2131034867;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_login_24 = 2131165306;

        public static int bg_dial_display = 2131165307;

        public static int bg_status_led = 2131165308;

        public static int ic_admin = 2131165322;

        public static int ic_launcher_background = 2131165327;

        public static int ic_launcher_foreground = 2131165328;

        public static int ic_notifications = 2131165336;

        public static int ic_porteria = 2131165337;

        public static int ic_speaker = 2131165339;

        public static int ic_speaker_off = 2131165340;

        public static int img_lumacall = 2131165341;

        public static int lumacall000 = 2131165342;

        private drawable() {}
    }

    public static final class id {
        public static int btnAdmin = 2131230818;

        public static int btnExit = 2131230819;

        public static int btnPorteria = 2131230820;

        public static int btnSendSms = 2131230821;

        public static int btnSpeaker = 2131230822;

        public static int btnVerify = 2131230823;

        public static int cardHeader = 2131230828;

        public static int cardProvisioning = 2131230829;

        public static int etBuscarPredio = 2131230906;

        public static int etPhone = 2131230907;

        public static int fabCall = 2131230911;

        public static int fabDelete = 2131230912;

        public static int fabHistory = 2131230913;

        public static int gridDialpad = 2131230936;

        public static int imgLogo = 2131230952;

        public static int layoutCallActions = 2131230965;

        public static int layoutPrivacyNotice = 2131230966;

        public static int layoutQuickAccess = 2131230967;

        public static int layoutStatus = 2131230968;

        public static int layoutSupport = 2131230969;

        public static int listViewContactos = 2131230977;

        public static int mainProvisioningLayout = 2131230980;

        public static int progressBar = 2131231093;

        public static int tilPhone = 2131231198;

        public static int tvAppName = 2131231215;

        public static int tvDisplayExtension = 2131231216;

        public static int tvEstadoSip = 2131231217;

        public static int tvExtensionAsignada = 2131231218;

        public static int tvNombreConjunto = 2131231219;

        public static int tvStepDescription = 2131231220;

        public static int tvStepTitle = 2131231221;

        public static int tvSubtitle = 2131231222;

        public static int tvSupportMsg = 2131231223;

        public static int viewStatusLed = 2131231230;

        private id() {}
    }

    public static final class layout {
        public static int activity_llamadas = 2131427356;

        public static int activity_main = 2131427357;

        public static int dialog_directorio = 2131427374;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        public static int contrase_a = 2131689512;

        public static int extensi_n = 2131689516;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Lumacall = 2131755097;

        public static int Theme_Lumacall = 2131755560;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
