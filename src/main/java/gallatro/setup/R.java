package gallatro.setup;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int fail=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ok=0x7f020002;
        public static final int wlan1=0x7f020003;
        public static final int wlan2=0x7f020004;
        public static final int wlan3=0x7f020005;
        public static final int wlan4=0x7f020006;
    }
    public static final class id {
        public static final int button_cancel=0x7f070014;
        public static final int button_ok=0x7f07000d;
        public static final int details=0x7f070016;
        public static final int enter_password=0x7f070011;
        public static final int global_exit=0x7f07000c;
        public static final int header=0x7f070012;
        public static final int icon=0x7f070004;
        public static final int main=0x7f070000;
        public static final int passwordEdit=0x7f070013;
        public static final int power=0x7f070017;
        public static final int progress=0x7f070005;
        public static final int select_wifi=0x7f07000e;
        public static final int selector_header=0x7f07000f;
        public static final int ssid=0x7f070015;
        public static final int status=0x7f070003;
        public static final int step1=0x7f070001;
        public static final int step2=0x7f070006;
        public static final int step3=0x7f070007;
        public static final int step4=0x7f070008;
        public static final int step5=0x7f070009;
        public static final int step6=0x7f07000a;
        public static final int step7=0x7f07000b;
        public static final int text=0x7f070002;
        public static final int wifi_list=0x7f070010;
    }
    public static final class layout {
        public static final int network_selector=0x7f030000;
        public static final int wifi_net=0x7f030001;
    }
    public static final class string {
        public static final int activate_gallatro_server_interaction=0x7f050031;
        public static final int activating_error=0x7f05001f;
        public static final int adding_the_network_password_was_rejected_by_os=0x7f050015;
        public static final int already_registered=0x7f050024;
        public static final int another_owner=0x7f050025;
        public static final int app_name=0x7f050000;
        public static final int authenticating_to=0x7f050018;
        public static final int authorization_error=0x7f050026;
        public static final int cancelled=0x7f05000c;
        public static final int close=0x7f050012;
        public static final int configure_the_device_wifi=0x7f05002f;
        public static final int configuring_device_wifi=0x7f05001a;
        public static final int connected_and_obtaining_ip=0x7f050017;
        public static final int connected_to=0x7f050016;
        public static final int connection_failed=0x7f050019;
        public static final int device_configured=0x7f05001d;
        public static final int gallatro_interaction_activated=0x7f050020;
        public static final int gallatro_interaction_activating=0x7f05001e;
        public static final int enter_password_for_wifi=0x7f05000d;
        public static final int error_wifi_configure=0x7f05001b;
        public static final int error_wifi_configure_retry=0x7f05001c;
        public static final int failed_get_networks=0x7f05000a;
        public static final int getting_networks=0x7f050009;
        public static final int interrupted=0x7f050008;
        public static final int join_the_device_network=0x7f05002e;
        public static final int passwords_are_different=0x7f050013;
        public static final int reenter_password_for_wifi=0x7f05000f;
        public static final int register_the_device_at_gallatro_server=0x7f050030;
        public static final int registered=0x7f050023;
        public static final int registering_at_gallatro=0x7f050022;
        public static final int rejoin_the_device_network=0x7f05002a;
        public static final int rejoin_the_device_network2=0x7f05002b;
        public static final int rejoin_the_device_network3=0x7f05002c;
        public static final int repeat_password_for_wifi=0x7f05000e;
        public static final int respond_parsing_error=0x7f050032;
        public static final int retry_get_networks=0x7f05000b;
        public static final int select_device_wifi=0x7f050010;
        public static final int select_host_wifi=0x7f050011;
        public static final int server_communication_error=0x7f050021;
        public static final int skipped=0x7f050029;
        public static final int turn_on_wifi=0x7f05002d;
        public static final int unattended_error=0x7f050028;
        public static final int unsupported=0x7f050027;
        public static final int updating_the_network_password_was_rejected_by_os=0x7f050014;
        public static final int wifi_being_disabled=0x7f050002;
        public static final int wifi_being_enabled=0x7f050006;
        public static final int wifi_disabled=0x7f050001;
        public static final int wifi_enabled_but_scanning_is_not_started=0x7f050003;
        public static final int wifi_enabled_network_list_available=0x7f050005;
        public static final int wifi_scanning=0x7f050004;
        public static final int wifi_unknown=0x7f050007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
