package org.torravik;

public final class R {
  private R() {}

  public static final class color {
    public static int torravik_background = 0x7f060317;
    public static int torravik_primary = 0x7f060318;
    public static int torravik_primary_dark = 0x7f060319;

    private color() {}
  }

  public static final class drawable {
    public static int splash_background = 0x7f08017b;
    public static int splash_screen = 0x7f08017c;
    public static int sym_account_circle = 0x7f08017e;
    public static int sym_add = 0x7f08017f;
    public static int sym_add_circle_fill = 0x7f080180;
    public static int sym_add_fill = 0x7f080181;
    public static int sym_arrow_back = 0x7f080182;
    public static int sym_arrow_back_fill = 0x7f080183;
    public static int sym_arrow_back_ios = 0x7f080184;
    public static int sym_arrow_back_ios_fill = 0x7f080185;
    public static int sym_attach_file = 0x7f080186;
    public static int sym_attach_file_fill = 0x7f080187;
    public static int sym_back_hand_fill = 0x7f080188;
    public static int sym_bolt = 0x7f080189;
    public static int sym_bolt_fill = 0x7f08018a;
    public static int sym_bug_report = 0x7f08018b;
    public static int sym_bug_report_fill = 0x7f08018c;
    public static int sym_call = 0x7f08018d;
    public static int sym_call_end = 0x7f08018e;
    public static int sym_call_end_fill = 0x7f08018f;
    public static int sym_call_fill = 0x7f080190;
    public static int sym_cameraswitch = 0x7f080191;
    public static int sym_cameraswitch_fill = 0x7f080192;
    public static int sym_cancel_fill = 0x7f080193;
    public static int sym_check = 0x7f080194;
    public static int sym_check_circle = 0x7f080195;
    public static int sym_check_circle_fill = 0x7f080196;
    public static int sym_check_fill = 0x7f080197;
    public static int sym_chevron_right = 0x7f080198;
    public static int sym_chevron_right_fill = 0x7f080199;
    public static int sym_close = 0x7f08019a;
    public static int sym_close_fill = 0x7f08019b;
    public static int sym_cloud_upload = 0x7f08019c;
    public static int sym_cloud_upload_fill = 0x7f08019d;
    public static int sym_contrast = 0x7f08019e;
    public static int sym_delete = 0x7f08019f;
    public static int sym_delete_fill = 0x7f0801a0;
    public static int sym_delete_sweep = 0x7f0801a1;
    public static int sym_delete_sweep_fill = 0x7f0801a2;
    public static int sym_edit = 0x7f0801a3;
    public static int sym_edit_fill = 0x7f0801a4;
    public static int sym_error = 0x7f0801a5;
    public static int sym_error_fill = 0x7f0801a6;
    public static int sym_fiber_manual_record = 0x7f0801a7;
    public static int sym_fiber_manual_record_fill = 0x7f0801a8;
    public static int sym_format_list_bulleted = 0x7f0801a9;
    public static int sym_forward = 0x7f0801aa;
    public static int sym_group = 0x7f0801ab;
    public static int sym_group_fill = 0x7f0801ac;
    public static int sym_handyman = 0x7f0801ad;
    public static int sym_history = 0x7f0801ae;
    public static int sym_history_fill = 0x7f0801af;
    public static int sym_image = 0x7f0801b0;
    public static int sym_info = 0x7f0801b1;
    public static int sym_info_fill = 0x7f0801b2;
    public static int sym_ios_share = 0x7f0801b3;
    public static int sym_ios_share_fill = 0x7f0801b4;
    public static int sym_key = 0x7f0801b5;
    public static int sym_key_fill = 0x7f0801b6;
    public static int sym_keyboard_arrow_down = 0x7f0801b7;
    public static int sym_keyboard_arrow_down_fill = 0x7f0801b8;
    public static int sym_language = 0x7f0801b9;
    public static int sym_lock_fill = 0x7f0801ba;
    public static int sym_mail = 0x7f0801bb;
    public static int sym_mail_fill = 0x7f0801bc;
    public static int sym_mark_email_read = 0x7f0801bd;
    public static int sym_mark_email_read_fill = 0x7f0801be;
    public static int sym_message_fill = 0x7f0801bf;
    public static int sym_mic = 0x7f0801c0;
    public static int sym_mic_fill = 0x7f0801c1;
    public static int sym_mic_off = 0x7f0801c2;
    public static int sym_mic_off_fill = 0x7f0801c3;
    public static int sym_mode_comment = 0x7f0801c4;
    public static int sym_mode_comment_fill = 0x7f0801c5;
    public static int sym_mood = 0x7f0801c6;
    public static int sym_more_vert = 0x7f0801c7;
    public static int sym_more_vert_fill = 0x7f0801c8;
    public static int sym_notifications_fill = 0x7f0801c9;
    public static int sym_notifications_off_fill = 0x7f0801ca;
    public static int sym_open_in_full = 0x7f0801cb;
    public static int sym_open_in_full_fill = 0x7f0801cc;
    public static int sym_palette = 0x7f0801cd;
    public static int sym_person = 0x7f0801ce;
    public static int sym_person_add = 0x7f0801cf;
    public static int sym_person_add_fill = 0x7f0801d0;
    public static int sym_person_fill = 0x7f0801d1;
    public static int sym_phone_incoming = 0x7f0801d2;
    public static int sym_phone_outgoing = 0x7f0801d3;
    public static int sym_photo_camera = 0x7f0801d4;
    public static int sym_photo_camera_fill = 0x7f0801d5;
    public static int sym_photo_library = 0x7f0801d6;
    public static int sym_play_circle = 0x7f0801d7;
    public static int sym_play_circle_fill = 0x7f0801d8;
    public static int sym_radio_button_unchecked = 0x7f0801d9;
    public static int sym_radio_button_unchecked_fill = 0x7f0801da;
    public static int sym_schedule = 0x7f0801db;
    public static int sym_search = 0x7f0801dc;
    public static int sym_search_fill = 0x7f0801dd;
    public static int sym_send = 0x7f0801de;
    public static int sym_send_fill = 0x7f0801df;
    public static int sym_settings = 0x7f0801e0;
    public static int sym_settings_fill = 0x7f0801e1;
    public static int sym_shield_lock = 0x7f0801e2;
    public static int sym_shield_lock_fill = 0x7f0801e3;
    public static int sym_stop_circle = 0x7f0801e4;
    public static int sym_stop_circle_fill = 0x7f0801e5;
    public static int sym_videocam = 0x7f0801e6;
    public static int sym_videocam_fill = 0x7f0801e7;
    public static int sym_videocam_off = 0x7f0801e8;
    public static int sym_videocam_off_fill = 0x7f0801e9;
    public static int sym_visibility = 0x7f0801ea;
    public static int sym_visibility_fill = 0x7f0801eb;
    public static int sym_visibility_off = 0x7f0801ec;
    public static int sym_visibility_off_fill = 0x7f0801ed;
    public static int sym_volume_mute = 0x7f0801ee;
    public static int sym_volume_mute_fill = 0x7f0801ef;
    public static int sym_volume_off = 0x7f0801f0;
    public static int sym_volume_off_fill = 0x7f0801f1;
    public static int sym_volume_up = 0x7f0801f2;
    public static int sym_volume_up_fill = 0x7f0801f3;
    public static int torravik_logo = 0x7f0801f9;
    public static int torravik_logo_large = 0x7f0801fa;

    private drawable() {}
  }

  public static final class font {
    public static int inter = 0x7f090000;
    public static int inter_italic = 0x7f090001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    private mipmap() {}
  }

  public static final class raw {
    public static int call_end = 0x7f110000;
    public static int call_ring = 0x7f110001;
    public static int call_ringback = 0x7f110002;
    public static int chime = 0x7f110003;
    public static int message_received = 0x7f11000f;
    public static int message_sent = 0x7f110010;
    public static int pop = 0x7f110011;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001e;
    public static int gcm_defaultSenderId = 0x7f120065;
    public static int google_api_key = 0x7f120066;
    public static int google_app_id = 0x7f120067;
    public static int google_crash_reporting_api_key = 0x7f120068;
    public static int google_storage_bucket = 0x7f120069;
    public static int project_id = 0x7f120125;

    private string() {}
  }

  public static final class style {
    public static int Theme_Torravik = 0x7f13027d;
    public static int Theme_Torravik_Splash = 0x7f13027e;

    private style() {}
  }

  public static final class xml {
    public static int file_provider_paths = 0x7f150000;

    private xml() {}
  }
}
