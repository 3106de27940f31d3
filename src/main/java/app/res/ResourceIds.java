/*
 * Maps each name to a fixed int through one public static field per name, read by other code
 * through the class name; the class is abstract and declares no instance members, so nothing here
 * needs an instance. The fields are not final, so they are not compile-time constants: callers
 * read the current value at run time, any code may assign a new one, and none can serve as a
 * switch case label or annotation value. Values rise strictly down the declaration order, from
 * 2131820545 to 2131820782, so no two fields share a value.
 */
package app.res;

public abstract class ResourceIds {

    /**
     * The 27 abc_ fields take consecutive values, 2131820545 through 2131820571, each one more
     * than the field above it, which holds only while no field here is inserted or reassigned.
     */
    public static int abc_action_bar_home_description = 2131820545;

    public static int abc_action_bar_up_description = 2131820546;

    public static int abc_action_menu_overflow_description = 2131820547;

    public static int abc_action_mode_done = 2131820548;

    public static int abc_activity_chooser_view_see_all = 2131820549;

    /**
     * This name follows abc_activity_chooser_view_see_all because an underscore sorts before the
     * letter c, so the declaration order matches the character order of the names.
     */
    public static int abc_activitychooserview_choose_application = 2131820550;

    public static int abc_capital_off = 2131820551;

    public static int abc_capital_on = 2131820552;

    public static int abc_menu_alt_shortcut_label = 2131820553;

    public static int abc_menu_ctrl_shortcut_label = 2131820554;

    public static int abc_menu_delete_shortcut_label = 2131820555;

    public static int abc_menu_enter_shortcut_label = 2131820556;

    public static int abc_menu_function_shortcut_label = 2131820557;

    public static int abc_menu_meta_shortcut_label = 2131820558;

    public static int abc_menu_shift_shortcut_label = 2131820559;

    public static int abc_menu_space_shortcut_label = 2131820560;

    public static int abc_menu_sym_shortcut_label = 2131820561;

    public static int abc_prepend_shortcut_label = 2131820562;

    public static int abc_search_hint = 2131820563;

    public static int abc_searchview_description_clear = 2131820564;

    public static int abc_searchview_description_query = 2131820565;

    public static int abc_searchview_description_search = 2131820566;

    public static int abc_searchview_description_submit = 2131820567;

    public static int abc_searchview_description_voice = 2131820568;

    public static int abc_shareactionprovider_share_with = 2131820569;

    public static int abc_shareactionprovider_share_with_application = 2131820570;

    public static int abc_toolbar_collapse_description = 2131820571;

    /**
     * No field holds 2131820572, so the step from abc_toolbar_collapse_description to
     * cache_pref_key is 2, and code that finds a neighbouring name by adding 1 to a value would
     * reach a number nothing in this class names.
     */
    public static int cache_pref_key = 2131820573;

    /**
     * The seven call_notification_ fields run from 2131820574 to 2131820580 without gaps, directly
     * after cache_pref_key.
     */
    public static int call_notification_answer_action = 2131820574;

    public static int call_notification_answer_video_action = 2131820575;

    public static int call_notification_decline_action = 2131820576;

    public static int call_notification_hang_up_action = 2131820577;

    public static int call_notification_incoming_text = 2131820578;

    public static int call_notification_ongoing_text = 2131820579;

    public static int call_notification_screening_text = 2131820580;

    /**
     * The 45 cast_ fields fill 2131820581 to 2131820625 with no gaps; for example cast_forward is
     * 2131820596 and cast_forward_10 is 2131820597, one apart as neighbours in the declaration
     * order.
     */
    public static int cast_ad_label = 2131820581;

    public static int cast_casting_to_device = 2131820582;

    public static int cast_closed_captions = 2131820583;

    public static int cast_closed_captions_unavailable = 2131820584;

    public static int cast_connecting_to_device = 2131820585;

    public static int cast_disconnect = 2131820586;

    public static int cast_dynamic_group_name_format = 2131820587;

