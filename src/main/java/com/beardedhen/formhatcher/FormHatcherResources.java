/*
 * Holds the integer ids by which the rest of the program names its resources, grouped by kind into
 * nested classes for lists, quantity texts, attributes, flags, images, sizes, animations, texts,
 * layouts, integers, styles, colours and views. Every member is static and final, so the outer
 * class has no instance state, no methods and no order of calls. Within each group every value
 * shares one upper 16-bit half, and that half differs from group to group, so an id from one group
 * can never equal an id from another. The Styleable group ties the Attr ids together: each int
 * array lists attribute ids, and each plain int beside it is a position in one of those arrays.
 */
package com.beardedhen.formhatcher;

/**
 * Declares nothing of its own beyond the nested groups. Each int field below is public static
 * final with a constant initializer, so Java treats it as a compile-time constant and copies its
 * value into every class that reads it. A changed value therefore reaches a caller only once that
 * caller is recompiled. The same rule lets these ints serve as case labels in a switch, which the
 * int[] arrays in Styleable cannot, because an array is not a constant expression.
 */
public final class FormHatcherResources {
  /**
   * Ids of list resources, all in the 0x7f0c range, with low halves 0x0000 to 0x0009 across ten
   * fields and no value used twice. Fields are declared in name order, not value order, so the
   * last line does not show the highest value; the next unused one here would be 0x7f0c000a. The
   * id is only a handle, and the list items themselves do not appear in this file.
   */
  public static final class Array {
    /**
     * The same arithmetic holds for every id in this file: 0x7f0c0000 is 0x7f0c times 65536, which
     * is 2131492864 in decimal. That is the form the value takes when it is printed as a plain
     * int, which helps when matching a logged number to a field.
     */
    public static final int help_tips_default=0x7f0c0000;
    public static final int options_countries=0x7f0c0006;
    public static final int options_gender=0x7f0c0004;
    public static final int options_gender_short=0x7f0c0005;
    public static final int options_titles_long=0x7f0c0008;
    public static final int options_titles_short=0x7f0c0007;
    public static final int options_uk_surnames=0x7f0c0009;
    /**
     * The three yes/no ids take 0x0001 to 0x0003 in the order yes_no_na, yes_no, yes_no_short,
     * which is not their declaration order. Nothing in this file links one to another, so each
     * must be named on its own rather than reached from a neighbour by adding one.
     */
    public static final int options_yes_no=0x7f0c0002;
    public static final int options_yes_no_na=0x7f0c0001;
    public static final int options_yes_no_short=0x7f0c0003;
  }
  /**
   * Ids of quantity-dependent texts, in the 0x7f0d range with low halves 0x0000 to 0x0004. Two of
   * its five names, list_delete_confirmation_prompt and sync_status_upload_failure, also appear in
   * String with other values. So the enclosing group, not the bare name, decides which resource a
   * caller gets, and an unqualified import of both groups would make the shared names ambiguous.
   */
  public static final class Plural {
    /**
     * Has the same name as String.list_delete_confirmation_prompt but a different value:
     * 0x7f0d0000 here against 0x7f070078 there. Code that needs the count-aware form must qualify
     * the name with Plural.
     */
    public static final int list_delete_confirmation_prompt=0x7f0d0000;
    public static final int sync_status_defs_download_failure=0x7f0d0003;
    /**
     * String holds sync_status_download_failure_with_timeout but no
     * sync_status_defs_download_failure_with_timeout. This id therefore has no plain-text
     * counterpart under the same name.
     */
    public static final int sync_status_defs_download_failure_with_timeout=0x7f0d0004;
    public static final int sync_status_form_download_failure=0x7f0d0002;
    /**
     * Matches String.sync_status_upload_failure by name only: 0x7f0d0001 here against 0x7f0700b0
     * there. String also has an upload_failure_with_timeout entry at 0x7f0700b1 that has no
     * counterpart in this group.
     */
    public static final int sync_status_upload_failure=0x7f0d0001;
  }
  /**
   * Ids of custom attributes: 50 fields whose low halves run from 0x0000 to 0x0031 with no gap.
   * The Styleable arrays are built from these values, and each array entry in the 0x7f01 range
   * equals exactly one field here; for example, Styleable.MaskedEditText[0] is 0x7f010008, the
   * value of mask. The arrays hold literal numbers, not references to these fields, so changing a
   * value here leaves every array unchanged until the array is edited to match.
   */
  public static final class Attr {
    public static final int abbreviated=0x7f010031;
    public static final int activityBackground=0x7f01002a;
    public static final int aspectRatioX=0x7f010002;
    public static final int aspectRatioY=0x7f010003;
    public static final int behindOffset=0x7f01001d;
    public static final int behindScrollScale=0x7f01001f;
    public static final int behindWidth=0x7f01001e;
    public static final int dragView=0x7f010018;
    /**
     * The six fact_ attributes take 0x000b to 0x0010 in the order mainIcon, mainIconColor,
     * overlayOnIcon, overlayOffIcon, overlayOnIconColor, overlayOffIconColor.
     * Styleable.FontAwesomeCompoundText lists them in that same numeric order, which is why its
     * overlayOffIcon position is 3 while overlayOnIconColor is 4.
     */
    public static final int fact_mainIcon=0x7f01000b;
    public static final int fact_mainIconColor=0x7f01000c;
    public static final int fact_overlayOffIcon=0x7f01000e;
    public static final int fact_overlayOffIconColor=0x7f010010;
    public static final int fact_overlayOnIcon=0x7f01000d;
    public static final int fact_overlayOnIconColor=0x7f01000f;
    public static final int fadeColor=0x7f010016;
    public static final int fadeDegree=0x7f010025;
    public static final int fadeEnabled=0x7f010024;
    /**
     * fatIcon (0x7f01002f) and fat_icon (0x7f01000a) are two separate attributes despite their
     * similar names. Styleable.HomeTabButton uses fatIcon at position 1, while
     * Styleable.FontAwesomeText uses fat_icon at position 0. Writing one where the other is meant
     * would refer to a different id and find no value under the expected one.
     */
    public static final int fatIcon=0x7f01002f;
    public static final int fat_icon=0x7f01000a;
    public static final int fixAspectRatio=0x7f010001;
    public static final int flingVelocity=0x7f010017;
    public static final int format=0x7f010006;
    public static final int formatListId=0x7f010007;
    public static final int guidelines=0x7f010000;
    /**
     * headerBackgroundColour, headerIconColour and activityBackground take 0x0028 to 0x002a and
     * appear in none of the Styleable arrays in this file. No position constant exists for them,
     * so none of the Styleable indices can be used to read them.
     */
    public static final int headerBackgroundColour=0x7f010028;
    public static final int headerIconColour=0x7f010029;
    public static final int imageResource=0x7f010004;
    public static final int leftIcon=0x7f010011;
    public static final int leftIconDrawable=0x7f01002c;
    /**
     * leftIconText, leftIconDrawable, rightIconText and rightIconDrawable take the consecutive
     * values 0x002b to 0x002e. Styleable.ButtonWithIcons holds them at positions 1 to 4 in that
     * order, after a leading entry at position 0 that is not an Attr value.
     */
    public static final int leftIconText=0x7f01002b;
    public static final int mandatory=0x7f010005;
    public static final int mask=0x7f010008;
    public static final int mode=0x7f01001a;
    public static final int overlay=0x7f010019;
    public static final int panelHeight=0x7f010013;
    public static final int paralaxOffset=0x7f010015;
    public static final int rightIcon=0x7f010012;
    public static final int rightIconDrawable=0x7f01002e;
    public static final int rightIconText=0x7f01002d;
    public static final int selectorDrawable=0x7f010027;
    public static final int selectorEnabled=0x7f010026;
    public static final int shadowDrawable=0x7f010022;
    public static final int shadowHeight=0x7f010014;
    public static final int shadowWidth=0x7f010023;
    public static final int showReportSummary=0x7f010030;
    public static final int tabcontent=0x7f010009;
    public static final int touchModeAbove=0x7f010020;
    public static final int touchModeBehind=0x7f010021;
    public static final int viewAbove=0x7f01001b;
    public static final int viewBehind=0x7f01001c;
  }
  /**
   * Ids of boolean resources in the 0x7f09 range, with low halves 0x0000 to 0x0004. A field holds
   * only the id, never the flag: allow_exports is 0x7f090004 whatever value is configured for it.
   * So a test such as allow_exports != 0 is always true and says nothing about exports; the true
   * or false value has to be resolved through the id.
   */
  public static final class Bool {
    /**
     * Nonzero like every id in this file. The smallest id value here is 0x7f010000, so code that
     * uses 0 to mean "no resource" can never mistake it for one of these ids, though 0 does occur
     * as a position in Styleable.
     */
    public static final int allow_exports=0x7f090004;
    public static final int display_tab_on_two_lines=0x7f090002;
    public static final int fom_lite=0x7f090003;
    public static final int report_bar_vertical_text=0x7f090000;
    public static final int signature_full_screen_capture=0x7f090001;
  }
  /**
   * Ids of image resources: 93 fields whose values rise by one per line, from 0x7f020000 for
   * above_shadow to 0x7f02005c for white_border. In this group name order and value order agree. A
   * new name that sorts between two existing ones could not take a value between theirs without
   * renumbering, though nothing in this file depends on the two orders matching.
   */
  public static final class Drawable2 {
    public static final int above_shadow=0x7f020000;
    public static final int activity_bg=0x7f020001;
    public static final int arrows=0x7f020002;
    public static final int audio_dialog_bg=0x7f020003;
    public static final int below_shadow=0x7f020004;
    public static final int btn_radio_off=0x7f020005;
    public static final int cancel=0x7f020006;
    public static final int checkbox_empty=0x7f020007;
    public static final int checkbox_ticked=0x7f020008;
    public static final int compose_grid_cell_bg=0x7f020009;
    public static final int confirm=0x7f02000a;
    public static final int definition_list_bg=0x7f02000b;
    public static final int dot_critical=0x7f02000c;
    public static final int dot_error=0x7f02000d;
    public static final int dot_mandatory=0x7f02000e;
    public static final int dot_warning=0x7f02000f;
    public static final int dotted_line=0x7f020010;
    public static final int editbox_active_border=0x7f020011;
    public static final int editbox_bg=0x7f020012;
    public static final int editbox_border=0x7f020013;
    public static final int editbox_read_only_border=0x7f020014;
    public static final int field_no_problems_bg=0x7f020015;
    /**
     * flag_fr, flag_fr_goto, flag_uk and flag_uk_goto take 0x0016 to 0x0019, with each plain flag
     * followed one step later by its _goto partner. Any code that adds one to a flag id to reach
     * its partner would depend on this spacing holding.
     */
    public static final int flag_fr=0x7f020016;
    public static final int flag_fr_goto=0x7f020017;
    public static final int flag_uk=0x7f020018;
    public static final int flag_uk_goto=0x7f020019;
    public static final int fom_launcher=0x7f02001a;
    public static final int form_error_message_bg=0x7f02001b;
    public static final int form_table_border=0x7f02001c;
    public static final int general_fade_on_press_bg=0x7f02001d;
    public static final int guidance_bg=0x7f02001e;
    public static final int header_icon_bg=0x7f02001f;
    public static final int header_logo=0x7f020020;
    public static final int home_tab_bg=0x7f020021;
    public static final int home_tab_selected=0x7f020022;
    public static final int home_tab_unselected=0x7f020023;
    public static final int ic_action_search=0x7f020024;
    public static final int ic_launcher=0x7f020025;
    public static final int image_editor_button_bg=0x7f020026;
    public static final int load_more=0x7f020027;
    public static final int media_pause=0x7f020028;
    public static final int media_play=0x7f020029;
    public static final int media_play_button=0x7f02002a;
    public static final int media_play_grey=0x7f02002b;
    public static final int media_play_white=0x7f02002c;
    public static final int media_record=0x7f02002d;
    public static final int media_stop=0x7f02002e;
    public static final int media_stop_button=0x7f02002f;
    public static final int media_stop_grey=0x7f020030;
    public static final int media_stop_white=0x7f020031;
    public static final int media_volume=0x7f020032;
    public static final int media_volume_white=0x7f020033;
    public static final int menu_item_container_bg=0x7f020034;
    public static final int menu_item_selected_border=0x7f020035;
    public static final int menu_item_unselected_border=0x7f020036;
    public static final int photo_colour_bg=0x7f020037;
    public static final int photo_placeholder_bg=0x7f020038;
    public static final int progress_bg=0x7f020039;
    /**
     * The radio_button_ images run from 0x003a to 0x0046. They cover a base dot and critical,
     * error and warning dots, plus off, on and pressed images, with critical, error and warning
     * variants of on and pressed. The same three suffixes reappear in the dot_ images above and in
     * the Color2 reporting_level_ ids, but each group keeps its own numbers.
     */
    public static final int radio_button_critcial_dot=0x7f02003a;
    public static final int radio_button_dot=0x7f02003b;
    public static final int radio_button_error_dot=0x7f02003c;
    public static final int radio_button_off=0x7f02003d;
    public static final int radio_button_on=0x7f02003e;
    public static final int radio_button_on_critical=0x7f02003f;
    public static final int radio_button_on_error=0x7f020040;
    public static final int radio_button_on_warning=0x7f020041;
    public static final int radio_button_pressed=0x7f020042;
    public static final int radio_button_pressed_critical=0x7f020043;
    public static final int radio_button_pressed_error=0x7f020044;
    public static final int radio_button_pressed_warning=0x7f020045;
    public static final int radio_button_warning_dot=0x7f020046;
    public static final int rating_stars=0x7f020047;
    public static final int record_list_bg=0x7f020048;
    public static final int record_list_bg_pressed=0x7f020049;
    public static final int record_list_bg_unpressed=0x7f02004a;
    public static final int recorded=0x7f02004b;
    public static final int recorded_tick=0x7f02004c;
    public static final int solid_line=0x7f02004d;
    public static final int star=0x7f02004e;
    public static final int star33=0x7f02004f;
    public static final int star33_blue=0x7f020050;
    public static final int star_empty=0x7f020051;
    public static final int star_empty33=0x7f020052;
    /**
     * Layout.tab_bg has the same name but the value 0x7f03004d. This one, 0x7f020053, is an image
     * id, so code inflating a layout by name needs the Layout version.
     */
    public static final int tab_bg=0x7f020053;
    public static final int table_cell_bg=0x7f020054;
    public static final int table_cell_pressed_bg=0x7f020055;
    public static final int table_cell_read_only_bg=0x7f020056;
    public static final int table_cell_unpressed_bg=0x7f020057;
    public static final int tick=0x7f020058;
    public static final int undo=0x7f020059;
    public static final int viewbox_border=0x7f02005a;
    public static final int wait_logo=0x7f02005b;
    public static final int white_border=0x7f02005c;
  }
  /**
   * Ids of size resources in the 0x7f0a range. A field is a handle, not a measurement:
   * text_size_default is 0x7f0a0017, not a text size. Only resolving the id through the resource
   * system yields the actual dimension, and sizes can change without any value here changing.
   */
  public static final class Dimen {
    public static final int column_component_separation=0x7f0a000c;
    public static final int compose_button_height=0x7f0a0005;
    /**
     * dialog_title also exists as Id.dialog_title with the value 0x7f05008e. This one, 0x7f0a004f,
     * names a size, while the Id entry names a view, and both compile to the same int type.
     */
    public static final int dialog_title=0x7f0a004f;
    public static final int display_image_container_size=0x7f0a0044;
    public static final int divider_bottom_margin=0x7f0a004b;
    public static final int divider_top_margin=0x7f0a004a;
    public static final int dropdown_height=0x7f0a005c;
    public static final int footer_outer_margin=0x7f0a0041;
    public static final int guidance_popup_height_margin=0x7f0a0010;
    public static final int guidance_popup_width_margin=0x7f0a000f;
    public static final int header_height=0x7f0a0040;
    public static final int header_icon_margin=0x7f0a003f;
    public static final int header_icon_width=0x7f0a003e;
    public static final int home_tab_banner_height_selected=0x7f0a0048;
    public static final int home_tab_banner_height_unselected=0x7f0a0049;
    public static final int home_tab_height=0x7f0a0047;
    public static final int image_viewer_padding_height=0x7f0a000e;
    public static final int image_viewer_padding_width=0x7f0a000d;
    public static final int image_viewer_toolbar_height=0x7f0a0015;
    public static final int image_viewer_toolbar_icon_size=0x7f0a0016;
    public static final int list_bar_height=0x7f0a0004;
    public static final int list_completeness_indicator_width=0x7f0a0000;
    public static final int list_forms_height=0x7f0a0042;
    public static final int list_indicator_bar_width=0x7f0a0003;
    public static final int list_item_padding=0x7f0a0002;
    public static final int list_item_paddingLeft=0x7f0a0001;
    public static final int list_search_box_width=0x7f0a0043;
    public static final int login_dialog_text_size=0x7f0a0051;
    public static final int login_dialog_width=0x7f0a0050;
    public static final int options_dialog_width=0x7f0a0053;
    public static final int padding_edit_page=0x7f0a003d;
    public static final int padding_field_vertical=0x7f0a003c;
    public static final int padding_form_row=0x7f0a0037;
    public static final int padding_form_sort_clock_left=0x7f0a0039;
    public static final int padding_form_sort_icons=0x7f0a0038;
    public static final int padding_global=0x7f0a0035;
    public static final int padding_header_icons=0x7f0a0036;
    public static final int padding_record_list_left=0x7f0a004c;
    public static final int padding_record_list_right=0x7f0a004d;
    public static final int padding_record_list_top_bottom=0x7f0a004e;
    /**
     * The four pen sizes hold the consecutive ids 0x0011 to 0x0014, running from small to
     * extra_large. Comparing the ids compares only their positions in this group; which size is
     * actually widest depends on the resolved dimensions.
     */
    public static final int pen_size_extra_large=0x7f0a0014;
    public static final int pen_size_large=0x7f0a0013;
    public static final int pen_size_medium=0x7f0a0012;
    public static final int pen_size_small=0x7f0a0011;
    public static final int progress_width_height=0x7f0a0052;
    public static final int radio_button_padding_left=0x7f0a0045;
    public static final int radio_button_padding_right=0x7f0a0046;
    public static final int report_summary_indicator_container_padding=0x7f0a0008;
    public static final int report_summary_indicator_padding=0x7f0a0007;
    public static final int report_summary_indicator_size=0x7f0a0006;
    public static final int row_component_separation=0x7f0a000b;
    public static final int setup_email_button_width=0x7f0a003b;
    public static final int setup_email_padding=0x7f0a003a;
    public static final int slidingmenu_divider=0x7f0a005b;
    public static final int slidingmenu_width=0x7f0a005a;
    public static final int sync_dialog_row_text=0x7f0a0055;
    public static final int sync_dialog_status_text=0x7f0a0056;
    public static final int sync_dialog_width=0x7f0a0054;
    public static final int tab_report_summary_indicator_size=0x7f0a0009;
    public static final int table_command_button_width=0x7f0a0058;
    public static final int table_header_height=0x7f0a0059;
    public static final int text_field_action_button_width=0x7f0a0057;
    public static final int text_size_action_button=0x7f0a0025;
    public static final int text_size_button=0x7f0a0018;
    public static final int text_size_default=0x7f0a0017;
    public static final int text_size_export_options=0x7f0a005d;
    public static final int text_size_field_heading=0x7f0a001c;
    public static final int text_size_guidance=0x7f0a002d;
    public static final int text_size_header_icon=0x7f0a0023;
    public static final int text_size_header_lite_logo=0x7f0a0027;
    public static final int text_size_header_logo=0x7f0a0026;
    public static final int text_size_header_logo_abbr=0x7f0a0028;
    public static final int text_size_instruction=0x7f0a001e;
    public static final int text_size_list_report_count=0x7f0a000a;
    public static final int text_size_listing_abbreviation=0x7f0a0022;
    public static final int text_size_listing_primary=0x7f0a002a;
    public static final int text_size_listing_secondary=0x7f0a002b;
    public static final int text_size_main_tab=0x7f0a0021;
    public static final int text_size_menu_icon=0x7f0a0033;
    public static final int text_size_menu_item=0x7f0a0032;
    public static final int text_size_menu_title=0x7f0a0034;
    public static final int text_size_no_records=0x7f0a001f;
    public static final int text_size_option_prompt=0x7f0a002f;
    public static final int text_size_options_header=0x7f0a002e;
    public static final int text_size_powered_by=0x7f0a0020;
    public static final int text_size_primary=0x7f0a0019;
    public static final int text_size_printed_signature_overlay=0x7f0a0031;
    public static final int text_size_radio_button=0x7f0a001d;
    public static final int text_size_record_list_heading=0x7f0a001b;
    public static final int text_size_secondary=0x7f0a001a;
    public static final int text_size_signature_overlay=0x7f0a0030;
    public static final int text_size_splash_logo=0x7f0a0029;
    public static final int text_size_wait_title=0x7f0a002c;
    public static final int text_size_wizard_tab_heading=0x7f0a0024;
  }
  /**
   * Ids of animation resources in the 0x7f04 range, with low halves 0x0000 to 0x0003. As
   * elsewhere, the animation itself is resolved from the id, and the order of the values carries
   * no timing or sequence.
   */
  public static final class Animation {
    public static final int blink=0x7f040000;
    public static final int lite_logo_rotate=0x7f040001;
    public static final int menu_option_animation=0x7f040002;
    public static final int rotate_animation=0x7f040003;
  }
  /**
   * Inside FormHatcherResources and its nested classes, the simple name String means this group,
   * not java.lang.String, and Integer below likewise hides java.lang.Integer. Any code placed
   * inside this file that needs text or boxed numbers must write java.lang.String or
   * java.lang.Integer in full, or it will bind to the nested class. Elsewhere the group is reached
   * as FormHatcherResources.String, so ordinary uses of String are unaffected unless this nested
   * class is imported by its simple name.
   */
  public static final class String {
    /**
     * Values in this group run from 0x7f070000 up to 0x7f0700db, the value of
     * current_user_required_for_cloning_form, across 220 fields. Because declaration follows name
     * order, the highest value, not the last line, shows where a new id would go.
     */
    public static final int app_name=0x7f070000;
    public static final int app_version_support_text=0x7f070008;
    public static final int audio_comment_prompt=0x7f07005c;
    public static final int audio_failed_open_file=0x7f07005f;
    public static final int audio_playback_error=0x7f07005e;
    public static final int audio_record_error=0x7f07005d;
    public static final int building_form=0x7f070025;
    public static final int clear_cache_dialog_message=0x7f07004f;
    public static final int clear_cache_dialog_prompt=0x7f07004e;
    public static final int clone_form_prompt=0x7f0700ca;
    public static final int clone_form_title=0x7f0700c9;
    public static final int cloning_form=0x7f070024;
    public static final int create_new_form=0x7f07005a;
    public static final int current_user_required_for_cloning_form=0x7f0700db;
    public static final int current_user_required_for_form=0x7f0700da;
    public static final int definition_import_error=0x7f07008b;
    public static final int definition_import_prompt=0x7f07008d;
    public static final int definition_import_success=0x7f07008c;
    public static final int definition_read_empty=0x7f070089;
    public static final int definition_read_error=0x7f070088;
    public static final int definition_version=0x7f07008a;
    public static final int error_customer_definition_read=0x7f0700c3;
    public static final int error_mandatory_field=0x7f070022;
    public static final int error_mandatory_rating=0x7f070023;
    public static final int export_generation_error_message=0x7f070090;
    public static final int export_no=0x7f070096;
    public static final int export_no_records=0x7f070097;
    public static final int export_no_records_selected=0x7f070098;
    public static final int export_option_csv=0x7f070092;
    public static final int export_option_json=0x7f070094;
    public static final int export_option_pdf=0x7f070093;
    public static final int export_option_preview=0x7f07009a;
    public static final int export_option_send=0x7f070099;
    public static final int export_purchase_required_for_csv_export=0x7f07009b;
    public static final int export_selector_prompt=0x7f070091;
    public static final int export_yes=0x7f070095;
    public static final int form_create=0x7f07001d;
    public static final int form_list_locale_file=0x7f070006;
    public static final int form_save_complete=0x7f07001c;
    public static final int form_save_draft=0x7f07001b;
    public static final int form_table_delete_row=0x7f0700c8;
    public static final int form_table_insert=0x7f0700c7;
    public static final int form_table_option_prompt=0x7f0700c6;
    /**
     * The three form_timestamp_date_format_ ids and form_timestamp_today sit together at 0x003d to
     * 0x0040. They name stored texts, so any date pattern they hold lives in the resource and not
     * in these numbers.
     */
    public static final int form_timestamp_date_format_dayname=0x7f07003f;
    public static final int form_timestamp_date_format_hour=0x7f07003e;
    public static final int form_timestamp_date_format_typical=0x7f070040;
    public static final int form_timestamp_today=0x7f07003d;
    public static final int general_are_you_sure=0x7f070019;
    public static final int general_back=0x7f07000b;
    public static final int general_cancel=0x7f07000a;
    public static final int general_clear=0x7f070012;
    public static final int general_close=0x7f07000c;
    public static final int general_delete=0x7f070013;
    public static final int general_discard=0x7f070011;
    public static final int general_finish=0x7f070016;
    public static final int general_keep=0x7f070010;
    public static final int general_login=0x7f070017;
    public static final int general_no=0x7f07000f;
    public static final int general_ok=0x7f07000d;
    public static final int general_retry=0x7f070018;
    public static final int general_save=0x7f070009;
    public static final int general_search=0x7f07001a;
    public static final int general_select_all=0x7f070014;
    public static final int general_set=0x7f070015;
    public static final int general_yes=0x7f07000e;
    public static final int generate_report_prompt=0x7f070061;
    public static final int generating_report_progress_prompt=0x7f070060;
    public static final int guidance_error_unknown_field_data_name=0x7f070085;
    public static final int help_dont_show_quickstart_help=0x7f070052;
    public static final int help_quick_start_title=0x7f070051;
    public static final int help_title=0x7f070050;
    public static final int home_tab_drafts=0x7f07009e;
    public static final int home_tab_inbox=0x7f07009d;
    public static final int home_tab_new_forms=0x7f07009c;
    public static final int home_tab_outbox=0x7f07009f;
    public static final int image_crop=0x7f070077;
    public static final int in_app_info_lite_csv_export=0x7f0700d1;
    public static final int in_app_info_lite_custom_forms=0x7f0700d0;
    public static final int in_app_info_lite_remove_watermark=0x7f0700cf;
    public static final int in_app_label_lite_csv_export=0x7f0700ce;
    public static final int in_app_label_lite_multi_forms=0x7f0700cd;
    public static final int in_app_label_lite_remove_watermark=0x7f0700cc;
    public static final int in_app_no_custom_forms_product=0x7f0700d9;
    public static final int in_app_no_products=0x7f0700d8;
    public static final int in_app_purchase_error=0x7f0700d7;
    public static final int in_app_purchase_not_available=0x7f0700d6;
    public static final int in_app_unlock_title=0x7f0700cb;
    /**
     * Shares its name with Plural.list_delete_confirmation_prompt, which is 0x7f0d0000. This one,
     * 0x7f070078, belongs to the plain text group, so the qualifier chosen in calling code decides
     * which of the two is used.
     */
    public static final int list_delete_confirmation_prompt=0x7f070078;
    public static final int list_delete_error=0x7f070079;
    public static final int list_loading=0x7f070001;
    public static final int login_error_bad_credentials=0x7f0700a5;
    public static final int login_error_enter_credentials=0x7f0700a4;
    public static final int login_error_server_error=0x7f0700a7;
    public static final int login_error_server_timeout=0x7f0700a6;
    /**
     * login_password and login_username also appear in Id, as 0x7f0500c4 and 0x7f0500c3. The
     * String entries here, 0x7f0700a3 and 0x7f0700a2, name texts, while the Id entries name views.
     */
    public static final int login_password=0x7f0700a3;
    public static final int login_proceed=0x7f0700a1;
    public static final int login_prompt=0x7f0700a0;
    public static final int login_username=0x7f0700a2;
    /**
     * no_records also exists as Id.no_records with the value 0x7f0500ac. Passing this text id,
     * 0x7f070058, where a view id is expected compiles without complaint, since both are plain
     * ints.
     */
    public static final int no_records=0x7f070058;
    public static final int no_records_for_search=0x7f070059;
    public static final int number_edit_field_required=0x7f070002;
    public static final int number_edit_invalid_format=0x7f070004;
    public static final int number_edit_invalid_format_multi=0x7f070003;
    public static final int number_edit_invalid_format_non_mandatory=0x7f070005;
    public static final int pdf_watermark=0x7f070007;
    public static final int photo_delete_confirmation_prompt=0x7f070076;
    public static final int photo_prompt=0x7f070029;
    public static final int photo_save_prompt=0x7f070028;
    public static final int photo_scaling=0x7f07002a;
    public static final int pin_dialog_confirm_new_pin=0x7f07003a;
    public static final int pin_dialog_new_pin=0x7f070039;
    public static final int pin_dialog_old_pin=0x7f070038;
    public static final int pin_empty_progress_indicator=0x7f07003b;
    public static final int pin_full_progress_indicator=0x7f07003c;
    /**
     * pin_keypad_btn0 to btn9 take the consecutive values 0x7f07002b to 0x7f070034, so btn0 plus a
     * digit d gives the id for d while these values hold. For example, 0x7f07002b + 7 =
     * 0x7f070032, which is btn7.
     */
    public static final int pin_keypad_btn0=0x7f07002b;
    public static final int pin_keypad_btn1=0x7f07002c;
    public static final int pin_keypad_btn2=0x7f07002d;
    public static final int pin_keypad_btn3=0x7f07002e;
    public static final int pin_keypad_btn4=0x7f07002f;
    public static final int pin_keypad_btn5=0x7f070030;
    public static final int pin_keypad_btn6=0x7f070031;
    public static final int pin_keypad_btn7=0x7f070032;
    public static final int pin_keypad_btn8=0x7f070033;
    public static final int pin_keypad_btn9=0x7f070034;
    /**
     * The three non-digit keys follow the digits: del at 0x0035, reset_pin at 0x0036 and
     * cancel_reset at 0x0037. A range check from btn0 to btn9 therefore separates the digit keys
     * from these three only while this layout of values holds.
     */
    public static final int pin_keypad_btn_cancel_reset=0x7f070037;
    public static final int pin_keypad_btn_del=0x7f070035;
    public static final int pin_keypad_btn_reset_pin=0x7f070036;
    public static final int print_internet_connection=0x7f07007a;
    public static final int rating_text=0x7f07008e;
    public static final int read_definitions_prompt=0x7f07005b;
    public static final int record_delete_confirmation_prompt=0x7f070066;
    public static final int record_delete_error=0x7f070067;
    public static final int record_delete_form_row_prompt=0x7f070065;
    public static final int record_error_build_form_instance=0x7f07006e;
    public static final int record_error_not_editable=0x7f07006f;
    public static final int record_error_upload=0x7f070070;
    public static final int record_generate_report_error=0x7f07006a;
    public static final int record_save_error=0x7f070068;
    public static final int record_save_required_fields=0x7f07006d;
    public static final int record_save_successful=0x7f070069;
    public static final int record_save_uncomitted_changes=0x7f07006c;
    public static final int record_save_uncomitted_changes_before_exit=0x7f07006b;
    public static final int report_child_rows_in_listing=0x7f070081;
    public static final int report_duplicate_form_field=0x7f070080;
    public static final int report_form_errors_message=0x7f07007d;
    public static final int report_form_errors_title=0x7f07007c;
    public static final int report_form_erros_guidance=0x7f07007e;
    public static final int report_invalid_listing_field=0x7f07007f;
    public static final int report_no_mandatory_list_fields=0x7f070082;
    public static final int report_tabs_and_rows_defined=0x7f070086;
    public static final int report_tabs_with_same_ids=0x7f070087;
    public static final int report_vertical_text_with_label_weight=0x7f070083;
    public static final int report_vertical_text_with_value_weight=0x7f070084;
    public static final int required_field_indicator=0x7f07008f;
    public static final int setup_default_email_label_bcc=0x7f070047;
    public static final int setup_default_email_label_cc=0x7f070046;
    public static final int setup_default_email_label_to=0x7f070045;
    public static final int setup_default_email_prompt=0x7f070044;
    public static final int setup_dialog_confirm_discard_cancel=0x7f07004b;
    public static final int setup_dialog_confirm_discard_discard=0x7f07004c;
    public static final int setup_dialog_confirm_discard_title=0x7f07004a;
    public static final int setup_dialog_invalid_email=0x7f07004d;
    public static final int setup_navigate_to_compose_tab=0x7f070048;
    public static final int setup_new_report_navigation_option_label=0x7f070049;
    public static final int setup_title=0x7f070043;
    public static final int signature_create_erorr=0x7f070073;
    public static final int signature_delete_confirmation_prompt=0x7f070071;
    public static final int signature_prompt_sign_here=0x7f070075;
    public static final int signature_prompt_touch_to_sign=0x7f070074;
    public static final int signature_save_erorr=0x7f070072;
    public static final int sketch_delete=0x7f070064;
    public static final int sketch_discard=0x7f070063;
    /**
     * sketch_prompt, like photo_prompt, also names a view in Id: 0x7f050113 and 0x7f0500da there.
     * The values here, 0x7f070062 and 0x7f070029, are the text ids.
     */
    public static final int sketch_prompt=0x7f070062;
    public static final int sort_forms_alphabet_bottom_text=0x7f070042;
    public static final int sort_forms_alphabet_top_text=0x7f070041;
    public static final int splash_init_def_not_found=0x7f0700c2;
    public static final int splash_init_def_read_error=0x7f0700c1;
    public static final int splash_init_def_sync_error=0x7f0700c0;
    public static final int splash_init_error_unknown=0x7f0700bf;
    public static final int splash_initialising_app=0x7f0700be;
    public static final int subscription_cancellation=0x7f0700d3;
    public static final int subscription_go_button=0x7f0700d2;
    public static final int subscription_upsell_to_enterprise_prompt=0x7f0700d4;
    public static final int subscription_upsell_to_enterprise_text=0x7f0700d5;
    public static final int support_email_body=0x7f0700c5;
    public static final int support_email_subject=0x7f0700c4;
    public static final int support_menu_item_clear_cache=0x7f070056;
    public static final int support_menu_item_help=0x7f070057;
    public static final int support_menu_item_menu=0x7f070053;
    public static final int support_menu_item_options=0x7f070054;
    public static final int support_menu_item_support=0x7f070055;
    public static final int sync_job_download_option_lists=0x7f0700ac;
    public static final int sync_job_download_records=0x7f0700ab;
    public static final int sync_job_download_templates=0x7f0700a9;
    public static final int sync_job_upload_records=0x7f0700aa;
    public static final int sync_option_list_message=0x7f070026;
    public static final int sync_option_list_missing_message=0x7f070027;
    public static final int sync_status_action_not_supported=0x7f0700ba;
    public static final int sync_status_defs_download_success=0x7f0700b9;
    public static final int sync_status_download_def_error=0x7f0700bb;
    public static final int sync_status_download_defs_up_to_date=0x7f0700bc;
    public static final int sync_status_download_failure=0x7f0700b2;
    public static final int sync_status_download_failure_with_timeout=0x7f0700b3;
    public static final int sync_status_download_success=0x7f0700b4;
    public static final int sync_status_error_getting_form_count=0x7f0700ae;
    public static final int sync_status_no_records_to_download=0x7f0700b5;
    public static final int sync_status_no_records_to_upload=0x7f0700ad;
    public static final int sync_status_option_list_failure=0x7f0700b6;
    public static final int sync_status_option_list_failure_with_timeout=0x7f0700b7;
    public static final int sync_status_option_list_success=0x7f0700b8;
    /**
     * Same name as Plural.sync_status_upload_failure, which is 0x7f0d0001. This entry, 0x7f0700b0,
     * and its _with_timeout partner at 0x7f0700b1 are plain texts.
     */
    public static final int sync_status_upload_failure=0x7f0700b0;
    public static final int sync_status_upload_failure_with_timeout=0x7f0700b1;
    public static final int sync_status_upload_success=0x7f0700af;
    public static final int sync_title=0x7f0700a8;
    public static final int sync_total=0x7f0700bd;
    public static final int turn_on_gps=0x7f07007b;
    public static final int wizard_next=0x7f07001f;
    public static final int wizard_next_icon=0x7f070021;
    public static final int wizard_previous=0x7f07001e;
    public static final int wizard_previous_icon=0x7f070020;
  }
  /**
   * Ids of layout resources: 84 fields whose values rise by one per line, from 0x7f030000 to
   * 0x7f030053. Several names here recur in other groups with other values, such as divider,
   * rating_bar, record_list, tab_bg and header_logo. So the group prefix is what picks a layout
   * rather than a view id, style or image.
   */
  public static final class Layout {
    public static final int activity_header=0x7f030000;
    public static final int activity_help=0x7f030001;
    public static final int activity_home=0x7f030002;
    public static final int activity_setup=0x7f030003;
    public static final int activity_signature_capture=0x7f030004;
    public static final int activity_splash=0x7f030005;
    public static final int activity_support=0x7f030006;
    public static final int audio_recorder_dialog=0x7f030007;
    public static final int button_with_icons=0x7f030008;
    public static final int checkbox_field=0x7f030009;
    public static final int checkbox_inline=0x7f03000a;
    public static final int checkbox_multi_field=0x7f03000b;
    public static final int checkbox_multi_input_dialog=0x7f03000c;
    public static final int checkbox_multi_select_list_item=0x7f03000d;
    public static final int clear_cache_dialog=0x7f03000e;
    public static final int clone_form_dialog=0x7f03000f;
    public static final int compose_grid_cell=0x7f030010;
    public static final int crop_image_view=0x7f030011;
    public static final int date_picker_field=0x7f030012;
    public static final int date_time_picker_dialog=0x7f030013;
    public static final int default_list_loading_row=0x7f030014;
    public static final int definition_list_row=0x7f030015;
    /**
     * divider appears in three groups with three values: 0x7f030016 here, 0x7f05002f as Id.divider
     * and 0x7f08002a as Style.divider. Picking the wrong one raises no compile error, since all
     * three are plain ints.
     */
    public static final int divider=0x7f030016;
    public static final int dropdown_cell=0x7f030017;
    public static final int dropdown_field=0x7f030018;
    public static final int edit_form=0x7f030019;
    public static final int edit_fragment=0x7f03001a;
    public static final int edit_tabs_form=0x7f03001b;
    public static final int export_type_selector_dialog=0x7f03001c;
    public static final int field_spacer=0x7f03001d;
    public static final int fom_lite_unlock_dialog=0x7f03001e;
    public static final int fom_lite_unlock_info_row=0x7f03001f;
    public static final int font_awesome_compound_text=0x7f030020;
    public static final int form_column=0x7f030021;
    public static final int form_list=0x7f030022;
    public static final int form_list_fragment=0x7f030023;
    public static final int form_list_row=0x7f030024;
    public static final int form_row=0x7f030025;
    public static final int form_table_header_row=0x7f030026;
    public static final int form_table_row=0x7f030027;
    public static final int form_table_row_options_dialog=0x7f030028;
    public static final int fragmenttabhost_internal_layout=0x7f030029;
    public static final int free_text=0x7f03002a;
    public static final int guidance_popup=0x7f03002b;
    /**
     * header_logo also exists as Drawable2.header_logo (0x7f020020) and Id.header_logo
     * (0x7f05000d). The three values differ in both their upper half and their entry, yet all
     * share the same Java type.
     */
    public static final int header_logo=0x7f03002c;
    public static final int heading=0x7f03002d;
    public static final int home_tab_button=0x7f03002e;
    public static final int login_dialog=0x7f03002f;
    public static final int menu=0x7f030030;
    public static final int menu_item=0x7f030031;
    public static final int message_dialog=0x7f030032;
    public static final int new_form_selector_fragment=0x7f030033;
    public static final int option_button=0x7f030034;
    public static final int photo_capture_field=0x7f030035;
    public static final int photo_viewer_dialog=0x7f030036;
    public static final int pin_entry_asterisk_field=0x7f030037;
    public static final int pin_entry_button=0x7f030038;
    public static final int pin_entry_layout=0x7f030039;
    public static final int pin_entry_screen=0x7f03003a;
    public static final int pin_reset_dialog=0x7f03003b;
    public static final int pin_spacer=0x7f03003c;
    public static final int print_dialog=0x7f03003d;
    public static final int radio_button_dialog_option=0x7f03003e;
    public static final int radio_button_field=0x7f03003f;
    public static final int radio_group_horizontal_field=0x7f030040;
    public static final int radio_group_vertical_field=0x7f030041;
    public static final int rating_bar=0x7f030042;
    public static final int record_list=0x7f030043;
    public static final int record_list_row=0x7f030044;
    public static final int report_dialog=0x7f030045;
    public static final int reporting_indicators=0x7f030046;
    public static final int signature_field_horizontal=0x7f030047;
    public static final int signature_field_vertical=0x7f030048;
    public static final int sketch_field=0x7f030049;
    /**
     * slidingmenumain also exists as Id.slidingmenumain with the value 0x7f050114. This one,
     * 0x7f03004a, names the layout, and the Id entry names a view.
     */
    public static final int slidingmenumain=0x7f03004a;
    public static final int sync_dialog=0x7f03004b;
    public static final int sync_progress_row=0x7f03004c;
    public static final int tab_bg=0x7f03004d;
    public static final int tab_layout=0x7f03004e;
    public static final int table_header_cell=0x7f03004f;
    public static final int text_view_horizontal_field=0x7f030050;
    public static final int text_view_vertical_field=0x7f030051;
    public static final int value_input_dialog=0x7f030052;
    public static final int wait_dialog=0x7f030053;
  }
  /**
   * Ids of integer resources, with low halves 0x0000 to 0x0005. Inside this file the group's name
   * hides java.lang.Integer, in the same way the String group hides java.lang.String.
   */
  public static final class Integer {
    /**
     * field_weighting and its _label and _value partners hold the consecutive ids 0x0000 to
     * 0x0002. The weights themselves are resolved from these ids, so field_weighting_value being
     * numerically larger than field_weighting_label says nothing about which weight is larger.
     */
    public static final int field_weighting=0x7f0b0000;
    public static final int field_weighting_label=0x7f0b0001;
    public static final int field_weighting_value=0x7f0b0002;
    public static final int help_font_size=0x7f0b0005;
    public static final int multi_line_label_top_padding=0x7f0b0004;
    public static final int padding_default_label_value=0x7f0b0003;
  }
  /**
   * Ids of styles and themes in the 0x7f08 range: 88 fields reaching 0x7f080057. Several names
   * match Layout or Id entries, such as record_list_row, rating_bar, checkbox, spinner_field and
   * photo_viewer_dialog. A style id given where a layout or view id is expected still compiles, so
   * the group name is the only thing that tells them apart.
   */
  public static final class Style {
    /**
     * The four theme entries, AppBaseTheme, AppTheme, ThemeDark and ThemeLight, take the first
     * four values, 0x0000 to 0x0003, ahead of every lower-case style name.
     */
    public static final int AppBaseTheme=0x7f080000;
    public static final int AppTheme=0x7f080001;
    public static final int ThemeDark=0x7f080002;
    public static final int ThemeLight=0x7f080003;
    public static final int audio_control_button=0x7f080035;
    public static final int button_style=0x7f080038;
    public static final int button_style_equal=0x7f080039;
    public static final int button_style_equal_left=0x7f08003a;
    public static final int button_style_equal_right=0x7f08003b;
    public static final int button_style_pin_keypad=0x7f08003d;
    public static final int button_style_setup=0x7f08003e;
    public static final int button_style_small=0x7f080032;
    public static final int button_style_wizard=0x7f08003c;
    public static final int button_text_style=0x7f08003f;
    public static final int button_text_style_icon=0x7f080040;
    public static final int checkbox=0x7f08002f;
    public static final int checkbox_equally_spaced=0x7f080031;
    public static final int clear_button=0x7f080055;
    public static final int column=0x7f080011;
    public static final int component=0x7f080010;
    public static final int component_image=0x7f080012;
    public static final int definition_list_row=0x7f080036;
    public static final int dialog=0x7f080034;
    public static final int divider=0x7f08002a;
    public static final int divider_field=0x7f08002b;
    public static final int divider_options=0x7f08002c;
    public static final int divider_options_spacer=0x7f08002d;
    public static final int field=0x7f080013;
    public static final int field_checkbox=0x7f080030;
    public static final int field_container=0x7f080015;
    public static final int field_container_image=0x7f080017;
    public static final int field_edit_field=0x7f08001e;
    public static final int field_error_icon=0x7f08004a;
    public static final int field_heading=0x7f080016;
    public static final int field_heading_gap_before=0x7f080018;
    public static final int field_label=0x7f080019;
    public static final int field_label_listing=0x7f08001c;
    public static final int field_label_listing_secondary_field=0x7f08001d;
    public static final int field_label_only=0x7f08001a;
    public static final int field_label_table_header_cell=0x7f08001b;
    public static final int field_report_summary=0x7f080020;
    public static final int field_spinner=0x7f08001f;
    public static final int form_abbreviation_text=0x7f080049;
    public static final int form_sort_icon=0x7f080045;
    public static final int form_sort_icon_clickable_button=0x7f080046;
    public static final int form_table_row_button=0x7f080050;
    public static final int form_table_row_button_add=0x7f080051;
    public static final int header_icon=0x7f080043;
    public static final int header_icon_menu=0x7f080044;
    public static final int heading_text=0x7f080041;
    public static final int help_tips=0x7f080007;
    public static final int help_tips_unlock=0x7f080008;
    public static final int home_tab=0x7f08004c;
    public static final int home_tab_text=0x7f08004e;
    public static final int home_tab_text_container=0x7f08004d;
    public static final int image_editor_button=0x7f08004f;
    public static final int in_app_info_icon=0x7f080056;
    public static final int in_app_option_label=0x7f080057;
    public static final int listing_colum_icon=0x7f080022;
    public static final int listing_icon_colum=0x7f080021;
    public static final int menu_icon=0x7f080053;
    public static final int menu_icon_container=0x7f080047;
    public static final int menu_option=0x7f080052;
    public static final int no_records_text=0x7f080042;
    public static final int page_log=0x7f080004;
    public static final int photo_viewer_dialog=0x7f080033;
    public static final int primary_text=0x7f080005;
    public static final int radio_button=0x7f080027;
    public static final int radio_button_dialog_option=0x7f080028;
    public static final int radio_button_label=0x7f080029;
    public static final int rating_bar=0x7f080025;
    public static final int rating_bar_text=0x7f080026;
    public static final int record_list_row=0x7f080037;
    public static final int required_indicator=0x7f080014;
    public static final int row_container=0x7f080009;
    public static final int secondary_text=0x7f080006;
    public static final int select_all_button=0x7f08004b;
    public static final int setup_email=0x7f08000a;
    public static final int setup_email_container=0x7f08000b;
    public static final int setup_email_label=0x7f08000c;
    public static final int setup_email_text_field=0x7f08000d;
    public static final int setup_prompt=0x7f08000f;
    public static final int setup_text_heading=0x7f08000e;
    public static final int sliding_menu=0x7f080048;
    public static final int spinner_field=0x7f08002e;
    public static final int support_button=0x7f080054;
    public static final int tab_report_level_indicator=0x7f080024;
    public static final int tab_summary_summary=0x7f080023;
  }
  /**
   * Ids of colour resources in the 0x7f06 range: 64 fields reaching 0x7f06003f. A field is the id
   * of a colour, not the colour itself; black here is 0x7f060005, and the colour it stands for has
   * to be resolved through that id.
   */
  public static final class Color2 {
    public static final int background_light_grey=0x7f060006;
    public static final int black=0x7f060005;
    public static final int black_translucent=0x7f060000;
    public static final int button_bg=0x7f06003b;
    public static final int button_pressed=0x7f06001d;
    public static final int button_text_color=0x7f06003c;
    public static final int button_unpressed=0x7f06001c;
    public static final int compose_version_text=0x7f060016;
    public static final int dark_grey=0x7f060004;
    public static final int dark_grey_transparent=0x7f060014;
    public static final int dark_grey_with_transparency=0x7f060028;
    public static final int darker_grey=0x7f060011;
    public static final int definition_list_row_pressed=0x7f060020;
    public static final int definition_list_row_unpressed=0x7f06001f;
    public static final int dialog_button_bar_bg=0x7f060031;
    public static final int dialog_text_colour=0x7f060030;
    public static final int editbox_background_colour=0x7f060025;
    public static final int editbox_border_colour=0x7f060023;
    public static final int editbox_read_only_bg=0x7f060026;
    public static final int editbox_required_bg_colour=0x7f060027;
    public static final int field_active_border=0x7f06000e;
    public static final int form_list_border=0x7f060036;
    public static final int ghost_white=0x7f060007;
    public static final int grey_end_gradient=0x7f060013;
    public static final int header_background_dark=0x7f06001a;
    public static final int header_background_light=0x7f06001b;
    public static final int header_icon_pressed_bg=0x7f060019;
    public static final int image_placeholder_bg=0x7f060029;
    public static final int indicator_green=0x7f06000b;
    public static final int indicator_red=0x7f06000c;
    public static final int input_hound_blue=0x7f06000a;
    public static final int label_text_colour=0x7f060021;
    public static final int light_grey=0x7f06000f;
    public static final int light_grey_with_transparency=0x7f060017;
    public static final int lighter_grey=0x7f060010;
    public static final int list_item_marker=0x7f06000d;
    public static final int listing_secondary_text=0x7f060015;
    public static final int lite_logo=0x7f06003a;
    public static final int menu_item_border_colour=0x7f06002f;
    public static final int mid_grey=0x7f060012;
    /**
     * pen_blue, pen_green and pen_red hold the consecutive ids 0x0037 to 0x0039 in the order red,
     * green, blue. That is the reverse of their declaration order, so the line order is no guide
     * to the values.
     */
    public static final int pen_blue=0x7f060039;
    public static final int pen_green=0x7f060038;
    public static final int pen_red=0x7f060037;
    public static final int photo_list_row_bg=0x7f06002a;
    public static final int red=0x7f060009;
    /**
     * The four reporting_level_ colours are no_problem at 0x002b, critical at 0x002c, error at
     * 0x002d and warning at 0x002e. The same problem suffixes recur in the Drawable2 dot_ and
     * radio_button_ names and in the Id report_summary_ and tab_summary_ names, each with its own
     * values.
     */
    public static final int reporting_level_critical=0x7f06002c;
    public static final int reporting_level_error=0x7f06002d;
    public static final int reporting_level_no_problem=0x7f06002b;
    public static final int reporting_level_warning=0x7f06002e;
    public static final int secondary_text=0x7f06001e;
    public static final int signature_label_transparency=0x7f060018;
    public static final int sort_icon=0x7f060024;
    public static final int tab_bg_color=0x7f06003d;
    public static final int tab_text_color=0x7f06003e;
    public static final int table_border=0x7f060034;
    public static final int table_header_bg=0x7f060033;
    public static final int table_options_button_bg=0x7f060035;
    public static final int table_read_only_colour=0x7f060032;
    public static final int text_dark_grey=0x7f060001;
    public static final int text_light_grey=0x7f060002;
    public static final int text_medium_grey=0x7f060003;
    public static final int value_field_color=0x7f06003f;
    public static final int viewbox_border_colour=0x7f060022;
    public static final int white=0x7f060008;
  }
  /**
   * Ids of individual views: 298 fields in the 0x7f05 range, reaching 0x7f050129. Unlike Drawable2
   * and Layout, values here do not follow name order, so neighbouring lines can be far apart in
   * value; header_icon_setup is 0x7f05000c while header_icon_clone_form is 0x7f050016.
   */
  public static final class Id {
    public static final int CropOverlayView=0x7f05006c;
    public static final int FormComponent=0x7f050008;
    public static final int FormTab=0x7f05000b;
    public static final int ImageView_image=0x7f05006b;
    public static final int ListIndex=0x7f050009;
    public static final int RowDefinition=0x7f05000a;
    public static final int action_button=0x7f050125;
    public static final int action_list=0x7f0500b2;
    public static final int audio_button_cancel=0x7f050053;
    public static final int audio_button_delete=0x7f050052;
    public static final int audio_button_save=0x7f050051;
    public static final int audio_controls=0x7f05004d;
    public static final int audio_play_button=0x7f05004b;
    public static final int audio_progress=0x7f05004e;
    public static final int audio_record_button=0x7f05004a;
    public static final int audio_stop_button=0x7f05004c;
    public static final int audio_time=0x7f05004f;
    public static final int back_button=0x7f050083;
    public static final int button_cancel=0x7f050067;
    public static final int button_container=0x7f05001d;
    public static final int button_login=0x7f0500c7;
    public static final int button_not_selected=0x7f0500bc;
    public static final int button_pressed_mask=0x7f0500d0;
    public static final int button_sort_forms_alphabetical=0x7f0500a2;
    public static final int button_sort_forms_date=0x7f0500a6;
    public static final int button_space=0x7f05009f;
    public static final int button_symbol=0x7f0500c1;
    public static final int button_text=0x7f050055;
    public static final int cancel_button=0x7f05003b;
    public static final int cancellation_guidance=0x7f050090;
    public static final int checkbox=0x7f050058;
    public static final int checkbox_label_left=0x7f050057;
    public static final int checkbox_label_right=0x7f050059;
    public static final int checklist=0x7f05005c;
    public static final int clone_count=0x7f050065;
    public static final int cloneable_record_indicator=0x7f05010d;
    public static final int close_button=0x7f05001f;
    public static final int command_buttons=0x7f050066;
    public static final int commit_button=0x7f050094;
    public static final int compose_grid=0x7f0500d4;
    public static final int confirmation_container=0x7f0500b3;
    public static final int confirmation_prompt=0x7f0500b4;
    public static final int create_form_label=0x7f0500d3;
    public static final int date_container=0x7f05006e;
    public static final int date_picker=0x7f05006f;
    public static final int date_time_picker_cancel=0x7f050074;
    public static final int date_time_picker_clear=0x7f050073;
    public static final int date_time_picker_set=0x7f050072;
    public static final int definition_count=0x7f050078;
    public static final int definition_heading=0x7f050104;
    public static final int definition_name=0x7f050068;
    public static final int definition_plus_icon=0x7f05006a;
    public static final int definition_version=0x7f050069;
    public static final int dialog_title=0x7f05008e;
    public static final int divider=0x7f05002f;
    public static final int divider_left_margin=0x7f050079;
    public static final int divider_right_margin=0x7f05007a;
    public static final int dropdown_icon=0x7f05007d;
    public static final int dropdown_text=0x7f05007b;
    public static final int edit_field=0x7f05005b;
    public static final int edit_field_container=0x7f05006d;
    public static final int errorIcon=0x7f05011e;
    public static final int error_indicator=0x7f050100;
    public static final int export_type_selector=0x7f05008b;
    public static final int exportable_record_indicator=0x7f05010e;
    public static final int field_container=0x7f050027;
    public static final int footer_buttons=0x7f05003a;
    public static final int footer_controls=0x7f050050;
    public static final int form_heading=0x7f050019;
    public static final int form_heading_separator=0x7f050088;
    public static final int form_list_add_button=0x7f0500a1;
    public static final int fullscreen=0x7f050006;
    public static final int guidance_container=0x7f0500b5;
    public static final int guidance_text=0x7f0500b6;
    public static final int header=0x7f050018;
    /**
     * The ten header_icon_ ids occupy 0x000c and then 0x000f to 0x0017, with header_logo and
     * header_logo_default at 0x000d and 0x000e in between. So the icon ids do not form one
     * unbroken run.
     */
    public static final int header_icon_clone_form=0x7f050016;
    public static final int header_icon_delete=0x7f050017;
    public static final int header_icon_guidance=0x7f050012;
    public static final int header_icon_in_app_purchase=0x7f05000f;
    public static final int header_icon_pdf_preview=0x7f050010;
    public static final int header_icon_print=0x7f050015;
    public static final int header_icon_qr_scan=0x7f050011;
    public static final int header_icon_send=0x7f050013;
    public static final int header_icon_setup=0x7f05000c;
    public static final int header_icon_sync=0x7f050014;
    public static final int header_lite_logo=0x7f0500ba;
    public static final int header_logo=0x7f05000d;
    public static final int header_logo_default=0x7f05000e;
    public static final int header_logo_first=0x7f0500b7;
    public static final int header_logo_second=0x7f0500b8;
    public static final int header_logo_third=0x7f0500b9;
    public static final int help_dont_show_quickstart=0x7f05001e;
    public static final int help_dont_show_quickstart_container=0x7f05001c;
    public static final int help_header=0x7f05001a;
    public static final int help_web_view=0x7f05001b;
    public static final int home_tab_button_container=0x7f0500bb;
    /**
     * The four home tab view ids run new_form, inbox, draft, outbox at 0x0021 to 0x0024. This
     * matches the order of the String ids home_tab_new_forms to home_tab_outbox at 0x009c to
     * 0x009f, though the names differ between the groups (draft here, drafts there).
     */
    public static final int home_tab_draft=0x7f050023;
    public static final int home_tab_inbox=0x7f050022;
    public static final int home_tab_new_form=0x7f050021;
    public static final int home_tab_outbox=0x7f050024;
    public static final int home_tabs=0x7f050020;
    public static final int image_container=0x7f0500d6;
    public static final int info_button=0x7f050099;
    public static final int info_icon=0x7f050096;
    public static final int info_panel=0x7f050095;
    public static final int info_text=0x7f050097;
    public static final int input_field_label=0x7f050126;
    public static final int input_field_value=0x7f050127;
    public static final int item_check=0x7f05005f;
    public static final int item_label=0x7f05005e;
    public static final int keypad_grid_container=0x7f0500f3;
    public static final int label=0x7f05005a;
    public static final int left=0x7f050003;
    public static final int left_icon=0x7f050054;
    public static final int list_container=0x7f05009c;
    public static final int list_entry_field_container=0x7f0500ae;
    /**
     * listing_field_1 to listing_field_3 and listing_field_timestamp are consecutive at 0x0107 to
     * 0x010a. With the values shown, listing_field_1 plus n minus 1 gives listing_field_n for n
     * from 1 to 3.
     */
    public static final int listing_field_1=0x7f050107;
    public static final int listing_field_2=0x7f050108;
    public static final int listing_field_3=0x7f050109;
    public static final int listing_field_timestamp=0x7f05010a;
    public static final int lite_unloc_switcher=0x7f05008c;
    public static final int login_error=0x7f0500c5;
    public static final int login_password=0x7f0500c4;
    public static final int login_progress_indicator=0x7f0500c6;
    public static final int login_username=0x7f0500c3;
    public static final int main_icon=0x7f05009a;
    public static final int main_unlock_panel=0x7f05008d;
    public static final int margin=0x7f050005;
    public static final int menu_divider=0x7f0500ca;
    public static final int menu_option_icon=0x7f0500cf;
    public static final int menu_option_label=0x7f0500c9;
    public static final int menu_title=0x7f0500c8;
    public static final int message_container=0x7f05007e;
    public static final int message_negative_button=0x7f0500d2;
    public static final int message_positive_button=0x7f0500d1;
    public static final int message_text=0x7f05007f;
    public static final int message_title=0x7f050060;
    public static final int new_pin=0x7f0500fa;
    public static final int new_pin_confirm=0x7f0500fb;
    public static final int new_record_navigation_option=0x7f050030;
    public static final int no_button=0x7f050064;
    public static final int no_records=0x7f0500ac;
    public static final int off=0x7f050002;
    public static final int ok_button=0x7f05005d;
    public static final int old_pin=0x7f0500f9;
    /**
     * on (0x0000), onTouch (0x0001), off (0x0002), left, right, margin and fullscreen (up to
     * 0x0006) take the lowest values in this group. selected_view at 0x0007 comes next, followed
     * by the capitalised ids at 0x0008 to 0x000b.
     */
    public static final int on=0x7f050000;
    public static final int onTouch=0x7f050001;
    public static final int option_label=0x7f050098;
    public static final int options_button=0x7f0500af;
    public static final int overlay_field=0x7f050037;
    public static final int overlay_icon=0x7f05009b;
    public static final int overlay_label=0x7f050038;
    public static final int overlay_value=0x7f050039;
    public static final int page_body=0x7f050080;
    public static final int page_container=0x7f050103;
    public static final int page_logo=0x7f050081;
    public static final int photo_clear=0x7f0500d9;
    public static final int photo_image=0x7f0500d8;
    public static final int photo_image_container=0x7f0500d7;
    public static final int photo_prompt=0x7f0500da;
    public static final int photo_scaling_prompt=0x7f0500db;
    public static final int photo_viewer_cancel=0x7f0500e4;
    public static final int photo_viewer_confirm=0x7f0500e5;
    public static final int photo_viewer_crop=0x7f0500df;
    public static final int photo_viewer_footer=0x7f0500e3;
    public static final int photo_viewer_header=0x7f0500dc;
    public static final int photo_viewer_image=0x7f0500e2;
    public static final int photo_viewer_pen_colour=0x7f0500dd;
    public static final int photo_viewer_pen_size=0x7f0500de;
    public static final int photo_viewer_redo=0x7f0500e0;
    public static final int photo_viewer_undo=0x7f0500e1;
    public static final int pin_entry_asterisk_field=0x7f0500e6;
    public static final int pin_entry_btn1=0x7f0500e7;
    public static final int pin_entry_confirm_new_pin=0x7f0500f2;
    public static final int pin_entry_confirm_new_pin_label=0x7f0500f1;
    public static final int pin_entry_get_new_pin=0x7f0500f0;
    public static final int pin_entry_get_new_pin_label=0x7f0500ef;
    public static final int pin_entry_label=0x7f0500ec;
    public static final int pin_entry_layout=0x7f0500e8;
    public static final int pin_entry_screen=0x7f050042;
    public static final int pin_entry_view=0x7f0500ed;
    /**
     * pin_keypad_row1 to pin_keypad_row4 take the consecutive ids 0x00f4 to 0x00f7, so row n is
     * pin_keypad_row1 plus n minus 1. For example, 0x7f0500f4 + 3 = 0x7f0500f7, which is row4.
     */
    public static final int pin_keypad_row1=0x7f0500f4;
    public static final int pin_keypad_row2=0x7f0500f5;
    public static final int pin_keypad_row3=0x7f0500f6;
    public static final int pin_keypad_row4=0x7f0500f7;
    public static final int pin_logo_container=0x7f0500e9;
    public static final int pin_progress_container=0x7f0500eb;
    public static final int pin_reset_container=0x7f0500ee;
    public static final int pin_reset_dialog_container=0x7f0500f8;
    public static final int pin_screen_logo=0x7f0500ea;
    public static final int pin_screen_view=0x7f050041;
    public static final int progress_indicator=0x7f0500ad;
    public static final int radio_button=0x7f0500d5;
    public static final int radio_button_label=0x7f0500fd;
    public static final int radio_group=0x7f0500ff;
    public static final int radio_group_container=0x7f0500fe;
    public static final int rating_bar=0x7f050101;
    public static final int realtabcontent=0x7f05008a;
    public static final int record_list=0x7f0500ab;
    public static final int record_list_error_icon=0x7f050106;
    public static final int record_list_row_container=0x7f050105;
    public static final int report_bar=0x7f050076;
    public static final int report_bar_container=0x7f050075;
    public static final int report_bar_label=0x7f050077;
    public static final int report_button_container=0x7f050061;
    public static final int report_indicators=0x7f05010b;
    public static final int report_level_summary_container=0x7f0500bd;
    public static final int report_ok_button=0x7f05010f;
    public static final int report_summary_container=0x7f050110;
    public static final int report_summary_critical=0x7f0500be;
    public static final int report_summary_error=0x7f0500bf;
    public static final int report_summary_warning=0x7f0500c0;
    public static final int report_text=0x7f050062;
    public static final int right=0x7f050004;
    public static final int right_icon=0x7f050056;
    /**
     * row1 to row4 are not evenly spaced: they take 0x0029, 0x002b, 0x002d and 0x0032, with other
     * ids in between. Unlike the pin_keypad_row ids, they cannot be computed from row1.
     */
    public static final int row1=0x7f050029;
    public static final int row2=0x7f05002b;
    public static final int row3=0x7f05002d;
    public static final int row4=0x7f050032;
    public static final int row_container=0x7f050087;
    public static final int row_divider=0x7f0500b0;
    public static final int row_list_container=0x7f0500a0;
    public static final int row_scroll_container=0x7f050086;
    public static final int rows_fragment=0x7f050082;
    public static final int save_button=0x7f05003c;
    public static final int save_complete_button=0x7f050085;
    public static final int save_draft_button=0x7f050084;
    public static final int scroll_tabs=0x7f050089;
    public static final int search_filter=0x7f0500a9;
    public static final int select_button=0x7f0500aa;
    public static final int selected_view=0x7f050007;
    public static final int selector_checkbox=0x7f05010c;
    public static final int setup_btn_discard=0x7f050033;
    public static final int setup_btn_save=0x7f050034;
    public static final int setup_default_email_bcc=0x7f05002e;
    public static final int setup_default_email_cc=0x7f05002c;
    public static final int setup_default_email_to=0x7f05002a;
    public static final int setup_new_record_navigation_option=0x7f050031;
    public static final int signature_clear=0x7f050036;
    public static final int signature_field_container=0x7f050111;
    public static final int signature_image=0x7f050035;
    public static final int sketch_image=0x7f050112;
    public static final int sketch_prompt=0x7f050113;
    public static final int sliding_menu=0x7f0500cb;
    public static final int sliding_menu_text_container=0x7f0500ce;
    public static final int slidingmenumain=0x7f050114;
    public static final int sort_forms_alphabetical_arrow=0x7f0500a3;
    public static final int sort_forms_alphabetical_bottom_text=0x7f0500a5;
    public static final int sort_forms_alphabetical_top_text=0x7f0500a4;
    public static final int sort_forms_date_arrow=0x7f0500a7;
    public static final int sort_forms_date_clock=0x7f0500a8;
    public static final int spinner_field=0x7f05007c;
    public static final int splash_progress_indicator=0x7f05003f;
    public static final int splash_status_text=0x7f050040;
    public static final int splashscreen_view=0x7f05003e;
    public static final int star_text=0x7f050102;
    public static final int support_email_button=0x7f050049;
    public static final int support_email_container=0x7f050047;
    public static final int support_email_message=0x7f050048;
    public static final int support_email_prompt=0x7f050028;
    public static final int support_header=0x7f050043;
    public static final int support_phone_button=0x7f050046;
    public static final int support_phone_container=0x7f050044;
    public static final int support_phone_message=0x7f050045;
    public static final int support_title=0x7f050026;
    public static final int sync_cancel_button=0x7f050116;
    public static final int sync_progress_container=0x7f050115;
    public static final int sync_progress_icon_switcher=0x7f050119;
    public static final int sync_progress_row_description=0x7f050117;
    public static final int sync_progress_row_status_error=0x7f05011c;
    public static final int sync_progress_row_status_success=0x7f05011b;
    public static final int sync_progress_row_status_switcher=0x7f05011a;
    public static final int sync_progress_row_totals=0x7f050118;
    public static final int tabDivider=0x7f050124;
    public static final int tabReportLevelIcons=0x7f050120;
    public static final int tabText=0x7f05011f;
    public static final int tab_summary_critical=0x7f050121;
    public static final int tab_summary_error=0x7f050122;
    public static final int tab_summary_warning=0x7f050123;
    public static final int table_header=0x7f05009d;
    public static final int table_header_cell_container=0x7f05009e;
    public static final int table_row_cell_container=0x7f0500b1;
    public static final int tabsLayout=0x7f05011d;
    public static final int time_container=0x7f050070;
    public static final int time_picker=0x7f050071;
    public static final int unlock_list_container=0x7f05008f;
    public static final int unselected_symbol_mask=0x7f0500c2;
    public static final int upsell_container=0x7f050091;
    public static final int upsell_info_button=0x7f050093;
    public static final int upsell_label=0x7f050092;
    public static final int version_no_sliding_menu=0x7f0500cd;
    public static final int vertical_divider_sliding_menu=0x7f0500cc;
    public static final int view_pager=0x7f050025;
    public static final int view_switcher_login=0x7f05003d;
    public static final int wait_dialog_image=0x7f050128;
    public static final int wait_dialog_text=0x7f050129;
    public static final int webview=0x7f0500fc;
    public static final int yes_button=0x7f050063;
  }
  /**
   * Pairs arrays of attribute ids with position constants. Each int[] lists attribute ids in
   * ascending numeric order, and each int named Array_attr is the position of that attribute in
   * the array of the same prefix. Across all twelve arrays, every position whose name follows an
   * Attr field holds exactly that field's value. Adding an attribute means inserting its id in
   * numeric order and renumbering every position constant after it.
   */
  public static final class Styleable {
    /**
     * ButtonWithIcons_android_text is 0 and points at 0x0101014f, the one entry of that array that
     * matches no Attr field in this file. Its ascending place puts it ahead of every 0x7f01 entry.
     */
    public static final int ButtonWithIcons_android_text=0x00000000;
    public static final int ButtonWithIcons_leftIconDrawable=0x00000002;
    /**
     * Traced: ButtonWithIcons_leftIconText is 1, and ButtonWithIcons[1] is 0x7f01002b, the value
     * of Attr.leftIconText. Likewise leftIconDrawable, at 2, gives 0x7f01002c. Values read back in
     * array order therefore appear at these positions.
     */
    public static final int ButtonWithIcons_leftIconText=0x00000001;
    public static final int ButtonWithIcons_rightIconDrawable=0x00000004;
    public static final int ButtonWithIcons_rightIconText=0x00000003;
    /**
     * The entries are literal numbers copied from Attr, not references to its fields, so the two
     * must be kept equal by hand. final fixes only the array reference; Java does not stop its
     * elements from being written, and every reader shares the same array object.
     */
    public static final int[] ButtonWithIcons={0x0101014f, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e};
    public static final int CropImageView_aspectRatioX=0x00000002;
    public static final int CropImageView_aspectRatioY=0x00000003;
    public static final int CropImageView_fixAspectRatio=0x00000001;
    /**
     * Position constants are declared in name order, so declaration order says nothing about
     * position. guidelines is declared fourth of these five yet is position 0, matching
     * CropImageView[0] = 0x7f010000 = Attr.guidelines.
     */
    public static final int CropImageView_guidelines=0x00000000;
    public static final int CropImageView_imageResource=0x00000004;
    public static final int[] CropImageView={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004};
    /**
     * The positions for FontAwesomeButton are declared here, but its array comes after the
     * FontAwesomeCompoundText array. leftIcon at 0 and rightIcon at 1 map to 0x7f010011 and
     * 0x7f010012, the values of Attr.leftIcon and Attr.rightIcon.
     */
    public static final int FontAwesomeButton_leftIcon=0x00000000;
    public static final int FontAwesomeButton_rightIcon=0x00000001;
    public static final int FontAwesomeCompoundText_fact_mainIcon=0x00000000;
    public static final int FontAwesomeCompoundText_fact_mainIconColor=0x00000001;
    /**
     * overlayOffIcon is position 3 and overlayOnIcon position 2 because the array follows Attr
     * values, where overlayOnIcon is 0x7f01000d and overlayOffIcon is 0x7f01000e. Their colour
     * entries follow the same rule, at positions 4 and 5.
     */
    public static final int FontAwesomeCompoundText_fact_overlayOffIcon=0x00000003;
    public static final int FontAwesomeCompoundText_fact_overlayOffIconColor=0x00000005;
    public static final int FontAwesomeCompoundText_fact_overlayOnIcon=0x00000002;
    public static final int FontAwesomeCompoundText_fact_overlayOnIconColor=0x00000004;
    public static final int[] FontAwesomeCompoundText={0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010};
    public static final int[] FontAwesomeButton={0x7f010011, 0x7f010012};
    public static final int FontAwesomeText_fat_icon=0x00000000;
    public static final int[] FontAwesomeText={0x7f01000a};
    /**
     * The single entry 0x7f010009 is Attr.tabcontent, so this position is 0 and the array has
     * length 1.
     */
    public static final int FragmentTabHost_tabcontent=0x00000000;
    public static final int[] FragmentTabHost={0x7f010009};
    public static final int HeaderLogo_abbreviated=0x00000001;
    /**
     * Position 0 holds 0x01010095, which, like the leading ButtonWithIcons entry, lies outside the
     * Attr range. Ascending order puts it before abbreviated (0x7f010031), which becomes position
     * 1.
     */
    public static final int HeaderLogo_android_textSize=0x00000000;
    public static final int[] HeaderLogo={0x01010095, 0x7f010031};
    public static final int HomeTabButton_android_text=0x00000000;
    /**
     * This array uses Attr.fatIcon (0x7f01002f), not Attr.fat_icon. Position 1 therefore holds
     * 0x7f01002f, and showReportSummary (0x7f010030) follows at position 2.
     */
    public static final int HomeTabButton_fatIcon=0x00000001;
    public static final int HomeTabButton_showReportSummary=0x00000002;
    public static final int[] HomeTabButton={0x0101014f, 0x7f01002f, 0x7f010030};
    /**
     * The single entry 0x7f010008 equals Attr.mask, so the only valid position is 0.
     */
    public static final int MaskedEditText_mask=0x00000000;
    public static final int[] MaskedEditText={0x7f010008};
    /**
     * mandatory, format and formatListId are Attr values 0x0005 to 0x0007, so the positions run
     * mandatory 0, format 1, formatListId 2. This holds even though format is declared first here.
     */
    public static final int NumberEditText_format=0x00000001;
    public static final int NumberEditText_formatListId=0x00000002;
    public static final int NumberEditText_mandatory=0x00000000;
    public static final int[] NumberEditText={0x7f010005, 0x7f010006, 0x7f010007};
    public static final int SlidingMenu_behindOffset=0x00000003;
    public static final int SlidingMenu_behindScrollScale=0x00000005;
    public static final int SlidingMenu_behindWidth=0x00000004;
    /**
     * Positions 10 and 11 are written in hex as 0x0000000a and 0x0000000b. fadeDegree, at 11,
     * picks SlidingMenu[11] = 0x7f010025, which is Attr.fadeDegree.
     */
    public static final int SlidingMenu_fadeDegree=0x0000000b;
    public static final int SlidingMenu_fadeEnabled=0x0000000a;
    public static final int SlidingMenu_mode=0x00000000;
    public static final int SlidingMenu_selectorDrawable=0x0000000d;
    public static final int SlidingMenu_selectorEnabled=0x0000000c;
    public static final int SlidingMenu_shadowDrawable=0x00000008;
    public static final int SlidingMenu_shadowWidth=0x00000009;
    public static final int SlidingMenu_touchModeAbove=0x00000006;
    public static final int SlidingMenu_touchModeBehind=0x00000007;
    public static final int SlidingMenu_viewAbove=0x00000001;
    public static final int SlidingMenu_viewBehind=0x00000002;
    /**
     * Fourteen entries, 0x7f01001a to 0x7f010027, with no gap. Each position therefore equals the
     * Attr low half minus 0x1a; for example, shadowDrawable is 0x22 - 0x1a = 8, which matches
     * SlidingMenu_shadowDrawable.
     */
    public static final int[] SlidingMenu={0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027};
    public static final int VerticalSlidingDrawer_dragView=0x00000005;
    public static final int VerticalSlidingDrawer_fadeColor=0x00000003;
    public static final int VerticalSlidingDrawer_flingVelocity=0x00000004;
    public static final int VerticalSlidingDrawer_overlay=0x00000006;
    /**
     * The seven entries of this array are gapless, so each position equals the Attr low half minus
     * 0x13. For example, dragView is 0x18 - 0x13 = 5, which matches
     * VerticalSlidingDrawer_dragView.
     */
    public static final int VerticalSlidingDrawer_panelHeight=0x00000000;
    public static final int VerticalSlidingDrawer_paralaxOffset=0x00000002;
    public static final int VerticalSlidingDrawer_shadowHeight=0x00000001;
    /**
     * The seven entries, 0x7f010013 to 0x7f010019, sit directly below the SlidingMenu block that
     * starts at 0x7f01001a, so the two arrays share no attribute.
     */
    public static final int[] VerticalSlidingDrawer={0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019};
  }
}
