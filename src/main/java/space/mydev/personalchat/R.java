package space.mydev.personalchat;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admin_create_invite = 2131755035;
        public static int admin_create_user = 2131755036;
        public static int admin_custom_code_optional = 2131755037;
        public static int admin_delete_user_text = 2131755038;
        public static int admin_delete_user_title = 2131755039;
        public static int admin_edit_user_title = 2131755040;
        public static int admin_make_admin = 2131755041;
        public static int admin_make_user = 2131755042;
        public static int admin_new_password_optional = 2131755043;
        public static int admin_panel_title = 2131755044;
        public static int admin_role_admin = 2131755045;
        public static int admin_role_admin_short = 2131755046;
        public static int admin_role_user = 2131755047;
        public static int admin_role_user_short = 2131755048;
        public static int admin_set_admin = 2131755049;
        public static int admin_set_user = 2131755050;
        public static int admin_status = 2131755051;
        public static int admin_tab_invites = 2131755052;
        public static int admin_tab_users = 2131755053;
        public static int app_name = 2131755055;
        public static int auth_subtitle = 2131755057;
        public static int auth_tab_register = 2131755058;
        public static int auth_tab_sign_in = 2131755059;
        public static int btn_cancel = 2131755066;
        public static int btn_clear = 2131755067;
        public static int btn_close = 2131755068;
        public static int btn_create = 2131755069;
        public static int btn_create_account = 2131755070;
        public static int btn_create_invite = 2131755071;
        public static int btn_delete = 2131755072;
        public static int btn_edit = 2131755073;
        public static int btn_enter = 2131755074;
        public static int btn_reply = 2131755075;
        public static int btn_revoke = 2131755076;
        public static int btn_save = 2131755077;
        public static int btn_sign_in = 2131755078;
        public static int chat_lobby = 2131755089;
        public static int chat_message_actions_text = 2131755090;
        public static int chat_message_actions_title = 2131755091;
        public static int chat_new_count = 2131755092;
        public static int chat_placeholder = 2131755093;
        public static int chat_private_to = 2131755094;
        public static int chat_recording_hint = 2131755095;
        public static int chat_reply_to = 2131755096;
        public static int delete_message_text = 2131755120;
        public static int delete_message_title = 2131755121;
        public static int edit_message_hint = 2131755123;
        public static int edit_message_title = 2131755124;
        public static int format_bold = 2131755131;
        public static int format_italic = 2131755132;
        public static int format_strike = 2131755133;
        public static int format_underline = 2131755134;
        public static int gcm_defaultSenderId = 2131755135;
        public static int google_api_key = 2131755136;
        public static int google_app_id = 2131755137;
        public static int google_crash_reporting_api_key = 2131755138;
        public static int google_storage_bucket = 2131755139;
        public static int image_caption_hint = 2131755142;
        public static int image_loading_title = 2131755143;
        public static int image_preview_content_desc = 2131755144;
        public static int image_preview_send_title = 2131755145;
        public static int image_send_button = 2131755146;
        public static int image_title = 2131755147;
        public static int label_invite_code = 2131755151;
        public static int label_password = 2131755152;
        public static int label_username = 2131755153;
        public static int lobby_admin = 2131755154;
        public static int lobby_chats = 2131755155;
        public static int lobby_create_room = 2131755156;
        public static int lobby_hello = 2131755157;
        public static int lobby_logout = 2131755158;
        public static int lobby_nickname = 2131755159;
        public static int lobby_online_count = 2131755160;
        public static int lobby_refresh = 2131755161;
        public static int message_deleted_by = 2131755256;
        public static int message_edited_suffix = 2131755257;
        public static int message_image = 2131755258;
        public static int message_new_badge = 2131755259;
        public static int message_private_badge = 2131755260;
        public static int message_private_inline = 2131755261;
        public static int message_private_to_badge = 2131755262;
        public static int message_private_to_inline = 2131755263;
        public static int message_voice = 2131755264;
        public static int nickname_dialog_hint = 2131755328;
        public static int nickname_dialog_reset = 2131755329;
        public static int nickname_dialog_title = 2131755330;
        public static int presence_in_room = 2131755339;
        public static int presence_offline = 2131755340;
        public static int presence_online = 2131755341;
        public static int project_id = 2131755342;
        public static int reply_preview_fallback = 2131755345;
        public static int room_action_block = 2131755346;
        public static int room_action_delete = 2131755347;
        public static int room_action_rename = 2131755348;
        public static int room_action_unblock = 2131755349;
        public static int room_create_icon = 2131755350;
        public static int room_create_key_optional = 2131755351;
        public static int room_create_name = 2131755352;
        public static int room_create_password_optional = 2131755353;
        public static int room_create_private = 2131755354;
        public static int room_create_title = 2131755355;
        public static int room_invite_action = 2131755356;
        public static int room_invite_hint = 2131755357;
        public static int room_invite_title = 2131755358;
        public static int room_password_title = 2131755359;
        public static int room_revoke_invite_title = 2131755360;
        public static int room_users_title = 2131755361;
        public static int send_failed_try_again = 2131755367;
        public static int server_checking = 2131755368;
        public static int server_offline = 2131755369;
        public static int server_online = 2131755370;
        public static int status_active = 2131755373;
        public static int status_revoked = 2131755375;
        public static int status_used = 2131755376;
        public static int tap_to_open_image = 2131755379;
        public static int user_fallback = 2131755383;
        public static int voice_duration = 2131755384;
        public static int voice_loading = 2131755385;
        public static int voice_play = 2131755386;
        public static int voice_record_cancel = 2131755387;
        public static int voice_record_locked = 2131755388;
        public static int voice_record_send = 2131755389;
        public static int voice_record_slide_left_lock = 2131755390;
        public static int voice_record_slide_up_cancel = 2131755391;
        public static int voice_stop = 2131755392;
        public static int voice_transcribe = 2131755393;
        public static int voice_transcribe_retry = 2131755394;
        public static int voice_transcribing = 2131755395;
        public static int voice_transcript_title = 2131755396;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PersonalChat = 2131821175;

        private style() {
        }
    }
}
