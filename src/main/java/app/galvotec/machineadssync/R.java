package app.galvotec.machineadssync;

public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() { }
        public static int bootEnabledCheckbox = 0x7f080056;
        public static int intervalMinutesInput = 0x7f0800c6;
        public static int logText = 0x7f0800d7;
        public static int mainAppPackageInput = 0x7f0800d9;
        public static int manifestUrlInput = 0x7f0800da;
        public static int openMainAppButton = 0x7f080125;
        public static int saveButton = 0x7f080152;
        public static int statusText = 0x7f080186;
        public static int syncButton = 0x7f08018b;
        public static int targetRootInput = 0x7f08019a;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() { }
        public static int Theme_GalvotecMachineAdsSync = 0x7f0f0221;
    }
}
