package nl.evderio.droidstumbler;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_back=0x7f020000;
        public static final int ic_menu_close_clear_cancel=0x7f020001;
        public static final int ic_menu_home=0x7f020002;
        public static final int ic_menu_manage=0x7f020003;
        public static final int icon=0x7f020004;
    }
    public static final class id {
        public static final int auto_submit=0x7f060011;
        public static final int button1=0x7f060002;
        public static final int button2=0x7f060003;
        public static final int button3=0x7f060004;
        public static final int button4=0x7f060006;
        public static final int button5=0x7f060007;
        public static final int email=0x7f060010;
        public static final int go_back=0x7f060013;
        public static final int linearLayout1=0x7f060008;
        public static final int menu_close=0x7f060016;
        public static final int menu_home=0x7f060014;
        public static final int menu_manage=0x7f060015;
        public static final int menu_settings_back=0x7f060018;
        public static final int menu_settings_home=0x7f060017;
        public static final int output=0x7f06000d;
        public static final int scrollView1=0x7f06000c;
        public static final int send_by_mail=0x7f060012;
        public static final int tableLayout1=0x7f060000;
        public static final int tableRow1=0x7f060001;
        public static final int tableRow2=0x7f06000b;
        public static final int tableRow3=0x7f060005;
        public static final int textView1=0x7f06000e;
        public static final int textView2=0x7f060009;
        public static final int textView3=0x7f06000a;
        public static final int update_interval=0x7f06000f;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int settings=0x7f030001;
    }
    public static final class menu {
        public static final int main_menu=0x7f050000;
        public static final int settings_menu=0x7f050001;
    }
    public static final class string {
        public static final int Home=0x7f040002;
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
