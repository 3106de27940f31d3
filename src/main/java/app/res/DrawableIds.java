/*
 * Holds 443 named int identifiers as public static fields of one abstract class, with no methods
 * and no logic beyond the initial assignments. Callers read a field by name to get its number, so
 * the name is the handle code refers to and the value is what gets passed on. Values rise strictly
 * from 2131230720 at the top to 2131231324 at the bottom, which means no two fields share a value
 * and any number here identifies at most one name. None of the fields is final, so each read
 * happens at run time against this class's single shared static state, and any assignment to a
 * field is seen by every later reader.
 */
package app.res;

/**
 * Declared abstract with no explicit constructor, so it cannot be created with new, and no
 * instance is needed because every member is static. A subclass would not get its own copies of
 * these fields: it would read and write the same static slots, so changes made through a subclass
 * name still change the values all other callers see.
 */
public abstract class DrawableIds {
    /**
     * Not being final, this field is not a constant variable, so callers cannot use it as a switch
     * case label or an annotation value, and the first read of any field here triggers
     * initialization of this class. The fields are also not volatile, so a write made on one
     * thread is only guaranteed visible to another thread through some other happens-before
     * ordering. This field starts a run of 79 fields covering 2131230720 through 2131230798 with
     * no value skipped.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230720;
    public static int abc_action_bar_item_background_material = 2131230721;
    public static int abc_btn_borderless_material = 2131230722;
    public static int abc_btn_check_material = 2131230723;
    /**
     * Names are in character-by-character order, and '_' sorts before lowercase letters. That is
     * why a name that only adds a suffix, like this _anim field, sits directly after its shorter
     * base name and takes the next value, 2131230724 after 2131230723.
     */
    public static int abc_btn_check_material_anim = 2131230724;
    /**
     * The two frame fields here and on the next line take adjacent values, 2131230725 and
     * 2131230726, because 000 sorts before 015. The same holds for the radio pair at 2131230731
     * and 2131230732 and the scrubber pair at 2131230774 and 2131230775.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 2131230725;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230726;
    public static int abc_btn_colored_material = 2131230727;
    public static int abc_btn_default_mtrl_shape = 2131230728;
    public static int abc_btn_radio_material = 2131230729;
    public static int abc_btn_radio_material_anim = 2131230730;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230731;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230732;
    /**
     * The _00001 and _00012 suffixes are compared as text rather than as numbers, so the zero
     * padding is what keeps them in this order. The values 2131230733 and 2131230734 follow that
     * text order.
     */
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230733;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230734;
    public static int abc_cab_background_internal_bg = 2131230735;
    public static int abc_cab_background_top_material = 2131230736;
    public static int abc_cab_background_top_mtrl_alpha = 2131230737;
    public static int abc_control_background_material = 2131230738;
    public static int abc_dialog_material_background = 2131230739;
    public static int abc_edit_text_material = 2131230740;
    public static int abc_ic_ab_back_material = 2131230741;
    /**
     * abc_ic_ab_back_material comes before abc_ic_arrow_drop_right_black_24dp because "ab_" and
     * "ar" differ at their second letter, and 'b' sorts before 'r'. The two values, 2131230741 and
     * 2131230742, follow that order.
     */
    public static int abc_ic_arrow_drop_right_black_24dp = 2131230742;
    public static int abc_ic_clear_material = 2131230743;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131230744;
    public static int abc_ic_go_search_api_material = 2131230745;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230746;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131230747;
    public static int abc_ic_menu_overflow_material = 2131230748;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230749;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131230750;
    public static int abc_ic_menu_share_mtrl_alpha = 2131230751;
    public static int abc_ic_search_api_material = 2131230752;
    public static int abc_ic_voice_search_api_material = 2131230753;
    public static int abc_item_background_holo_dark = 2131230754;
    public static int abc_item_background_holo_light = 2131230755;
    public static int abc_list_divider_material = 2131230756;
    public static int abc_list_divider_mtrl_alpha = 2131230757;
    public static int abc_list_focused_holo = 2131230758;
    public static int abc_list_longpressed_holo = 2131230759;
    public static int abc_list_pressed_holo_dark = 2131230760;
    public static int abc_list_pressed_holo_light = 2131230761;
    public static int abc_list_selector_background_transition_holo_dark = 2131230762;
    public static int abc_list_selector_background_transition_holo_light = 2131230763;
    public static int abc_list_selector_disabled_holo_dark = 2131230764;
    public static int abc_list_selector_disabled_holo_light = 2131230765;
    public static int abc_list_selector_holo_dark = 2131230766;
    public static int abc_list_selector_holo_light = 2131230767;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230768;
    public static int abc_popup_background_mtrl_mult = 2131230769;
    public static int abc_ratingbar_indicator_material = 2131230770;
    public static int abc_ratingbar_material = 2131230771;
    public static int abc_ratingbar_small_material = 2131230772;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131230773;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230774;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230775;
    public static int abc_scrubber_primary_mtrl_alpha = 2131230776;
    public static int abc_scrubber_track_mtrl_alpha = 2131230777;
    public static int abc_seekbar_thumb_material = 2131230778;
    public static int abc_seekbar_tick_mark_material = 2131230779;
    public static int abc_seekbar_track_material = 2131230780;
    public static int abc_spinner_mtrl_am_alpha = 2131230781;
    public static int abc_spinner_textfield_background_material = 2131230782;
    public static int abc_star_black_48dp = 2131230783;
    public static int abc_star_half_black_48dp = 2131230784;
    public static int abc_switch_thumb_material = 2131230785;
    public static int abc_switch_track_mtrl_alpha = 2131230786;
    public static int abc_tab_indicator_material = 2131230787;
    public static int abc_tab_indicator_mtrl_alpha = 2131230788;
    /**
     * abc_text_cursor_material and abc_text_select_handle_* come before the abc_textfield_*
     * entries, since '_' after "text" sorts before 'f'. The values keep rising by one straight
     * across that boundary, from 2131230792 to 2131230793.
     */
    public static int abc_text_cursor_material = 2131230789;
    public static int abc_text_select_handle_left_mtrl = 2131230790;
    public static int abc_text_select_handle_middle_mtrl = 2131230791;
    public static int abc_text_select_handle_right_mtrl = 2131230792;
    public static int abc_textfield_activated_mtrl_alpha = 2131230793;
    public static int abc_textfield_default_mtrl_alpha = 2131230794;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230795;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230796;
    public static int abc_textfield_search_material = 2131230797;
    /**
     * Ends the first unbroken run at 2131230798. No field in this class holds 2131230799, so the
     * next field starts at 2131230800. Code that walks these values by adding one each time will
     * reach a number that has no name here.
     */
    public static int abc_vector_test = 2131230798;
    /**
     * Starts a run of 83 consecutive values, 2131230800 through 2131230882, that continues
     * unbroken through the cast_ and common_ fields down to the last common_ entry.
     */
    public static int btn_checkbox_checked_mtrl = 2131230800;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230801;
    public static int btn_checkbox_unchecked_mtrl = 2131230802;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230803;
    public static int btn_radio_off_mtrl = 2131230804;
    public static int btn_radio_off_to_on_mtrl_animation = 2131230805;
    public static int btn_radio_on_mtrl = 2131230806;
    public static int btn_radio_on_to_off_mtrl_animation = 2131230807;
    /**
     * The cast_ prefixed fields take 56 consecutive values, 2131230808 through 2131230863, and
     * follow directly after btn_radio_on_to_off_mtrl_animation at 2131230807.
     */
    public static int cast_abc_scrubber_control_off_mtrl_alpha = 2131230808;
    public static int cast_abc_scrubber_control_to_pressed_mtrl_000 = 2131230809;
    public static int cast_abc_scrubber_control_to_pressed_mtrl_005 = 2131230810;
    public static int cast_abc_scrubber_primary_mtrl_alpha = 2131230811;
    public static int cast_album_art_placeholder = 2131230812;
    public static int cast_album_art_placeholder_large = 2131230813;
    public static int cast_expanded_controller_actionbar_bg_gradient_light = 2131230814;
    public static int cast_expanded_controller_bg_gradient_light = 2131230815;
    public static int cast_expanded_controller_live_indicator_drawable = 2131230816;
    public static int cast_expanded_controller_seekbar_thumb = 2131230817;
    public static int cast_expanded_controller_seekbar_track = 2131230818;
    /**
     * The cast_ic_expanded_controller_* entries run from 2131230819 to 2131230827. They are
     * ordered by their suffix text, so forward30 sorts ahead of mute and skip_previous ahead of
     * stop.
     */
    public static int cast_ic_expanded_controller_closed_caption = 2131230819;
    public static int cast_ic_expanded_controller_forward30 = 2131230820;
    public static int cast_ic_expanded_controller_mute = 2131230821;
    public static int cast_ic_expanded_controller_pause = 2131230822;
    public static int cast_ic_expanded_controller_play = 2131230823;
    public static int cast_ic_expanded_controller_rewind30 = 2131230824;
    public static int cast_ic_expanded_controller_skip_next = 2131230825;
    public static int cast_ic_expanded_controller_skip_previous = 2131230826;
    public static int cast_ic_expanded_controller_stop = 2131230827;
    /**
     * The cast_ic_mini_controller_* fields run from 2131230828 through 2131230839. A _large
     * variant comes directly after its base name, as pause at 2131230831 and pause_large at
     * 2131230832 show.
     */
    public static int cast_ic_mini_controller_closed_caption = 2131230828;
    public static int cast_ic_mini_controller_forward30 = 2131230829;
    public static int cast_ic_mini_controller_mute = 2131230830;
    public static int cast_ic_mini_controller_pause = 2131230831;
    public static int cast_ic_mini_controller_pause_large = 2131230832;
    public static int cast_ic_mini_controller_play = 2131230833;
    public static int cast_ic_mini_controller_play_large = 2131230834;
    public static int cast_ic_mini_controller_rewind30 = 2131230835;
    public static int cast_ic_mini_controller_skip_next = 2131230836;
    public static int cast_ic_mini_controller_skip_prev = 2131230837;
    public static int cast_ic_mini_controller_stop = 2131230838;
    public static int cast_ic_mini_controller_stop_large = 2131230839;
    /**
     * The three numbered notification fields take 2131230840, 2131230841 and 2131230842. So each
     * one's value is 2131230840 plus its trailing digit, for example _2 gives 2131230842.
     */
    public static int cast_ic_notification_0 = 2131230840;
    public static int cast_ic_notification_1 = 2131230841;
    public static int cast_ic_notification_2 = 2131230842;
    public static int cast_ic_notification_connecting = 2131230843;
    public static int cast_ic_notification_disconnect = 2131230844;
    public static int cast_ic_notification_forward = 2131230845;
    /**
     * Because the suffixes are compared as text, forward10 and forward30 sort after plain forward,
     * and rewind10 and rewind30 after plain rewind. That gives forward, forward10, forward30 the
     * values 2131230845, 2131230846, 2131230847.
     */
    public static int cast_ic_notification_forward10 = 2131230846;
    public static int cast_ic_notification_forward30 = 2131230847;
    public static int cast_ic_notification_on = 2131230848;
    public static int cast_ic_notification_pause = 2131230849;
    public static int cast_ic_notification_play = 2131230850;
    public static int cast_ic_notification_rewind = 2131230851;
    public static int cast_ic_notification_rewind10 = 2131230852;
    public static int cast_ic_notification_rewind30 = 2131230853;
    public static int cast_ic_notification_skip_next = 2131230854;
    public static int cast_ic_notification_skip_prev = 2131230855;
    public static int cast_ic_notification_small_icon = 2131230856;
    public static int cast_ic_notification_stop_live_stream = 2131230857;
    public static int cast_ic_stop_circle_filled_grey600 = 2131230858;
    public static int cast_ic_stop_circle_filled_white = 2131230859;
    public static int cast_mini_controller_gradient_light = 2131230860;
    public static int cast_mini_controller_progress_drawable = 2131230861;
    public static int cast_skip_ad_label_border = 2131230862;
    public static int cast_tooltip_background = 2131230863;
    /**
     * The common_ prefixed fields take the 19 values 2131230864 through 2131230882. Counted from
     * common_full_open_on_phone, each field's value is 2131230864 plus its position from zero.
     */
    public static int common_full_open_on_phone = 2131230864;
    /**
     * The sign-in entries come in groups, each with a base name and then its _focused, _normal and
     * _normal_background variants. Only the disabled entries stand alone. The icon dark group
     * takes 2131230865 to 2131230868, its disabled entry 2131230869, and its light group
     * 2131230870 to 2131230873. The text entries repeat that pattern from 2131230874 to
     * 2131230882.
     */
    public static int common_google_signin_btn_icon_dark = 2131230865;
    public static int common_google_signin_btn_icon_dark_focused = 2131230866;
    public static int common_google_signin_btn_icon_dark_normal = 2131230867;
    public static int common_google_signin_btn_icon_dark_normal_background = 2131230868;
    public static int common_google_signin_btn_icon_disabled = 2131230869;
    public static int common_google_signin_btn_icon_light = 2131230870;
    public static int common_google_signin_btn_icon_light_focused = 2131230871;
    public static int common_google_signin_btn_icon_light_normal = 2131230872;
    public static int common_google_signin_btn_icon_light_normal_background = 2131230873;
    public static int common_google_signin_btn_text_dark = 2131230874;
    public static int common_google_signin_btn_text_dark_focused = 2131230875;
    public static int common_google_signin_btn_text_dark_normal = 2131230876;
    public static int common_google_signin_btn_text_dark_normal_background = 2131230877;
    public static int common_google_signin_btn_text_disabled = 2131230878;
    public static int common_google_signin_btn_text_light = 2131230879;
    public static int common_google_signin_btn_text_light_focused = 2131230880;
    public static int common_google_signin_btn_text_light_normal = 2131230881;
    /**
     * Ends the run at 2131230882. The next field starts at 2131230964, so the 81 values from
     * 2131230883 through 2131230963 belong to no field in this class.
     */
    public static int common_google_signin_btn_text_light_normal_background = 2131230882;
    /**
     * This field and the next hold 2131230964 and 2131230965. The value 2131230966 is held by no
     * field, so the ic_ run below starts at 2131230967.
     */
    public static int googleg_disabled_color_18 = 2131230964;
    public static int googleg_standard_color_18 = 2131230965;
    /**
     * Starts a run of 43 consecutive values, 2131230967 through 2131231009, that covers the
     * ic_audiotrack, ic_call, checkbox, dialog and group fields.
     */
    public static int ic_audiotrack_dark = 2131230967;
    public static int ic_audiotrack_light = 2131230968;
    /**
     * The call fields are ordered answer, answer_low, answer_video, answer_video_low, decline,
     * decline_low. Each _low variant comes straight after its base and takes the next value, so
     * answer is 2131230969 and answer_low 2131230970.
     */
    public static int ic_call_answer = 2131230969;
    public static int ic_call_answer_low = 2131230970;
    public static int ic_call_answer_video = 2131230971;
    public static int ic_call_answer_video_low = 2131230972;
    public static int ic_call_decline = 2131230973;
    public static int ic_call_decline_low = 2131230974;
    public static int ic_checked_checkbox = 2131230975;
    public static int ic_dialog_close_dark = 2131230976;
    public static int ic_dialog_close_light = 2131230977;
    /**
     * Each ic_group_collapse_NN field equals 2131230978 plus NN for NN from 00 to 15. For example,
     * NN 07 gives 2131230985, matching ic_group_collapse_07, and NN 15 gives the run's last value,
     * 2131230993.
     */
    public static int ic_group_collapse_00 = 2131230978;
    public static int ic_group_collapse_01 = 2131230979;
    public static int ic_group_collapse_02 = 2131230980;
    public static int ic_group_collapse_03 = 2131230981;
    public static int ic_group_collapse_04 = 2131230982;
    public static int ic_group_collapse_05 = 2131230983;
    public static int ic_group_collapse_06 = 2131230984;
    public static int ic_group_collapse_07 = 2131230985;
    public static int ic_group_collapse_08 = 2131230986;
    public static int ic_group_collapse_09 = 2131230987;
    public static int ic_group_collapse_10 = 2131230988;
    public static int ic_group_collapse_11 = 2131230989;
    public static int ic_group_collapse_12 = 2131230990;
    public static int ic_group_collapse_13 = 2131230991;
    public static int ic_group_collapse_14 = 2131230992;
    public static int ic_group_collapse_15 = 2131230993;
    /**
     * Each ic_group_expand_NN field equals 2131230994 plus NN. Its 00 entry directly follows
     * collapse_15, whose value is 2131230993, and NN 15 gives 2131231009, which ends the ic_ run.
     */
    public static int ic_group_expand_00 = 2131230994;
    public static int ic_group_expand_01 = 2131230995;
    public static int ic_group_expand_02 = 2131230996;
    public static int ic_group_expand_03 = 2131230997;
    public static int ic_group_expand_04 = 2131230998;
    public static int ic_group_expand_05 = 2131230999;
    public static int ic_group_expand_06 = 2131231000;
    public static int ic_group_expand_07 = 2131231001;
    public static int ic_group_expand_08 = 2131231002;
    public static int ic_group_expand_09 = 2131231003;
    public static int ic_group_expand_10 = 2131231004;
    public static int ic_group_expand_11 = 2131231005;
    public static int ic_group_expand_12 = 2131231006;
    public static int ic_group_expand_13 = 2131231007;
    public static int ic_group_expand_14 = 2131231008;
    /**
     * Ends the run at 2131231009. No field holds 2131231010, and the next field starts at
     * 2131231011.
     */
    public static int ic_group_expand_15 = 2131231009;
    /**
     * Starts a run of 149 consecutive values, 2131231011 through 2131231159. Within it, the dark
     * and light variants come in pairs, and the _dark name always takes the lower, odd value. For
     * example, pause_dark is 2131231011 and pause_light is 2131231012.
     */
    public static int ic_media_pause_dark = 2131231011;
    public static int ic_media_pause_light = 2131231012;
    public static int ic_media_play_dark = 2131231013;
    public static int ic_media_play_light = 2131231014;
    public static int ic_media_stop_dark = 2131231015;
    public static int ic_media_stop_light = 2131231016;
    /**
     * For NN from 00 to 30, ic_mr_button_connected_NN_dark equals 2131231017 plus 2 times NN, and
     * its _light partner is one higher. For example, NN 15 gives 2131231047 for dark and
     * 2131231048 for light. The 31 frames fill 62 values, ending at 2131231078.
     */
    public static int ic_mr_button_connected_00_dark = 2131231017;
    public static int ic_mr_button_connected_00_light = 2131231018;
    public static int ic_mr_button_connected_01_dark = 2131231019;
    public static int ic_mr_button_connected_01_light = 2131231020;
    public static int ic_mr_button_connected_02_dark = 2131231021;
    public static int ic_mr_button_connected_02_light = 2131231022;
    public static int ic_mr_button_connected_03_dark = 2131231023;
    public static int ic_mr_button_connected_03_light = 2131231024;
    public static int ic_mr_button_connected_04_dark = 2131231025;
    public static int ic_mr_button_connected_04_light = 2131231026;
    public static int ic_mr_button_connected_05_dark = 2131231027;
    public static int ic_mr_button_connected_05_light = 2131231028;
    public static int ic_mr_button_connected_06_dark = 2131231029;
    public static int ic_mr_button_connected_06_light = 2131231030;
    public static int ic_mr_button_connected_07_dark = 2131231031;
    public static int ic_mr_button_connected_07_light = 2131231032;
    public static int ic_mr_button_connected_08_dark = 2131231033;
    public static int ic_mr_button_connected_08_light = 2131231034;
    public static int ic_mr_button_connected_09_dark = 2131231035;
    public static int ic_mr_button_connected_09_light = 2131231036;
    public static int ic_mr_button_connected_10_dark = 2131231037;
    public static int ic_mr_button_connected_10_light = 2131231038;
    public static int ic_mr_button_connected_11_dark = 2131231039;
    public static int ic_mr_button_connected_11_light = 2131231040;
    public static int ic_mr_button_connected_12_dark = 2131231041;
    public static int ic_mr_button_connected_12_light = 2131231042;
    public static int ic_mr_button_connected_13_dark = 2131231043;
    public static int ic_mr_button_connected_13_light = 2131231044;
    public static int ic_mr_button_connected_14_dark = 2131231045;
    public static int ic_mr_button_connected_14_light = 2131231046;
    public static int ic_mr_button_connected_15_dark = 2131231047;
    public static int ic_mr_button_connected_15_light = 2131231048;
    public static int ic_mr_button_connected_16_dark = 2131231049;
    public static int ic_mr_button_connected_16_light = 2131231050;
    public static int ic_mr_button_connected_17_dark = 2131231051;
    public static int ic_mr_button_connected_17_light = 2131231052;
    public static int ic_mr_button_connected_18_dark = 2131231053;
    public static int ic_mr_button_connected_18_light = 2131231054;
    public static int ic_mr_button_connected_19_dark = 2131231055;
    public static int ic_mr_button_connected_19_light = 2131231056;
    public static int ic_mr_button_connected_20_dark = 2131231057;
    public static int ic_mr_button_connected_20_light = 2131231058;
    public static int ic_mr_button_connected_21_dark = 2131231059;
    public static int ic_mr_button_connected_21_light = 2131231060;
    public static int ic_mr_button_connected_22_dark = 2131231061;
    public static int ic_mr_button_connected_22_light = 2131231062;
    public static int ic_mr_button_connected_23_dark = 2131231063;
    public static int ic_mr_button_connected_23_light = 2131231064;
    public static int ic_mr_button_connected_24_dark = 2131231065;
    public static int ic_mr_button_connected_24_light = 2131231066;
    public static int ic_mr_button_connected_25_dark = 2131231067;
    public static int ic_mr_button_connected_25_light = 2131231068;
    public static int ic_mr_button_connected_26_dark = 2131231069;
    public static int ic_mr_button_connected_26_light = 2131231070;
    public static int ic_mr_button_connected_27_dark = 2131231071;
    public static int ic_mr_button_connected_27_light = 2131231072;
    public static int ic_mr_button_connected_28_dark = 2131231073;
    public static int ic_mr_button_connected_28_light = 2131231074;
    public static int ic_mr_button_connected_29_dark = 2131231075;
    public static int ic_mr_button_connected_29_light = 2131231076;
    public static int ic_mr_button_connected_30_dark = 2131231077;
    public static int ic_mr_button_connected_30_light = 2131231078;
    /**
     * For NN from 00 to 30, ic_mr_button_connecting_NN_dark equals 2131231079 plus 2 times NN, and
     * _light is one higher. For example, NN 30 gives 2131231139 for dark and 2131231140 for light.
     * Frame 00 follows straight after connected_30_light at 2131231078.
     */
    public static int ic_mr_button_connecting_00_dark = 2131231079;
    public static int ic_mr_button_connecting_00_light = 2131231080;
    public static int ic_mr_button_connecting_01_dark = 2131231081;
    public static int ic_mr_button_connecting_01_light = 2131231082;
    public static int ic_mr_button_connecting_02_dark = 2131231083;
    public static int ic_mr_button_connecting_02_light = 2131231084;
    public static int ic_mr_button_connecting_03_dark = 2131231085;
    public static int ic_mr_button_connecting_03_light = 2131231086;
    public static int ic_mr_button_connecting_04_dark = 2131231087;
    public static int ic_mr_button_connecting_04_light = 2131231088;
    public static int ic_mr_button_connecting_05_dark = 2131231089;
    public static int ic_mr_button_connecting_05_light = 2131231090;
    public static int ic_mr_button_connecting_06_dark = 2131231091;
    public static int ic_mr_button_connecting_06_light = 2131231092;
    public static int ic_mr_button_connecting_07_dark = 2131231093;
    public static int ic_mr_button_connecting_07_light = 2131231094;
    public static int ic_mr_button_connecting_08_dark = 2131231095;
    public static int ic_mr_button_connecting_08_light = 2131231096;
    public static int ic_mr_button_connecting_09_dark = 2131231097;
    public static int ic_mr_button_connecting_09_light = 2131231098;
    public static int ic_mr_button_connecting_10_dark = 2131231099;
    public static int ic_mr_button_connecting_10_light = 2131231100;
    public static int ic_mr_button_connecting_11_dark = 2131231101;
    public static int ic_mr_button_connecting_11_light = 2131231102;
    public static int ic_mr_button_connecting_12_dark = 2131231103;
    public static int ic_mr_button_connecting_12_light = 2131231104;
    public static int ic_mr_button_connecting_13_dark = 2131231105;
    public static int ic_mr_button_connecting_13_light = 2131231106;
    public static int ic_mr_button_connecting_14_dark = 2131231107;
    public static int ic_mr_button_connecting_14_light = 2131231108;
    public static int ic_mr_button_connecting_15_dark = 2131231109;
    public static int ic_mr_button_connecting_15_light = 2131231110;
    public static int ic_mr_button_connecting_16_dark = 2131231111;
    public static int ic_mr_button_connecting_16_light = 2131231112;
    public static int ic_mr_button_connecting_17_dark = 2131231113;
    public static int ic_mr_button_connecting_17_light = 2131231114;
    public static int ic_mr_button_connecting_18_dark = 2131231115;
    public static int ic_mr_button_connecting_18_light = 2131231116;
    public static int ic_mr_button_connecting_19_dark = 2131231117;
    public static int ic_mr_button_connecting_19_light = 2131231118;
    public static int ic_mr_button_connecting_20_dark = 2131231119;
    public static int ic_mr_button_connecting_20_light = 2131231120;
    public static int ic_mr_button_connecting_21_dark = 2131231121;
    public static int ic_mr_button_connecting_21_light = 2131231122;
    public static int ic_mr_button_connecting_22_dark = 2131231123;
    public static int ic_mr_button_connecting_22_light = 2131231124;
    public static int ic_mr_button_connecting_23_dark = 2131231125;
    public static int ic_mr_button_connecting_23_light = 2131231126;
    public static int ic_mr_button_connecting_24_dark = 2131231127;
    public static int ic_mr_button_connecting_24_light = 2131231128;
    public static int ic_mr_button_connecting_25_dark = 2131231129;
    public static int ic_mr_button_connecting_25_light = 2131231130;
    public static int ic_mr_button_connecting_26_dark = 2131231131;
    public static int ic_mr_button_connecting_26_light = 2131231132;
    public static int ic_mr_button_connecting_27_dark = 2131231133;
    public static int ic_mr_button_connecting_27_light = 2131231134;
    public static int ic_mr_button_connecting_28_dark = 2131231135;
    public static int ic_mr_button_connecting_28_light = 2131231136;
    public static int ic_mr_button_connecting_29_dark = 2131231137;
    public static int ic_mr_button_connecting_29_light = 2131231138;
    public static int ic_mr_button_connecting_30_dark = 2131231139;
    public static int ic_mr_button_connecting_30_light = 2131231140;
    /**
     * The disabled and disconnected fields keep the pattern of dark first with the lower value,
     * from 2131231141 to 2131231144. ic_mr_button_grey and the wifi pair then follow at 2131231145
     * to 2131231147.
     */
    public static int ic_mr_button_disabled_dark = 2131231141;
    public static int ic_mr_button_disabled_light = 2131231142;
    public static int ic_mr_button_disconnected_dark = 2131231143;
    public static int ic_mr_button_disconnected_light = 2131231144;
    public static int ic_mr_button_grey = 2131231145;
    public static int ic_mr_wifi_icon_dark = 2131231146;
    public static int ic_mr_wifi_icon_light = 2131231147;
    public static int ic_stat_cloud_done = 2131231148;
    public static int ic_stat_cloud_download = 2131231149;
    public static int ic_stat_error = 2131231150;
    public static int ic_unchecked_checkbox = 2131231151;
    public static int ic_vol_mute = 2131231152;
    /**
     * The speaker, speaker_group and tv volume fields do not sit next to their dark and light
     * partners. Name order places speaker_dark before speaker_group_dark, and speaker_light only
     * after both group entries, which gives 2131231153, 2131231154, 2131231155, 2131231156.
     */
    public static int ic_vol_type_speaker_dark = 2131231153;
    public static int ic_vol_type_speaker_group_dark = 2131231154;
    public static int ic_vol_type_speaker_group_light = 2131231155;
    public static int ic_vol_type_speaker_light = 2131231156;
    public static int ic_vol_type_tv_dark = 2131231157;
    public static int ic_vol_type_tv_light = 2131231158;
    /**
     * Ends the run at 2131231159. The next field starts at 2131231237, so the 77 values from
     * 2131231160 through 2131231236 belong to no field in this class.
     */
    public static int ic_vol_unmute = 2131231159;
    /**
     * Starts a run of 30 consecutive values, 2131231237 through 2131231266, that covers every mr_
     * prefixed field.
     */
    public static int mr_button_connected_dark = 2131231237;
    public static int mr_button_connected_light = 2131231238;
    public static int mr_button_connecting_dark = 2131231239;
    public static int mr_button_connecting_light = 2131231240;
    /**
     * mr_button_dark_static sorts after mr_button_dark but before mr_button_light, because the two
     * names first differ at 'd' versus 'l'. That gives mr_button_dark 2131231241, the static dark
     * entry 2131231242, and mr_button_light 2131231243.
     */
    public static int mr_button_dark = 2131231241;
    public static int mr_button_dark_static = 2131231242;
    public static int mr_button_light = 2131231243;
    public static int mr_button_light_static = 2131231244;
    public static int mr_cast_checkbox = 2131231245;
    public static int mr_cast_group_seekbar_track = 2131231246;
    public static int mr_cast_mute_button = 2131231247;
    public static int mr_cast_route_seekbar_track = 2131231248;
    public static int mr_cast_stop = 2131231249;
    public static int mr_cast_thumb = 2131231250;
    public static int mr_dialog_close_dark = 2131231251;
    public static int mr_dialog_close_light = 2131231252;
    public static int mr_dialog_material_background_dark = 2131231253;
    public static int mr_dialog_material_background_light = 2131231254;
    public static int mr_group_collapse = 2131231255;
    public static int mr_group_expand = 2131231256;
    public static int mr_media_pause_dark = 2131231257;
    public static int mr_media_pause_light = 2131231258;
    public static int mr_media_play_dark = 2131231259;
    public static int mr_media_play_light = 2131231260;
    public static int mr_media_stop_dark = 2131231261;
    public static int mr_media_stop_light = 2131231262;
    public static int mr_vol_type_audiotrack_dark = 2131231263;
    public static int mr_vol_type_audiotrack_light = 2131231264;
    public static int mr_wifi_icon_dark = 2131231265;
    public static int mr_wifi_icon_light = 2131231266;
    /**
     * The notification_ fields take 2131231267 through 2131231278.
     * notify_panel_notification_icon_bg then follows at 2131231279, because "notif" followed by
     * 'i' sorts before "notif" followed by 'y'.
     */
    public static int notification_action_background = 2131231267;
    public static int notification_bg = 2131231268;
    public static int notification_bg_low = 2131231269;
    public static int notification_bg_low_normal = 2131231270;
    public static int notification_bg_low_pressed = 2131231271;
    public static int notification_bg_normal = 2131231272;
    public static int notification_bg_normal_pressed = 2131231273;
    public static int notification_icon_background = 2131231274;
    public static int notification_oversize_large_icon_bg = 2131231275;
    public static int notification_template_icon_bg = 2131231276;
    public static int notification_template_icon_low_bg = 2131231277;
    public static int notification_tile_bg = 2131231278;
    /**
     * Ends the run at 2131231279. No field holds 2131231280, so the quantum_ fields start at
     * 2131231281.
     */
    public static int notify_panel_notification_icon_bg = 2131231279;
    /**
     * Starts a run of 44 consecutive values, 2131231281 through 2131231324: 41 quantum_ fields,
     * then test_level_drawable and the two tooltip frames. Each size variant keeps its place in
     * text order, so grey600_36 sorts before white_24, and white_24 before white_36.
     */
    public static int quantum_ic_art_track_grey600_48 = 2131231281;
    public static int quantum_ic_bigtop_updates_white_24 = 2131231282;
    public static int quantum_ic_cast_connected_white_24 = 2131231283;
    public static int quantum_ic_cast_white_36 = 2131231284;
    public static int quantum_ic_clear_white_24 = 2131231285;
    public static int quantum_ic_closed_caption_grey600_36 = 2131231286;
    public static int quantum_ic_closed_caption_white_36 = 2131231287;
    /**
     * forward_10 sorts before forward_30 because the digit 1 sorts before 3. replay_10 likewise
     * comes before the replay_30 entries, and plain replay_white_24 comes after them, since
     * "replay_1" and "replay_3" sort before "replay_w".
     */
    public static int quantum_ic_forward_10_white_24 = 2131231288;
    public static int quantum_ic_forward_30_grey600_36 = 2131231289;
    public static int quantum_ic_forward_30_white_24 = 2131231290;
    public static int quantum_ic_forward_30_white_36 = 2131231291;
    public static int quantum_ic_keyboard_arrow_down_white_36 = 2131231292;
    public static int quantum_ic_pause_circle_filled_grey600_36 = 2131231293;
    public static int quantum_ic_pause_circle_filled_white_36 = 2131231294;
    public static int quantum_ic_pause_grey600_36 = 2131231295;
    public static int quantum_ic_pause_grey600_48 = 2131231296;
    public static int quantum_ic_pause_white_24 = 2131231297;
    public static int quantum_ic_play_arrow_grey600_36 = 2131231298;
    public static int quantum_ic_play_arrow_grey600_48 = 2131231299;
    public static int quantum_ic_play_arrow_white_24 = 2131231300;
    public static int quantum_ic_play_circle_filled_grey600_36 = 2131231301;
    public static int quantum_ic_play_circle_filled_white_36 = 2131231302;
    public static int quantum_ic_refresh_white_24 = 2131231303;
    public static int quantum_ic_replay_10_white_24 = 2131231304;
    public static int quantum_ic_replay_30_grey600_36 = 2131231305;
    public static int quantum_ic_replay_30_white_24 = 2131231306;
    public static int quantum_ic_replay_30_white_36 = 2131231307;
    public static int quantum_ic_replay_white_24 = 2131231308;
    public static int quantum_ic_skip_next_grey600_36 = 2131231309;
    public static int quantum_ic_skip_next_white_24 = 2131231310;
    public static int quantum_ic_skip_next_white_36 = 2131231311;
    public static int quantum_ic_skip_previous_grey600_36 = 2131231312;
    public static int quantum_ic_skip_previous_white_24 = 2131231313;
    public static int quantum_ic_skip_previous_white_36 = 2131231314;
    public static int quantum_ic_stop_grey600_36 = 2131231315;
    public static int quantum_ic_stop_grey600_48 = 2131231316;
    public static int quantum_ic_stop_white_24 = 2131231317;
    public static int quantum_ic_volume_off_grey600_36 = 2131231318;
    public static int quantum_ic_volume_off_white_36 = 2131231319;
    public static int quantum_ic_volume_up_grey600_36 = 2131231320;
    public static int quantum_ic_volume_up_white_36 = 2131231321;
    public static int test_level_drawable = 2131231322;
    public static int tooltip_frame_dark = 2131231323;
    /**
     * Holds the largest value, 2131231324, which is 604 above the first field's 2131230720. The
     * 443 fields therefore cover 605 possible values, and the 162 not used are exactly the six
     * skips noted above: 1, 81, 1, 1, 77 and 1. The gap to Integer.MAX_VALUE is 16252323, so
     * adding that much or more to this value in int arithmetic wraps around to a negative number.
     */
    public static int tooltip_frame_light = 2131231324;
}
