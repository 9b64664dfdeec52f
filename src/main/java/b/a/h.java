/*
 * Holds a third table of named int constants, declared as public static final literals in strictly
 * ascending order. Its range, 2131558411 to 2131558595, sits above both other tables, so its
 * values are distinct from theirs as well as from one another.
 */
package b.a;

public final class h {
    /**
     * From this first value the entries climb by one per line up to 2131558437, with no gaps.
     */
    public static final int abc_action_bar_home_description = 2131558411;
    public static final int abc_action_bar_up_description = 2131558412;
    public static final int abc_action_menu_overflow_description = 2131558413;
    public static final int abc_action_mode_done = 2131558414;
    public static final int abc_activity_chooser_view_see_all = 2131558415;
    public static final int abc_activitychooserview_choose_application = 2131558416;
    public static final int abc_capital_off = 2131558417;
    public static final int abc_capital_on = 2131558418;
    public static final int abc_menu_alt_shortcut_label = 2131558419;
    public static final int abc_menu_ctrl_shortcut_label = 2131558420;
    public static final int abc_menu_delete_shortcut_label = 2131558421;
    public static final int abc_menu_enter_shortcut_label = 2131558422;
    public static final int abc_menu_function_shortcut_label = 2131558423;
    public static final int abc_menu_meta_shortcut_label = 2131558424;
    public static final int abc_menu_shift_shortcut_label = 2131558425;
    public static final int abc_menu_space_shortcut_label = 2131558426;
    public static final int abc_menu_sym_shortcut_label = 2131558427;
    public static final int abc_prepend_shortcut_label = 2131558428;
    public static final int abc_search_hint = 2131558429;
    public static final int abc_searchview_description_clear = 2131558430;
    public static final int abc_searchview_description_query = 2131558431;
    public static final int abc_searchview_description_search = 2131558432;
    public static final int abc_searchview_description_submit = 2131558433;
    public static final int abc_searchview_description_voice = 2131558434;
    public static final int abc_shareactionprovider_share_with = 2131558435;
    public static final int abc_shareactionprovider_share_with_application = 2131558436;
    public static final int abc_toolbar_collapse_description = 2131558437;
    /**
     * A gap of 138 unused values separates 2131558437 from this entry. The two fields at the end
     * are not part of the consecutive run above them.
     */
    public static final int search_menu_title = 2131558576;
    /**
     * This value also follows a gap, since 2131558576 to 2131558595 skips 18 values. It is the
     * highest number in any of the three tables.
     */
    public static final int status_bar_notification_info_overflow = 2131558595;
}
