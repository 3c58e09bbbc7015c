package com.pelnemex.vpnpro;

public final class R {

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int activity_servers = 0x7f040001;
        public static final int item_server = 0x7f040002;
    }

    public static final class id {
        public static final int addr = 0x7f030000;
        public static final int back = 0x7f030001;
        public static final int check = 0x7f030002;
        public static final int flag = 0x7f030003;
        public static final int hint = 0x7f030004;
        public static final int importBtn = 0x7f030005;
        public static final int ipValue = 0x7f030006;
        public static final int list = 0x7f030007;
        public static final int locValue = 0x7f030008;
        public static final int name = 0x7f030009;
        public static final int orb = 0x7f03000a;
        public static final int ping = 0x7f03000b;
        public static final int rxValue = 0x7f03000c;
        public static final int search = 0x7f03000d;
        public static final int serverAddr = 0x7f03000e;
        public static final int serverCard = 0x7f03000f;
        public static final int serverCount = 0x7f030010;
        public static final int serverName = 0x7f030011;
        public static final int shield = 0x7f030012;
        public static final int speed = 0x7f030013;
        public static final int status = 0x7f030014;
        public static final int subtitle = 0x7f030015;
        public static final int timer = 0x7f030016;
        public static final int txValue = 0x7f030017;
    }

    public static final class drawable {
        public static final int bg_gradient = 0x7f020000;
        public static final int card_bg = 0x7f020001;
        public static final int pill_free = 0x7f02000a;
        public static final int card_click = 0x7f020002;
        public static final int chip_off = 0x7f020003;
        public static final int chip_on = 0x7f020004;
        public static final int dot_off = 0x7f020005;
        public static final int dot_on = 0x7f020006;
        public static final int ic_launcher_bg = 0x7f020007;
        public static final int ic_launcher_fg = 0x7f020008;
        public static final int ic_stat_vpn = 0x7f020009;
        public static final int pill_green = 0x7f02000b;
        public static final int pill_red = 0x7f02000c;
        public static final int search_bg = 0x7f02000d;
    }

    public static final class color {
        public static final int bg0 = 0x7f080000;
        public static final int bg1 = 0x7f080001;
        public static final int card = 0x7f080002;
        public static final int card_line = 0x7f080003;
        public static final int cyan = 0x7f080004;
        public static final int dim = 0x7f080005;
        public static final int ic_bg = 0x7f080007;
        public static final int green = 0x7f080006;
        public static final int red = 0x7f080008;
        public static final int text = 0x7f080009;
        public static final int violet = 0x7f08000a;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int brand = 0x7f060001;
        public static final int powered = 0x7f060002;
        public static final int servers_title = 0x7f060003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
