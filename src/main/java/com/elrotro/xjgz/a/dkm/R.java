package com.elrotro.xjgz.a.dkm;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int dialog_corner_bg = 2130837504;
        public static final int dkm_wifi = 2130837505;
        public static final int sylerel_pay_icon_close = 2130837506;
        public static final int dkmpsdk_icon = 2130837507;
        public static final int icon = 2130837508;
    }

    public static final class id {
        public static final int CloseFloat = 2131099662;
        public static final int ShowFloat = 2131099661;
        public static final int ShowLogo = 2131099660;
        public static final int createRole = 2131099657;
        public static final int dkm_online_error_retry = 2131099650;
        public static final int sylerel_pay_iv_question = 2131099670;
        public static final int sylerel_pay_webview = 2131099671;
        public static final int sylerel_simple_password = 2131099664;
        public static final int sylerel_simple_user = 2131099663;
        public static final int dkmpsdk_notificationImage = 2131099665;
        public static final int dkmpsdk_notificationPercent = 2131099667;
        public static final int dkmpsdk_notificationProgress = 2131099668;
        public static final int dkmpsdk_notificationTitle = 2131099666;
        public static final int dkmweb_act = 2131099648;
        public static final int enterGame = 2131099658;
        public static final int full_web_webview = 2131099649;
        public static final int getPkg = 2131099656;
        public static final int imageView2 = 2131099651;
        public static final int intiBtn = 2131099652;
        public static final int iv_logo = 2131099669;
        public static final int levelUpdate = 2131099659;
        public static final int login = 2131099653;
        public static final int logout = 2131099654;
        public static final int pay = 2131099655;
    }

    public static final class layout {
        public static final int akweb_fullscreen = 2130903040;
        public static final int akweb_neterror = 2130903041;
        public static final int sylerel_demo_main = 2130903042;
        public static final int sylerel_login_dialog = 2130903043;
        public static final int sylerel_notification_item = 2130903044;
        public static final int sylerel_pay_website = 2130903045;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppBaseTheme = 2130968576;
        public static final int AppTheme = 2130968577;
        public static final int myCorDialog = 2130968578;
        public static final int webAlertDialogCustom = 2130968579;
        public static final int webdialog = 2130968580;
    }
}
