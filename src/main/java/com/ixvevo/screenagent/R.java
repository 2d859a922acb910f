package com.ixvevo.screenagent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int eis_navy = 0x7f05005e;
        public static int eis_navy_dark = 0x7f05005f;
        public static int eis_sky = 0x7f050060;
        public static int eis_yellow = 0x7f050066;
        public static int eis_white = 0x7f050065;
        public static int eis_black = 0x7f050059;
        public static int eis_card_bg = 0x7f05005b;
        public static int eis_border = 0x7f05005a;
        public static int eis_gray_bg = 0x7f05005d;
        public static int eis_text_primary = 0x7f050062;
        public static int eis_text_secondary = 0x7f050063;
        public static int eis_success = 0x7f050061;
        public static int eis_warning = 0x7f050064;
        public static int eis_danger = 0x7f05005c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
        public static int channel_name = 0x7f0e002e;
        public static int channel_description = 0x7f0e002d;
        public static int notification_title = 0x7f0e00a0;
        public static int notification_text = 0x7f0e009f;
        public static int admin_label = 0x7f0e001c;
        public static int admin_description = 0x7f0e001b;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_status_bg = 0x7f070079;
        public static int log_console_bg = 0x7f07009a;
    }

    public static final class id {
        private id() {}
        public static int tvAgentStatus = 0x7f0801ba;
        public static int tvDeviceUuid = 0x7f0801bd;
        public static int tvAuthToken = 0x7f0801bb;
        public static int tvDeviceOwnerStatus = 0x7f0801bc;
        public static int tvScheduleOn = 0x7f0801c0;
        public static int tvScheduleOff = 0x7f0801bf;
        public static int etServerUrl = 0x7f0800a2;
        public static int btnSaveServer = 0x7f080059;
        public static int btnOffboard = 0x7f080058;
        public static int btnTestWake = 0x7f08005c;
        public static int btnTestSleep = 0x7f08005b;
        public static int tvLogs = 0x7f0801be;
        public static int btnSendHeartbeat = 0x7f08005a;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_ScreenAgent = 0x7f0f0274;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin_policies = 0x7f110000;
    }
}
