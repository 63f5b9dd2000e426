/*
 * Integer resource IDs kept as constants, split into view IDs in Id and layout IDs in Layout. The
 * adapter, dialog and activity pass them to findViewById, inflate and setContentView. Nothing here
 * links a value to a layout file, so every value in use must equal the ID that view or layout has
 * in the built app. A view ID that does not match makes findViewById return null, and a layout ID
 * that names no layout makes inflation throw android.content.res.Resources.NotFoundException. As
 * static final ints with constant values, they are copied into the classes that use them, so
 * changing one means recompiling those classes.
 */
package com.galmetor.libs.countrycodespicker;

/**
 * A final class that serves as a namespace; its nested classes hold constants and nothing else.
 */
public final class Resources {
    /**
     * View IDs compared with the views' ids by findViewById; the name on the left of each value is
     * the only link to the view it finds.
     */
    public static final class Id {
        public static final int action0 = 2131624129;
        public static final int action_bar = 2131624031;
        public static final int action_bar_activity_content = 2131623936;
        public static final int action_bar_container = 2131624030;
        public static final int action_bar_root = 2131624026;
        public static final int action_bar_spinner = 2131623937;
        public static final int action_bar_subtitle = 2131624000;
        public static final int action_bar_title = 2131623999;
        public static final int action_context_bar = 2131624032;
        public static final int action_menu_divider = 2131623938;
        public static final int action_menu_presenter = 2131623939;
        public static final int action_mode_bar = 2131624028;
        public static final int action_mode_bar_stub = 2131624027;
        public static final int action_mode_close_button = 2131624001;
        public static final int activity_chooser_view_content = 2131624002;
        public static final int always = 2131623991;
        public static final int beginning = 2131623988;
        public static final int checkbox = 2131624023;
        public static final int chronometer = 2131624136;
        public static final int collapseActionView = 2131623992;
        public static final int decor_content_parent = 2131624029;
        public static final int default_activity_button = 2131624005;
        public static final int disableHome = 2131623951;
        public static final int edit_query = 2131624033;
        public static final int end = 2131623969;
        public static final int end_padder = 2131624141;
        public static final int expand_activities_button = 2131624003;
        public static final int expanded_menu = 2131624022;
        public static final int home = 2131623941;
        public static final int homeAsUp = 2131623952;
        public static final int icon = 2131624007;
        public static final int ifRoom = 2131623993;
        public static final int image = 2131624004;
        public static final int info = 2131624140;
        public static final int line1 = 2131624134;
        public static final int line3 = 2131624138;
        public static final int listMode = 2131623948;
        public static final int list_item = 2131624006;
        public static final int media_actions = 2131624132;
        public static final int middle = 2131623986;
        public static final int multiply = 2131623975;
        public static final int never = 2131623994;
        public static final int none = 2131623953;
        public static final int normal = 2131623949;
        public static final int progress_circular = 2131623943;
        public static final int progress_horizontal = 2131623944;
        public static final int radio = 2131624025;
        public static final int screen = 2131623976;
        public static final int scrollView = 2131624017;
        public static final int search_badge = 2131624035;
        public static final int search_bar = 2131624034;
        public static final int search_button = 2131624036;
        public static final int search_close_btn = 2131624041;
        public static final int search_edit_frame = 2131624037;
        public static final int search_go_btn = 2131624043;
        public static final int search_mag_icon = 2131624038;
        public static final int search_plate = 2131624039;
        public static final int search_src_text = 2131624040;
        public static final int search_voice_btn = 2131624044;
        public static final int select_dialog_listview = 2131624045;
        public static final int shortcut = 2131624024;
        public static final int showCustom = 2131623954;
        public static final int showHome = 2131623955;
        public static final int showTitle = 2131623956;
        public static final int split_action_bar = 2131623945;
        public static final int src_atop = 2131623977;
        public static final int src_in = 2131623978;
        public static final int src_over = 2131623979;
        public static final int status_bar_latest_event_content = 2131624131;
        public static final int submit_area = 2131624042;
        public static final int tabMode = 2131623950;
        public static final int text = 2131624139;
        public static final int text2 = 2131624137;
        public static final int time = 2131624135;
        public static final int title = 2131624008;
        public static final int up = 2131623946;
        public static final int useLogo = 2131623957;
        public static final int wrap_content = 2131623998;
        public static final int action_settings = 2131624144;
        public static final int alertTitle = 2131624014;
        public static final int buttonPanel = 2131624009;
        public static final int contentPanel = 2131624015;
        public static final int custom = 2131624021;
        public static final int customPanel = 2131624020;
        public static final int fragment = 2131624103;
        public static final int parentPanel = 2131624011;
        public static final int textSpacerNoButtons = 2131624018;
        public static final int topPanel = 2131624012;
        /**
         * The ImageView in each country row; CountryAdapter casts the found view to ImageView and
         * sets the flag drawable on it, so a view of another type with this ID throws
         * ClassCastException.
         */
        public static final int flag = 2131624115;
        /**
         * The TextView in each country row that receives the country name; CountryAdapter casts
         * the found view to TextView before calling setText.
         */
        public static final int country_name = 2131624116;
        /**
         * The ListView in both the dialog's and the activity's layout; both look it up by this one
         * ID, so each layout must give its list this ID.
         */
        public static final int country_list = 2131624055;
        /**
         * The EditText search field in both layouts; its text drives the prefix filter, and it is
         * cleared after a country is picked.
         */
        public static final int inputSearch = 2131624054;
        public static final int country_code_layout = 2131624114;
        public static final int action_divider = 2131624133;
        public static final int cancel_action = 2131624130;
        public static final int title_template = 2131624013;
        public static final int withText = 2131623995;
    }

