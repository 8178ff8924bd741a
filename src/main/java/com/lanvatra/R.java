package com.lanvatra;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_login = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_start = 2131558430;
        public static int fragment_attendance = 2131558447;
        public static int fragment_dashboard = 2131558448;
        public static int fragment_loan = 2131558449;
        public static int fragment_payroll = 2131558450;
        public static int fragment_profile = 2131558451;
        public static int item_cutoff_history = 2131558454;
        public static int item_loan = 2131558455;
        public static int item_payroll_history = 2131558456;
        public static int leave_item_layout = 2131558457;
        private layout() {}
    }

    public static final class id {
        public static int account_status_label = 2131361841;
        public static int account_status_value = 2131361842;
        public static int amount_text = 2131361872;
        public static int attendance_cardview = 2131361880;
        public static int attendance_header = 2131361881;
        public static int attendance_icon = 2131361882;
        public static int attendance_main_container = 2131361883;
        public static int attendance_subtext = 2131361884;
        public static int attendance_title = 2131361885;
        public static int base_salary_label = 2131361895;
        public static int base_salary_value = 2131361896;
        public static int bottom_navigation = 2131361904;
        public static int btnLogin = 2131361909;
        public static int btn_download = 2131361910;
        public static int btn_filter = 2131361911;
        public static int btn_loan_info = 2131361912;
        public static int btn_logout = 2131361913;
        public static int btn_next_month = 2131361914;
        public static int btn_prev_month = 2131361915;
        public static int btn_view_details = 2131361916;
        public static int calendar_card = 2131361919;
        public static int calendar_content = 2131361920;
        public static int calendar_grid_container = 2131361921;
        public static int calendar_legend = 2131361922;
        public static int calendar_section_title = 2131361923;
        public static int contact = 2131361948;
        public static int created_at_label = 2131361958;
        public static int created_at_value = 2131361959;
        public static int current_month_year = 2131361961;
        public static int current_monthly_slr = 2131361962;
        public static int current_payroll_card = 2131361963;
        public static int current_payroll_content = 2131361964;
        public static int current_period_label = 2131361965;
        public static int cutoff_breakdown_label = 2131361969;
        public static int dash_payroll_icon = 2131361970;
        public static int dashboard_payroll = 2131361971;
        public static int department_label = 2131361978;
        public static int department_title = 2131361979;
        public static int department_value = 2131361980;
        public static int email = 2131362012;
        public static int error_message = 2131362019;
        public static int expected_salary_label = 2131362024;
        public static int first_cutoff_container = 2131362030;
        public static int first_cutoff_footer = 2131362031;
        public static int first_cutoff_header = 2131362032;
        public static int first_cutoff_period = 2131362033;
        public static int first_cutoff_release = 2131362034;
        public static int first_cutoff_status = 2131362035;
        public static int forgotPassword = 2131362045;
        public static int fragment_container = 2131362046;
        public static int fri_label = 2131362048;
        public static int header_section = 2131362060;
        public static int history_items_container = 2131362065;
        public static int last_payroll = 2131362088;
        public static int leave_dates = 2131362090;
        public static int leave_duration = 2131362091;
        public static int leave_records_card = 2131362092;
        public static int leave_records_content = 2131362093;
        public static int leave_records_title = 2131362094;
        public static int leave_status = 2131362095;
        public static int leave_type = 2131362096;
        public static int legend_absent = 2131362100;
        public static int legend_absent_color = 2131362101;
        public static int legend_absent_text = 2131362102;
        public static int legend_late = 2131362103;
        public static int legend_late_color = 2131362104;
        public static int legend_late_text = 2131362105;
        public static int legend_leave = 2131362106;
        public static int legend_leave_color = 2131362107;
        public static int legend_leave_text = 2131362108;
        public static int legend_present = 2131362109;
        public static int legend_present_color = 2131362110;
        public static int legend_present_text = 2131362111;
        public static int loan_empty_icon = 2131362117;
        public static int loan_empty_state = 2131362118;
        public static int loan_empty_subtitle = 2131362119;
        public static int loan_empty_title = 2131362120;
        public static int loan_header = 2131362121;
        public static int loan_history_card = 2131362122;
        public static int loan_history_content = 2131362123;
        public static int loan_history_title = 2131362124;
        public static int loan_items_container = 2131362125;
        public static int loan_main_container = 2131362126;
        public static int loan_title = 2131362127;
        public static int loginCard = 2131362128;
        public static int loginName = 2131362129;
        public static int loginPassword = 2131362130;
        public static int logo = 2131362131;
        public static int main = 2131362133;
        public static int mon_label = 2131362162;
        public static int month_label = 2131362164;
        public static int month_navigation = 2131362165;
        public static int month_title = 2131362170;
        public static int monthly_accumulation_label = 2131362171;
        public static int monthly_total_row = 2131362172;
        public static int nav_attendance = 2131362197;
        public static int nav_dashboard = 2131362198;
        public static int nav_loans = 2131362199;
        public static int nav_payroll = 2131362200;
        public static int nav_profile = 2131362201;
        public static int next_cutoff = 2131362215;
        public static int payroll_cardview = 2131362256;
        public static int payroll_main_container = 2131362257;
        public static int payroll_subtext = 2131362258;
        public static int payroll_title = 2131362259;
        public static int period_label = 2131362262;
        public static int period_row = 2131362263;
        public static int period_text = 2131362264;
        public static int profile_picture = 2131362269;
        public static int profile_title = 2131362270;
        public static int progress_bar = 2131362271;
        public static int prorated_cardview = 2131362274;
        public static int prorated_content = 2131362275;
        public static int prorated_icon = 2131362276;
        public static int prorated_salary_card = 2131362277;
        public static int prorated_salary_title = 2131362278;
        public static int prorated_subtext = 2131362279;
        public static int prorated_title = 2131362280;
        public static int quick_access = 2131362281;
        public static int recent_leaves_title = 2131362284;
        public static int release_date_label = 2131362286;
        public static int release_row = 2131362287;
        public static int release_text = 2131362288;
        public static int role_label = 2131362296;
        public static int role_title = 2131362297;
        public static int role_value = 2131362298;
        public static int salary_overview = 2131362301;
        public static int salary_overview_card = 2131362302;
        public static int salary_row = 2131362303;
        public static int sat_label = 2131362304;
        public static int second_cutoff_container = 2131362325;
        public static int second_cutoff_footer = 2131362326;
        public static int second_cutoff_header = 2131362327;
        public static int second_cutoff_period = 2131362328;
        public static int second_cutoff_release = 2131362329;
        public static int second_cutoff_status = 2131362330;
        public static int section = 2131362331;
        public static int status = 2131362369;
        public static int student_number = 2131362372;
        public static int summary_label = 2131362375;
        public static int sun_label = 2131362376;
        public static int thu_label = 2131362408;
        public static int tue_label = 2131362429;
        public static int tv_current_period = 2131362430;
        public static int tv_cutoff1_amount = 2131362431;
        public static int tv_cutoff2_amount = 2131362432;
        public static int tv_due_date = 2131362433;
        public static int tv_expected_salary = 2131362434;
        public static int tv_loan_amount = 2131362435;
        public static int tv_loan_purpose = 2131362436;
        public static int tv_loan_status = 2131362437;
        public static int tv_monthly_payment = 2131362438;
        public static int tv_monthly_total = 2131362439;
        public static int tv_progress_text = 2131362440;
        public static int tv_release_date = 2131362441;
        public static int tv_remaining_balance = 2131362442;
        public static int user_contact = 2131362448;
        public static int user_email = 2131362449;
        public static int user_name = 2131362450;
        public static int user_section = 2131362451;
        public static int user_status = 2131362452;
        public static int user_student_number = 2131362453;
        public static int wed_label = 2131362465;
        public static int week_days_header = 2131362466;
        public static int welcome_message = 2131362467;
        private id() {}
    }

    public static final class drawable {
        public static int bg_color = 2131230842;
        public static int calendar = 2131230851;
        public static int circle_background = 2131230852;
        public static int clock = 2131230853;
        public static int copy = 2131230854;
        public static int dashboard = 2131230855;
        public static int dollar = 2131230861;
        public static int field_bg = 2131230862;
        public static int gradient = 2131230863;
        public static int ic_arrow_left = 2131230865;
        public static int ic_arrow_right = 2131230866;
        public static int ic_download = 2131230875;
        public static int ic_filter = 2131230878;
        public static int ic_info = 2131230879;
        public static int ic_launcher_background = 2131230881;
        public static int ic_launcher_foreground = 2131230882;
        public static int ic_profile_placeholder = 2131230891;
        public static int img = 2131230893;
        public static int loan = 2131230894;
        public static int notif_icon = 2131230955;
        public static int payroll_icon = 2131230969;
        public static int rounded_button_bg = 2131230970;
        public static int rounded_white_box = 2131230971;
        public static int status_active_bg = 2131230972;
        public static int status_default_bg = 2131230973;
        public static int status_overdue_bg = 2131230974;
        public static int status_paid_bg = 2131230975;
        public static int status_pending_bg = 2131230976;
        public static int user = 2131230980;
        public static int wallet = 2131230981;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int hello_blank_fragment = 2131886131;
        private string() {}
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903043;
        private array() {}
    }

    public static final class font {
        public static int poppins = 2131296256;
        public static int poppins_bold = 2131296257;
        public static int poppins_italic = 2131296258;
        public static int poppins_semibold = 2131296259;
        private font() {}
    }

    public static final class style {
        public static int Base_Theme_LanvaTra = 2131951735;
        public static int Theme_LanvaTra = 2131952313;
        private style() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int error_red = 2131099741;
        public static int gray = 2131099744;
        public static int green = 2131099745;
        public static int light_gray = 2131099748;
        public static int orange = 2131100576;
        public static int red = 2131100585;
        public static int white = 2131100600;
        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082694;
        private xml() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;
        private menu() {}
    }
}