    public static int cast_expanded_controller_ad_image_description = 2131820588;

    public static int cast_expanded_controller_ad_in_progress = 2131820589;

    public static int cast_expanded_controller_background_image = 2131820590;

    public static int cast_expanded_controller_live_head_description = 2131820591;

    public static int cast_expanded_controller_live_stream_indicator = 2131820592;

    public static int cast_expanded_controller_loading = 2131820593;

    public static int cast_expanded_controller_skip_ad_label = 2131820594;

    public static int cast_expanded_controller_skip_ad_text = 2131820595;

    public static int cast_forward = 2131820596;

    public static int cast_forward_10 = 2131820597;

    public static int cast_forward_30 = 2131820598;

    public static int cast_intro_overlay_button_text = 2131820599;

    public static int cast_invalid_stream_duration_text = 2131820600;

    public static int cast_invalid_stream_position_text = 2131820601;

    public static int cast_live_label = 2131820602;

    public static int cast_mute = 2131820603;

    public static int cast_notification_connected_message = 2131820604;

    public static int cast_notification_connecting_message = 2131820605;

    public static int cast_notification_default_channel_name = 2131820606;

    public static int cast_notification_disconnect = 2131820607;

    public static int cast_pause = 2131820608;

    public static int cast_play = 2131820609;

    public static int cast_rewind = 2131820610;

    public static int cast_rewind_10 = 2131820611;

    public static int cast_rewind_30 = 2131820612;

    public static int cast_seek_bar = 2131820613;

    public static int cast_skip_next = 2131820614;

    public static int cast_skip_prev = 2131820615;

    public static int cast_stop = 2131820616;

    public static int cast_stop_live_stream = 2131820617;

    public static int cast_tracks_chooser_dialog_audio = 2131820618;

    public static int cast_tracks_chooser_dialog_cancel = 2131820619;

    public static int cast_tracks_chooser_dialog_closed_captions = 2131820620;

    public static int cast_tracks_chooser_dialog_default_track_name = 2131820621;

    public static int cast_tracks_chooser_dialog_none = 2131820622;

    public static int cast_tracks_chooser_dialog_ok = 2131820623;

    public static int cast_tracks_chooser_dialog_subtitles = 2131820624;

    public static int cast_unmute = 2131820625;

    /**
     * The 18 common_ fields continue straight on from the cast_ block, 2131820626 to 2131820643.
     */
    public static int common_google_play_services_enable_button = 2131820626;

    public static int common_google_play_services_enable_text = 2131820627;

    public static int common_google_play_services_enable_title = 2131820628;

    public static int common_google_play_services_install_button = 2131820629;

    public static int common_google_play_services_install_text = 2131820630;

    public static int common_google_play_services_install_title = 2131820631;

    public static int common_google_play_services_notification_channel_name = 2131820632;

    public static int common_google_play_services_notification_ticker = 2131820633;

    public static int common_google_play_services_unknown_issue = 2131820634;

    public static int common_google_play_services_unsupported_text = 2131820635;

    public static int common_google_play_services_update_button = 2131820636;

    public static int common_google_play_services_update_text = 2131820637;

    public static int common_google_play_services_update_title = 2131820638;

    public static int common_google_play_services_updating_text = 2131820639;

    public static int common_google_play_services_wear_update_text = 2131820640;

    public static int common_open_on_phone = 2131820641;

    public static int common_signin_button_text = 2131820642;

    public static int common_signin_button_text_long = 2131820643;

    /**
     * The exo_download_ block starts at 2131820689, 46 above common_signin_button_text_long, so
     * the 45 values from 2131820644 to 2131820688 belong to no field here; its nine fields then
     * run without gaps to 2131820697.
     */
    public static int exo_download_completed = 2131820689;

    public static int exo_download_description = 2131820690;

    public static int exo_download_downloading = 2131820691;

    public static int exo_download_failed = 2131820692;

    public static int exo_download_notification_channel_name = 2131820693;

