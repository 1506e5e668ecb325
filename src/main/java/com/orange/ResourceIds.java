/*
 * Groups integer resource identifiers as public static final int fields in two nested holder
 * classes, Layouts and Strings, which other code reads by name. The outer class holds nothing but
 * these two groups. Most fields are initialized inline, which makes them compile-time constants.
 * act_login and app_name are blank finals set in static initializer blocks, which changes how the
 * compiler treats reads of them.
 */
package com.orange;

/** Resource ids of the application */
public final class ResourceIds {
	/**
	 * Layout identifiers; every field here except act_login is a compile-time constant whose value
	 * javac copies into each class that reads it.
	 */
	public static final class Layouts {
		/**
		 * Because inline constants are copied at compile time, changing one of these values leaves
		 * classes compiled earlier holding the old number until they are recompiled too.
		 */
		public static final int abc_action_bar_decor = 2130903040;
		public static final int abc_action_bar_decor_include = 2130903041;
		public static final int abc_action_bar_decor_overlay = 2130903042;
		public static final int abc_action_bar_home = 2130903043;
		public static final int abc_action_bar_tab = 2130903044;
		public static final int abc_action_bar_tabbar = 2130903045;
		public static final int abc_action_bar_title_item = 2130903046;
		public static final int abc_action_bar_view_list_nav_layout = 2130903047;
		public static final int abc_action_menu_item_layout = 2130903048;
		public static final int abc_action_menu_layout = 2130903049;
		public static final int abc_action_mode_bar = 2130903050;
		public static final int abc_action_mode_close_item = 2130903051;
		public static final int abc_activity_chooser_view = 2130903052;
		public static final int abc_activity_chooser_view_include = 2130903053;
		public static final int abc_activity_chooser_view_list_item = 2130903054;
		public static final int abc_expanded_menu_layout = 2130903055;
		public static final int abc_list_menu_item_checkbox = 2130903056;
		public static final int abc_list_menu_item_icon = 2130903057;
		public static final int abc_list_menu_item_layout = 2130903058;
		public static final int abc_list_menu_item_radio = 2130903059;
		public static final int abc_popup_menu_item_layout = 2130903060;
		public static final int abc_search_dropdown_item_icons_2line = 2130903061;
		public static final int abc_search_view = 2130903062;
		/**
		 * Declared without a value and assigned in the static block below, so act_login is not a
		 * constant expression: readers load it from Layouts at run time, and it cannot be used as
		 * a switch case label.
		 */
		public static final int act_login;
		public static final int support_simple_spinner_dropdown_item = 2130903120;

		static {
			// Runs once when Layouts is initialized, before any read of act_login completes; Java
			// requires a blank static final to be assigned exactly once in such a block.
			act_login = 2130903063;
		}
	}
	/**
	 * String identifiers; as with Layouts, all fields but app_name are compile-time constants
	 * inlined into readers.
	 */
	public static final class Strings {
		public static final int abc_action_bar_home_description = 2131165184;
		public static final int abc_action_bar_up_description = 2131165185;
		public static final int abc_action_menu_overflow_description = 2131165186;
		public static final int abc_action_mode_done = 2131165187;
		public static final int abc_activity_chooser_view_see_all = 2131165188;
		public static final int abc_activitychooserview_choose_application = 2131165189;
		public static final int abc_searchview_description_clear = 2131165190;
		public static final int abc_searchview_description_query = 2131165191;
		public static final int abc_searchview_description_search = 2131165192;
		public static final int abc_searchview_description_submit = 2131165193;
		public static final int abc_searchview_description_voice = 2131165194;
		public static final int abc_shareactionprovider_share_with = 2131165195;
		public static final int abc_shareactionprovider_share_with_application = 2131165196;
		public static final int account_type = 2131165266;
		/**
		 * Left without an initializer and set in the static block below, so app_name is read from
		 * Strings at run time rather than copied into callers, and cannot appear as a case label.
		 */
		public static final int app_name;
		public static final int common_android_wear_notification_needs_update_text = 2131165213;
		public static final int common_android_wear_update_text = 2131165214;
		public static final int common_android_wear_update_title = 2131165215;
		public static final int common_google_play_services_enable_button = 2131165216;
		public static final int common_google_play_services_enable_text = 2131165217;
		public static final int common_google_play_services_enable_title = 2131165218;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131165219;
		public static final int common_google_play_services_install_button = 2131165220;
		public static final int common_google_play_services_install_text_phone = 2131165221;
		public static final int common_google_play_services_install_text_tablet = 2131165222;
		public static final int common_google_play_services_install_title = 2131165223;
		public static final int common_google_play_services_invalid_account_text = 2131165224;
		public static final int common_google_play_services_invalid_account_title = 2131165225;
		public static final int common_google_play_services_needs_enabling_title = 2131165226;
		public static final int common_google_play_services_network_error_text = 2131165227;
		public static final int common_google_play_services_network_error_title = 2131165228;
		public static final int common_google_play_services_notification_needs_installation_title = 2131165229;
		public static final int common_google_play_services_notification_needs_update_title = 2131165230;
		public static final int common_google_play_services_notification_ticker = 2131165231;
		public static final int common_google_play_services_unknown_issue = 2131165232;
		public static final int common_google_play_services_unsupported_text = 2131165233;
		public static final int common_google_play_services_unsupported_title = 2131165234;
		public static final int common_google_play_services_update_button = 2131165235;
		public static final int common_google_play_services_update_text = 2131165236;
		public static final int common_google_play_services_update_title = 2131165237;
		public static final int common_open_on_phone = 2131165238;
		public static final int common_signin_button_text = 2131165239;
		public static final int common_signin_button_text_long = 2131165240;
		public static final int label = 2131165533;

		static {
			// Executed once on initialization of Strings; removing this assignment would make the
			// blank final app_name a compile error.
			app_name = 2131165289;
		}
    }

}
