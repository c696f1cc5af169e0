package com.mivivik.system.phoneinfo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f05023b;
        public static final int purple_500 = 0x7f05023c;
        public static final int purple_700 = 0x7f05023d;
        public static final int teal_200 = 0x7f05024b;
        public static final int teal_700 = 0x7f05024c;
        public static final int white = 0x7f050252;
    }

    public static final class drawable {
        private drawable() {}

        public static final int app = 0x7f070056;
        public static final int device = 0x7f070066;
        public static final int export = 0x7f070067;
        public static final int ic_launcher_background = 0x7f07006a;
        public static final int ic_launcher_foreground = 0x7f07006b;
        public static final int icon_info = 0x7f070073;
        public static final int info_ic_launcher_background = 0x7f070074;
        public static final int info_ic_launcher_foreground = 0x7f070075;
        public static final int network = 0x7f070093;
        public static final int property = 0x7f0700a0;
        public static final int rfid = 0x7f0700a1;
    }

    public static final class id {
        private id() {}

        public static final int btnAppInfo = 0x7f080063;
        public static final int btnConnect = 0x7f080064;
        public static final int btnDisconnect = 0x7f080065;
        public static final int btnExport = 0x7f080066;
        public static final int btnProperty = 0x7f080067;
        public static final int btnSearch = 0x7f080068;
        public static final int checkbox = 0x7f080074;
        public static final int deviceInfoList = 0x7f08009e;
        public static final int etKeyword = 0x7f0800ba;
        public static final int exportItemList = 0x7f0800be;
        public static final int networkInfoList = 0x7f08013a;
        public static final int pager = 0x7f08014d;
        public static final int rfidInfoList = 0x7f080161;
        public static final int scrollView = 0x7f080171;
        public static final int tab_layout = 0x7f0801a9;
        public static final int textView = 0x7f0801c2;
        public static final int tvCheck = 0x7f0801dc;
        public static final int tvList = 0x7f0801dd;
        public static final int tvText = 0x7f0801de;
        public static final int tvTitle = 0x7f0801df;
        public static final int wrapSearch = 0x7f0801f1;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;
        public static final int fragment_device_info = 0x7f0b002d;
        public static final int fragment_etc = 0x7f0b002e;
        public static final int fragment_export = 0x7f0b002f;
        public static final int fragment_list = 0x7f0b0030;
        public static final int fragment_network_info = 0x7f0b0031;
        public static final int fragment_non = 0x7f0b0032;
        public static final int fragment_rfid_info = 0x7f0b0033;
        public static final int layout_check = 0x7f0b0034;
        public static final int layout_list = 0x7f0b0035;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;
        public static final int info_ic_launcher = 0x7f0d0002;
        public static final int info_ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static final int AndroidVersion = 0x7f0f0000;
        public static final int AppVersionInfo = 0x7f0f0001;
        public static final int Australia = 0x7f0f0002;
        public static final int Bangladesh = 0x7f0f0003;
        public static final int BarcodeModule = 0x7f0f0004;
        public static final int BluetoothMacAddress = 0x7f0f0005;
        public static final int Board = 0x7f0f0006;
        public static final int Brazil = 0x7f0f0007;
        public static final int Brunei = 0x7f0f0008;
        public static final int BuildNumber = 0x7f0f0009;
        public static final int China = 0x7f0f000a;
        public static final int DSB_ASK = 0x7f0f000b;
        public static final int DeviceInfo = 0x7f0f000c;
        public static final int DeviceName = 0x7f0f000d;
        public static final int Error = 0x7f0f000e;
        public static final int ErrorRFIDConnect = 0x7f0f000f;
        public static final int ErrorRFIDDisconnect = 0x7f0f0010;
        public static final int Etsi = 0x7f0f0011;
        public static final int Export = 0x7f0f0012;
        public static final int ExportFailed = 0x7f0f0013;
        public static final int ExportInfo = 0x7f0f0014;
        public static final int ExportSuccess = 0x7f0f0015;
        public static final int Fcc = 0x7f0f0016;
        public static final int GetPropInfo = 0x7f0f0017;
        public static final int Hongkong = 0x7f0f0018;
        public static final int IMEI = 0x7f0f0019;
        public static final int India = 0x7f0f001a;
        public static final int Indonessia = 0x7f0f001b;
        public static final int Iran = 0x7f0f001c;
        public static final int IsConnected = 0x7f0f001d;
        public static final int Israel = 0x7f0f001e;
        public static final int ItemError = 0x7f0f001f;
        public static final int Japan = 0x7f0f0020;
        public static final int Japan_2 = 0x7f0f0021;
        public static final int Jordan = 0x7f0f0022;
        public static final int Korea = 0x7f0f0023;
        public static final int Log = 0x7f0f0024;
        public static final int Malaysia = 0x7f0f0025;
        public static final int Model = 0x7f0f0026;
        public static final int Morocco = 0x7f0f0027;
        public static final int NetworkInfo = 0x7f0f0028;
        public static final int Newzealand = 0x7f0f0029;
        public static final int NoExport = 0x7f0f002a;
        public static final int NotSupport = 0x7f0f002b;
        public static final int PR_ASK = 0x7f0f002c;
        public static final int Pakistan = 0x7f0f002d;
        public static final int Peru = 0x7f0f002e;
        public static final int RFIDConnect = 0x7f0f002f;
        public static final int RFIDDisconnect = 0x7f0f0030;
        public static final int RFIDLibraryVersion = 0x7f0f0031;
        public static final int RFIDModuleVersion = 0x7f0f0032;
        public static final int RFIDNotConnected = 0x7f0f0033;
        public static final int RFIDPowerState = 0x7f0f0034;
        public static final int RFIDRFMode = 0x7f0f0035;
        public static final int RFIDRegionValue = 0x7f0f0036;
        public static final int RFIDSession = 0x7f0f0037;
        public static final int RFRFirmwareVersion = 0x7f0f0038;
        public static final int RFRSerialNumber = 0x7f0f0039;
        public static final int RSSITrackingState = 0x7f0f003a;
        public static final int RfidInfo = 0x7f0f003b;
        public static final int SecurityPatch = 0x7f0f003c;
        public static final int SerialNumber = 0x7f0f003d;
        public static final int SupportBluetooth = 0x7f0f003e;
        public static final int SupportWifi = 0x7f0f003f;
        public static final int Type = 0x7f0f0040;
        public static final int Unknown = 0x7f0f0041;
        public static final int WifiMacAddress = 0x7f0f0042;
        public static final int WindowResolution = 0x7f0f0043;
        public static final int app_name = 0x7f0f0060;
        public static final int search = 0x7f0f00c8;
    }

    public static final class style {
        private style() {}

        public static final int Theme_BluebirdDeviceInfo = 0x7f1001ee;
        public static final int textStyle = 0x7f1003fb;
    }
}