    /**
     * Layout IDs passed to inflate or setContentView; each must name a layout that contains every
     * view ID its user looks up.
     */
    public static final class Layout {
        public static final int abc_action_bar_title_item = 2130968576;
        public static final int abc_action_bar_up_container = 2130968577;
        public static final int abc_action_bar_view_list_nav_layout = 2130968578;
        public static final int abc_action_menu_item_layout = 2130968579;
        public static final int abc_action_menu_layout = 2130968580;
        public static final int abc_action_mode_bar = 2130968581;
        public static final int abc_action_mode_close_item_material = 2130968582;
        public static final int abc_activity_chooser_view = 2130968583;
        public static final int abc_activity_chooser_view_list_item = 2130968584;
        public static final int abc_alert_dialog_material = 2130968586;
        public static final int abc_dialog_title_material = 2130968587;
        public static final int abc_expanded_menu_layout = 2130968588;
        public static final int abc_list_menu_item_checkbox = 2130968589;
        public static final int abc_list_menu_item_icon = 2130968590;
        public static final int abc_list_menu_item_layout = 2130968591;
        public static final int abc_list_menu_item_radio = 2130968592;
        public static final int abc_popup_menu_item_layout = 2130968593;
        public static final int abc_screen_content_include = 2130968594;
        public static final int abc_screen_simple = 2130968595;
        public static final int abc_screen_simple_overlay_action_mode = 2130968596;
        public static final int abc_screen_toolbar = 2130968597;
        public static final int abc_search_dropdown_item_icons_2line = 2130968598;
        public static final int abc_search_view = 2130968599;
        public static final int abc_select_dialog_material = 2130968600;
        public static final int notification_media_action = 2130968633;
        public static final int notification_media_cancel_action = 2130968634;
        public static final int notification_template_big_media = 2130968635;
        public static final int notification_template_big_media_narrow = 2130968636;
        public static final int notification_template_lines = 2130968637;
        public static final int notification_template_media = 2130968638;
        public static final int notification_template_part_chronometer = 2130968639;
        public static final int notification_template_part_time = 2130968640;
        public static final int select_dialog_item_material = 2130968642;
        public static final int select_dialog_multichoice_material = 2130968643;
        public static final int select_dialog_singlechoice_material = 2130968644;
        public static final int support_simple_spinner_dropdown_item = 2130968645;
        /**
         * Content view of CountryListActivity; it must hold a country_list ListView and an
         * inputSearch EditText.
         */
        public static final int activity_country_list_activity = 2130968603;
        /**
         * Content inflated in CountryCodeDialog.onCreateView; it needs the same two views as the
         * activity's layout.
         */
        public static final int country_code_fragment = 2130968613;
        /**
         * Row layout for CountryAdapter, inflated for each new row and also passed to the
         * ArrayAdapter constructor; it must contain flag and country_name.
         */
        public static final int flags_country_codes = 2130968626;
    }
}