    public static int exo_download_paused = 2131820694;

    public static int exo_download_paused_for_network = 2131820695;

    public static int exo_download_paused_for_wifi = 2131820696;

    public static int exo_download_removing = 2131820697;

    /**
     * This field stands alone at 2131820724, with 26 unnamed values before it and six more after
     * it before media_notification_channel_name.
     */
    public static int ic_media_route_learn_more_accessibility = 2131820724;

    public static int media_notification_channel_name = 2131820731;

    /**
     * The 34 mr_ fields occupy 2131820732 through 2131820765 in one unbroken run, starting right
     * after media_notification_channel_name.
     */
    public static int mr_button_content_description = 2131820732;

    public static int mr_cast_button_connected = 2131820733;

    public static int mr_cast_button_connecting = 2131820734;

    public static int mr_cast_button_disconnected = 2131820735;

    public static int mr_cast_dialog_title_view_placeholder = 2131820736;

    public static int mr_chooser_looking_for_devices = 2131820737;

    public static int mr_chooser_searching = 2131820738;

    public static int mr_chooser_title = 2131820739;

    public static int mr_chooser_wifi_learn_more = 2131820740;

    public static int mr_chooser_wifi_warning_description_car = 2131820741;

    public static int mr_chooser_wifi_warning_description_phone = 2131820742;

    public static int mr_chooser_wifi_warning_description_tablet = 2131820743;

    public static int mr_chooser_wifi_warning_description_tv = 2131820744;

    public static int mr_chooser_wifi_warning_description_unknown = 2131820745;

    public static int mr_chooser_wifi_warning_description_watch = 2131820746;

    public static int mr_chooser_zero_routes_found_title = 2131820747;

    public static int mr_controller_album_art = 2131820748;

    public static int mr_controller_casting_screen = 2131820749;

    public static int mr_controller_close_description = 2131820750;

    public static int mr_controller_collapse_group = 2131820751;

    public static int mr_controller_disconnect = 2131820752;

    public static int mr_controller_expand_group = 2131820753;

    public static int mr_controller_no_info_available = 2131820754;

    public static int mr_controller_no_media_selected = 2131820755;

    public static int mr_controller_pause = 2131820756;

    public static int mr_controller_play = 2131820757;

    public static int mr_controller_stop = 2131820758;

    public static int mr_controller_stop_casting = 2131820759;

    public static int mr_controller_volume_slider = 2131820760;

    public static int mr_dialog_default_group_name = 2131820761;

    public static int mr_dialog_groupable_header = 2131820762;

    public static int mr_dialog_transferable_header = 2131820763;

    public static int mr_system_route_name = 2131820764;

    public static int mr_user_route_category_name = 2131820765;

    /**
     * At 2131820768 this value leaves 2131820766 and 2131820767 unnamed, and
     * status_bar_notification_info_overflow follows directly at 2131820769.
     */
    public static int search_menu_title = 2131820768;

    public static int status_bar_notification_info_overflow = 2131820769;

    /**
     * The 12 theo_ fields run from 2131820771 to 2131820782 after a one-value gap at 2131820770,
     * and end on the largest value in the class.
     */
    public static int theo_cache_notifications_channel_description = 2131820771;

    public static int theo_cache_notifications_channel_name = 2131820772;

    public static int theo_download_default_status_title = 2131820773;

    public static int theo_download_failed_status_title = 2131820774;

    public static int theo_download_finished_status_title = 2131820775;

    public static int theo_download_paused_status_title = 2131820776;

    public static int theo_download_progress_title = 2131820777;

    public static int theo_download_status_percentage = 2131820778;

    public static int theo_download_status_title = 2131820779;

    public static int theo_download_stopped_status_title = 2131820780;

    public static int theo_omid_ui_overlay_reason = 2131820781;

    /**
     * As this is the maximum, a field added below it keeps the ascending order only with a larger
     * number; nothing in the class checks order or uniqueness.
     */
    public static int theo_pip_placeholder = 2131820782;
}
