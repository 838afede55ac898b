package com.example.flutter_garvira_plugin_impl;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bug_reporter_accent_yellow = 2131034161;
        public static int bug_reporter_bg = 2131034162;
        public static int bug_reporter_label = 2131034163;
        public static int bug_reporter_link_blue = 2131034164;
        public static int bug_reporter_surface = 2131034165;
        public static int bug_reporter_text_primary = 2131034166;
        public static int bug_reporter_text_secondary = 2131034167;

        private color() {
        }
    }

    public static final class id {
        public static int attachmentsRow = 2131296376;
        public static int btnClearDescription = 2131296401;
        public static int btnClearEmail = 2131296402;
        public static int btnClearTitle = 2131296403;
        public static int btnClearToken = 2131296404;
        public static int btnClose = 2131296405;
        public static int btnJiraClose = 2131296406;
        public static int btnReset = 2131296407;
        public static int btnSave = 2131296408;
        public static int btnSubmitBottom = 2131296409;
        public static int btnToolbarSubmit = 2131296410;
        public static int btn_import = 2131296417;
        public static int dynamicFieldsContainer = 2131296552;
        public static int etApiToken = 2131296583;
        public static int etBaseUrl = 2131296584;
        public static int etDescription = 2131296585;
        public static int etEmail = 2131296586;
        public static int etTitle = 2131296587;
        public static int et_preset_json = 2131296589;
        public static int ivCutout = 2131296685;
        public static int jiraConfigScrollView = 2131296704;
        public static int jiraTopBar = 2131296705;
        public static int linkedIssueContainer = 2131296748;
        public static int progressBar = 2131297054;
        public static int recyclerView = 2131297075;
        public static int rowEmployee = 2131297105;
        public static int rowProject = 2131297106;
        public static int scrollView = 2131297126;
        public static int switch_server = 2131297200;
        public static int text_file_content = 2131297234;
        public static int title_bar = 2131297252;
        public static int topBar = 2131297257;
        public static int tvCurrentSize = 2131297284;
        public static int tvDescLabel = 2131297285;
        public static int tvEmployeeValue = 2131297286;
        public static int tvGetToken = 2131297287;
        public static int tvName = 2131297288;
        public static int tvProjectValue = 2131297289;
        public static int tvRowLabel = 2131297290;
        public static int tvRowValue = 2131297291;
        public static int tvSize = 2131297292;
        public static int tvStatus = 2131297293;
        public static int tvTitleLabel = 2131297294;
        public static int tvToolbarTitle = 2131297295;
        public static int tv_server_message = 2131297351;
        public static int web_view = 2131297436;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bug_reporter = 2131492892;
        public static int activity_jira_config = 2131492895;
        public static int activity_screen_simulator = 2131492899;
        public static int bug_reporter_add_attachment = 2131492905;
        public static int bug_reporter_select_row = 2131492906;
        public static int bug_reporter_top_bar = 2131492907;
        public static int dk_fragment_webview = 2131493005;
        public static int fragment_import_preset = 2131493073;
        public static int fragment_sandbox_viewer = 2131493074;
        public static int fragment_text_file_editor = 2131493075;
        public static int item_screen_config = 2131493080;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689585;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_quick_enter = 2131886236;
        public static int bug_reporter_add = 2131886267;
        public static int bug_reporter_add_attachment = 2131886268;
        public static int bug_reporter_assignee_empty = 2131886269;
        public static int bug_reporter_assignee_label = 2131886270;
        public static int bug_reporter_assignee_pick_title = 2131886271;
        public static int bug_reporter_assignee_placeholder = 2131886272;
        public static int bug_reporter_assignee_search_empty = 2131886273;
        public static int bug_reporter_assignee_search_hint = 2131886274;
        public static int bug_reporter_assignee_team_client = 2131886275;
        public static int bug_reporter_assignee_team_server = 2131886276;
        public static int bug_reporter_assignee_team_web = 2131886277;
        public static int bug_reporter_attachments = 2131886278;
        public static int bug_reporter_close = 2131886279;
        public static int bug_reporter_description_hint = 2131886280;
        public static int bug_reporter_description_label = 2131886281;
        public static int bug_reporter_linked_issue = 2131886282;
        public static int bug_reporter_linked_issue_label = 2131886283;
        public static int bug_reporter_linked_issue_placeholder = 2131886284;
        public static int bug_reporter_pick_priority = 2131886285;
        public static int bug_reporter_priority = 2131886286;
        public static int bug_reporter_screenshot = 2131886287;
        public static int bug_reporter_search = 2131886288;
        public static int bug_reporter_search_issue = 2131886289;
        public static int bug_reporter_submit = 2131886290;
        public static int bug_reporter_title = 2131886291;
        public static int bug_reporter_title_hint = 2131886292;
        public static int bug_reporter_title_label_short = 2131886293;
        public static int cancel = 2131886301;
        public static int clear = 2131886305;
        public static int device_transfer = 2131886327;
        public static int garvira_bug_reporter = 2131886632;
        public static int garvira_screen_simulator = 2131886633;
        public static int file_explorer_open_as_text = 2131886657;
        public static int file_explorer_replace = 2131886658;
        public static int file_explorer_replace_confirm_message = 2131886659;
        public static int file_explorer_replace_confirm_title = 2131886660;
        public static int file_explorer_replace_failed = 2131886661;
        public static int file_explorer_replace_file = 2131886662;
        public static int file_explorer_replace_success = 2131886663;
        public static int file_explorer_save = 2131886664;
        public static int file_explorer_save_file = 2131886665;
        public static int file_explorer_text_content = 2131886666;
        public static int file_explorer_text_editor = 2131886667;
        public static int file_explorer_text_load_failed = 2131886668;
        public static int file_explorer_text_save_failed = 2131886669;
        public static int file_explorer_text_save_success = 2131886670;
        public static int import_preset_enter = 2131886680;
        public static int jira_api_token_hint = 2131886684;
        public static int jira_base_url_hint = 2131886685;
        public static int jira_config_screen_title = 2131886686;
        public static int jira_config_title = 2131886687;
        public static int jira_configure_now = 2131886688;
        public static int jira_email_hint = 2131886689;
        public static int jira_employee_custom = 2131886690;
        public static int jira_get_token = 2131886691;
        public static int jira_hint_email = 2131886692;
        public static int jira_hint_token = 2131886693;
        public static int jira_hint_url = 2131886694;
        public static int jira_label_employee = 2131886695;
        public static int jira_label_project = 2131886696;
        public static int jira_pick_employee = 2131886697;
        public static int jira_pick_project = 2131886698;
        public static int jira_project_key_hint = 2131886699;
        public static int jira_prompt_configure = 2131886700;
        public static int jira_prompt_title = 2131886701;
        public static int jira_save = 2131886702;
        public static int jira_test_connection = 2131886703;
        public static int sandbox_viewer = 2131886877;
        public static int screen_simulator_close = 2131886878;
        public static int screen_simulator_reset = 2131886879;
        public static int screen_simulator_title = 2131886880;

        private string() {
        }
    }

    public static final class style {
        public static int BugReporterTheme = 2131951914;
        public static int ScreenSimulatorTheme = 2131952039;

        private style() {
        }
    }

    public static final class xml {
        public static int flutter_garvira_file_paths = 2132082694;

        private xml() {
        }
    }
}
