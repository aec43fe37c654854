package com.valvotec;

public final class R {
    public static final class array {
        public static final int batteryArray=0x7f050000;
        public static final int batteryValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int logo=0x7f020001;
    }
    public static final class id {
        public static final int buttonCancel=0x7f08000e;
        public static final int buttonOK=0x7f08000d;
        public static final int button_scan=0x7f080006;
        public static final int clear_orphaned_db_entries=0x7f080010;
        public static final int clear_stats=0x7f080012;
        public static final int delete_empty_log_files=0x7f08000f;
        public static final int editTextValue=0x7f08000c;
        public static final int file_list=0x7f080007;
        public static final int file_mgr=0x7f080016;
        public static final int list_main_info=0x7f08000a;
        public static final int more=0x7f080017;
        public static final int new_devices=0x7f080005;
        public static final int paired_devices=0x7f080003;
        public static final int preferences=0x7f080015;
        public static final int secure_connect_scan=0x7f080013;
        public static final int shutdown_phone=0x7f080014;
        public static final int test2=0x7f080011;
        public static final int textViewMsg=0x7f08000b;
        public static final int title_left_text=0x7f080000;
        public static final int title_new_devices=0x7f080004;
        public static final int title_paired_devices=0x7f080002;
        public static final int title_right_text=0x7f080001;
        public static final int tvKey=0x7f080008;
        public static final int tvValue=0x7f080009;
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int file_manager=0x7f030003;
        public static final int key_value_item=0x7f030004;
        public static final int main=0x7f030005;
        public static final int message=0x7f030006;
        public static final int util_get_numeric_value=0x7f030007;
    }
    public static final class menu {
        public static final int more_menu=0x7f070000;
        public static final int option_menu=0x7f070001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int bluetooth_device_address=0x7f060014;
        public static final int bt_not_enabled_leaving=0x7f060006;
        public static final int bt_received_bytes=0x7f06000a;
        public static final int button_scan=0x7f060011;
        public static final int cancel=0x7f06002a;
        public static final int clear_orphaned_db_entries=0x7f060018;
        public static final int clear_stats=0x7f06001b;
        public static final int close=0x7f060002;
        public static final int delete_all=0x7f060025;
        public static final int delete_empty_logs=0x7f060017;
        public static final int file_manager=0x7f060024;
        public static final int file_mananger=0x7f060015;
        public static final int files=0x7f060003;
        public static final int generate_fake_data=0x7f060019;
        public static final int hello_world=0x7f06002c;
        public static final int menu_settings=0x7f06002d;
        public static final int more=0x7f060016;
        public static final int no=0x7f060029;
        public static final int none=0x7f060004;
        public static final int none_found=0x7f06000e;
        public static final int none_paired=0x7f06000d;
        public static final int not_connected=0x7f060005;
        public static final int not_rooted=0x7f060027;
        public static final int ok=0x7f06002b;
        public static final int pref_bluetooth_host_auto_connect=0x7f06001d;
        public static final int pref_bluetooth_host_device_address=0x7f06001e;
        public static final int pref_disable_upload=0x7f060020;
        public static final int pref_shutdown_threshold=0x7f060021;
        public static final int pref_upload_headers_only=0x7f060023;
        public static final int pref_upload_while_roaming=0x7f060022;
        public static final int preferences=0x7f06001f;
        public static final int really_shutdown=0x7f060026;
        public static final int scanning=0x7f06000b;
        public static final int secure_connect=0x7f060012;
        public static final int select_device=0x7f06000c;
        public static final int send=0x7f060001;
        public static final int send_all_data=0x7f06001c;
        public static final int set_preferences=0x7f060013;
        public static final int test_code=0x7f06001a;
        public static final int title_activity_util_get_numeric_value=0x7f06002e;
        public static final int title_connected_to=0x7f060008;
        public static final int title_connecting=0x7f060007;
        public static final int title_not_connected=0x7f060009;
        public static final int title_other_devices=0x7f060010;
        public static final int title_paired_devices=0x7f06000f;
        public static final int yes=0x7f060028;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
