/*
 * Holds fixed arrays of numeric attribute ids, together with integer positions that address
 * entries in those arrays. All of them are set once, in the static initializer, when the class
 * loads. Each X_INDEX_n constant equals n and names position n of the X_ATTRS array that shares
 * its prefix, so code pairs a set with its positions by name alone. The class has no methods.
 * Constants exist for only some positions, and several arrays have none at all.
 */
package res;

// Attribute sets and the index of each attribute within its set.
public final class Styleable {
    /**
     * The index constants are declared and assigned in an interleaved order that has no meaning;
     * only each constant's value matters. Every assigned value matches the number in the
     * constant's name. Moving an id inside an array therefore means renaming and renumbering every
     * constant at or after that spot.
     */
    public static final int MODE_BAR_INDEX_2;
    public static final int THEME_INDEX_1;
    public static final int MENU_ITEM_INDEX_4;
    public static final int SPINNER_INDEX_2;
    public static final int BACKGROUND_INDEX_1;
    public static final int MODE_BAR_INDEX_3;
    /**
     * THEME_ATTRS has 127 entries, yet only positions 0, 1, 86 and 116 through 126 have constants.
     * For example, THEME_INDEX_86 addresses the 87th entry, which is 2130969317.
     */
    public static final int THEME_INDEX_86;
    public static final int MENU_ITEM_INDEX_5;
    public static final int SPINNER_INDEX_3;
    public static final int BACKGROUND_INDEX_2;
    public static final int MODE_BAR_INDEX_4;
    /**
     * THEME_INDEX_116 through THEME_INDEX_126 form an unbroken run ending at the last valid
     * position of the 127-entry THEME_ATTRS. No THEME constant can go higher without a longer
     * array.
     */
    public static final int THEME_INDEX_116;
    public static final int MENU_ITEM_INDEX_6;
    public static final int SPINNER_INDEX_4;
    public static final int MODE_BAR_INDEX_5;
    public static final int THEME_INDEX_117;
    public static final int MENU_ITEM_INDEX_7;
    /**
     * VIEW_STUB_INDEX_0 through 2 cover all three entries of VIEW_STUB_ATTRS.
     */
    public static final int VIEW_STUB_INDEX_0;
    public static final int THEME_INDEX_118;
    public static final int MENU_ITEM_INDEX_8;
    public static final int VIEW_STUB_INDEX_1;
    public static final int THEME_INDEX_119;
    public static final int MENU_ITEM_INDEX_9;
    /**
     * TEXT_APPEARANCE constants exist for positions 0 to 5 and 10 to 15 of the 16-entry
     * TEXT_APPEARANCE_ATTRS. Positions 6 through 9 have no constant here.
     */
    public static final int TEXT_APPEARANCE_INDEX_0;
    public static final int VIEW_STUB_INDEX_2;
    /**
     * DIALOG_INDEX_0 through 7 cover every entry of the 8-entry DIALOG_ATTRS.
     */
    public static final int DIALOG_INDEX_0;
    public static final int THEME_INDEX_120;
    public static final int MENU_ITEM_INDEX_10;
    public static final int TEXT_APPEARANCE_INDEX_1;
    public static final int DIALOG_INDEX_1;
    public static final int THEME_INDEX_121;
    public static final int MENU_ITEM_INDEX_11;
    public static final int TEXT_APPEARANCE_INDEX_2;
    public static final int DIALOG_INDEX_2;
    public static final int THEME_INDEX_122;
    public static final int MENU_ITEM_INDEX_12;
    public static final int TEXT_APPEARANCE_INDEX_3;
    public static final int DIALOG_INDEX_3;
    public static final int THEME_INDEX_123;
    public static final int MENU_ITEM_INDEX_13;
    public static final int TEXT_APPEARANCE_INDEX_4;
    public static final int DIALOG_INDEX_4;
    public static final int THEME_INDEX_124;
    public static final int MENU_ITEM_INDEX_14;
    public static final int TEXT_APPEARANCE_INDEX_5;
    public static final int DIALOG_INDEX_5;
    public static final int THEME_INDEX_125;
    public static final int MENU_ITEM_INDEX_15;
    /**
     * TEXT_APPEARANCE_INDEX_10 is the first constant after the gap; it follows 5 directly in the
     * numbering used here.
     */
    public static final int TEXT_APPEARANCE_INDEX_10;
    public static final int DIALOG_INDEX_6;
    public static final int THEME_INDEX_126;
    public static final int MENU_ITEM_INDEX_16;
    public static final int TEXT_APPEARANCE_INDEX_11;
    public static final int DIALOG_INDEX_7;
    public static final int MENU_ITEM_INDEX_17;
    public static final int TEXT_APPEARANCE_INDEX_12;
    /**
     * BUTTON_BAR_ATTRS holds a single id, so 0 is its only valid position.
     */
    public static final int BUTTON_BAR_INDEX_0;
    public static final int MENU_ITEM_INDEX_18;
    public static final int TEXT_APPEARANCE_INDEX_13;
    public static final int MENU_ITEM_INDEX_19;
    public static final int TEXT_APPEARANCE_INDEX_14;
    /**
     * IMAGE constants start at 1. Position 0 of the 4-entry IMAGE_ATTRS has no named index, and 3
     * is the last valid one.
     */
    public static final int IMAGE_INDEX_1;
    /**
     * CHECKED_TEXT_INDEX_0 through 3 cover all four entries of CHECKED_TEXT_ATTRS.
     */
    public static final int CHECKED_TEXT_INDEX_0;
    public static final int MENU_ITEM_INDEX_20;
    public static final int TEXT_APPEARANCE_INDEX_15;
    public static final int IMAGE_INDEX_2;
    public static final int CHECKED_TEXT_INDEX_1;
    public static final int MENU_ITEM_INDEX_21;
    public static final int IMAGE_INDEX_3;
    public static final int CHECKED_TEXT_INDEX_2;
    public static final int MENU_ITEM_INDEX_22;
    /**
     * TOOLBAR_ATTRS has 30 entries, and every position from 0 to 29 has a constant except 1. For
     * example, TOOLBAR_INDEX_0 addresses 16842927 and TOOLBAR_INDEX_2 addresses 2130968694,
     * skipping 16843072 between them.
     */
    public static final int TOOLBAR_INDEX_0;
    public static final int CHECKED_TEXT_INDEX_3;
    public static final int TOOLBAR_INDEX_2;
    /**
     * SEEK_BAR_INDEX_0 through 3 cover the whole 4-entry SEEK_BAR_ATTRS.
     */
    public static final int SEEK_BAR_INDEX_0;
    /**
     * MENU_VIEW_ATTRS has 9 entries, of which only positions 1, 5, 7 and 8 are named. Position 8
     * is the last.
     */
    public static final int MENU_VIEW_INDEX_1;
    public static final int TOOLBAR_INDEX_3;
    public static final int SEEK_BAR_INDEX_1;
    /**
     * COMPOUND_BUTTON_INDEX_0 through 3 match the four entries of COMPOUND_BUTTON_ATTRS.
     */
    public static final int COMPOUND_BUTTON_INDEX_0;
    public static final int MENU_VIEW_INDEX_5;
    public static final int TOOLBAR_INDEX_4;
    public static final int SEEK_BAR_INDEX_2;
    public static final int COMPOUND_BUTTON_INDEX_1;
    public static final int MENU_VIEW_INDEX_7;
    public static final int TOOLBAR_INDEX_5;
    public static final int SEEK_BAR_INDEX_3;
    public static final int COMPOUND_BUTTON_INDEX_2;
    public static final int MENU_VIEW_INDEX_8;
    public static final int TOOLBAR_INDEX_6;
    public static final int COMPOUND_BUTTON_INDEX_3;
    public static final int TOOLBAR_INDEX_7;
    /**
     * TEXT_HELPER_INDEX_0 through 6 name every entry of the 7-entry TEXT_HELPER_ATTRS.
     */
    public static final int TEXT_HELPER_INDEX_0;
    /**
     * POPUP_ATTRS has 3 entries; only positions 0 and 2 are named.
     */
    public static final int POPUP_INDEX_0;
    public static final int TOOLBAR_INDEX_8;
    public static final int TEXT_HELPER_INDEX_1;
    public static final int POPUP_INDEX_2;
    public static final int TOOLBAR_INDEX_9;
    /**
     * BAR_ATTRS has 29 entries, and its constants are sparse: 0 to 3, 7, 9, 10, 12 to 15, 17, 20,
     * 22 and 25 to 28. Position 28 is the last valid index.
     */
    public static final int BAR_INDEX_0;
    public static final int TEXT_HELPER_INDEX_2;
    /**
     * LINEAR_LAYOUT_INDEX_0 through 8 cover all nine entries of LINEAR_LAYOUT_ATTRS.
     */
    public static final int LINEAR_LAYOUT_INDEX_0;
    public static final int TOOLBAR_INDEX_10;
    public static final int BAR_INDEX_1;
    public static final int TEXT_HELPER_INDEX_3;
    public static final int LINEAR_LAYOUT_INDEX_1;
    public static final int TOOLBAR_INDEX_11;
    public static final int BAR_INDEX_2;
    public static final int TEXT_HELPER_INDEX_4;
    public static final int LINEAR_LAYOUT_INDEX_2;
    /**
     * RECYCLE_LIST_INDEX_0 and 1 cover both entries of RECYCLE_LIST_ATTRS.
     */
    public static final int RECYCLE_LIST_INDEX_0;
    public static final int TOOLBAR_INDEX_12;
    public static final int BAR_INDEX_3;
    public static final int TEXT_HELPER_INDEX_5;
    public static final int LINEAR_LAYOUT_INDEX_3;
    public static final int RECYCLE_LIST_INDEX_1;
    public static final int TOOLBAR_INDEX_13;
    public static final int BAR_INDEX_7;
    public static final int TEXT_HELPER_INDEX_6;
    public static final int LINEAR_LAYOUT_INDEX_4;
    public static final int TOOLBAR_INDEX_14;
    public static final int BAR_INDEX_9;
    public static final int LINEAR_LAYOUT_INDEX_5;
    /**
     * SEARCH_VIEW_INDEX_0 through 16 name every entry of the 17-entry SEARCH_VIEW_ATTRS. The run
     * is completed by SEARCH_VIEW_INDEX_16, declared further down.
     */
    public static final int SEARCH_VIEW_INDEX_0;
    public static final int TOOLBAR_INDEX_15;
    public static final int BAR_INDEX_10;
    /**
     * TEXT_VIEW_ATTRS has 22 entries. Constants cover positions 1 to 15, 18 and 19, so positions
     * 0, 16, 17, 20 and 21 have no name.
     */
    public static final int TEXT_VIEW_INDEX_1;
    public static final int LINEAR_LAYOUT_INDEX_6;
    public static final int SEARCH_VIEW_INDEX_1;
    public static final int TOOLBAR_INDEX_16;
    public static final int BAR_INDEX_12;
    public static final int TEXT_VIEW_INDEX_2;
    public static final int LINEAR_LAYOUT_INDEX_7;
    public static final int SEARCH_VIEW_INDEX_2;
    public static final int TOOLBAR_INDEX_17;
    public static final int BAR_INDEX_13;
    public static final int TEXT_VIEW_INDEX_3;
    public static final int LINEAR_LAYOUT_INDEX_8;
    public static final int SEARCH_VIEW_INDEX_3;
    public static final int TOOLBAR_INDEX_18;
    public static final int BAR_INDEX_14;
    public static final int TEXT_VIEW_INDEX_4;
    public static final int SEARCH_VIEW_INDEX_4;
    public static final int TOOLBAR_INDEX_19;
    public static final int BAR_INDEX_15;
    public static final int TEXT_VIEW_INDEX_5;
    public static final int SEARCH_VIEW_INDEX_5;
    public static final int TOOLBAR_INDEX_20;
    public static final int BAR_INDEX_17;
    public static final int TEXT_VIEW_INDEX_6;
    /**
     * LIST_POPUP_INDEX_0 and 1 cover both entries of LIST_POPUP_ATTRS.
     */
    public static final int LIST_POPUP_INDEX_0;
    public static final int SEARCH_VIEW_INDEX_6;
    public static final int TOOLBAR_INDEX_21;
    public static final int BAR_INDEX_20;
    public static final int TEXT_VIEW_INDEX_7;
    public static final int LIST_POPUP_INDEX_1;
    public static final int SEARCH_VIEW_INDEX_7;
    public static final int TOOLBAR_INDEX_22;
    public static final int BAR_INDEX_22;
    public static final int TEXT_VIEW_INDEX_8;
    public static final int SEARCH_VIEW_INDEX_8;
    public static final int TOOLBAR_INDEX_23;
    public static final int BAR_INDEX_25;
    public static final int TEXT_VIEW_INDEX_9;
    /**
     * MENU_GROUP_INDEX_0 through 5 cover all six entries of MENU_GROUP_ATTRS.
     */
    public static final int MENU_GROUP_INDEX_0;
    public static final int SEARCH_VIEW_INDEX_9;
    public static final int TOOLBAR_INDEX_24;
    public static final int BAR_INDEX_26;
    public static final int TEXT_VIEW_INDEX_10;
    public static final int MENU_GROUP_INDEX_1;
    public static final int SEARCH_VIEW_INDEX_10;
    public static final int TOOLBAR_INDEX_25;
    public static final int BAR_INDEX_27;
    public static final int TEXT_VIEW_INDEX_11;
    public static final int MENU_GROUP_INDEX_2;
    public static final int SEARCH_VIEW_INDEX_11;
    public static final int TOOLBAR_INDEX_26;
    public static final int BAR_INDEX_28;
    public static final int TEXT_VIEW_INDEX_12;
    public static final int MENU_GROUP_INDEX_3;
    public static final int SEARCH_VIEW_INDEX_12;
    public static final int TOOLBAR_INDEX_27;
    public static final int TEXT_VIEW_INDEX_13;
    public static final int MENU_GROUP_INDEX_4;
    public static final int SEARCH_VIEW_INDEX_13;
    public static final int TOOLBAR_INDEX_28;
    /**
     * BAR_LAYOUT_ATTRS has one entry, so 0 is its only position.
     */
    public static final int BAR_LAYOUT_INDEX_0;
    public static final int TEXT_VIEW_INDEX_14;
    public static final int MENU_GROUP_INDEX_5;
    public static final int SEARCH_VIEW_INDEX_14;
    public static final int TOOLBAR_INDEX_29;
    public static final int TEXT_VIEW_INDEX_15;
    public static final int SEARCH_VIEW_INDEX_15;
    /**
     * MENU_ITEM_VIEW_ATTRS also holds a single id at position 0.
     */
    public static final int MENU_ITEM_VIEW_INDEX_0;
    public static final int TEXT_VIEW_INDEX_18;
    /**
     * With MENU_ITEM_INDEX_0 through 3 declared here and 4 through 22 declared above, every
     * position of the 23-entry MENU_ITEM_ATTRS has a constant.
     */
    public static final int MENU_ITEM_INDEX_0;
    public static final int SEARCH_VIEW_INDEX_16;
    /**
     * VIEW_ATTRS has 5 entries; only positions 0 and 4 are named.
     */
    public static final int VIEW_INDEX_0;
    public static final int TEXT_VIEW_INDEX_19;
    public static final int MENU_ITEM_INDEX_1;
    public static final int VIEW_INDEX_4;
    public static final int MENU_ITEM_INDEX_2;
    /**
     * SPINNER_INDEX_0 through 4 cover all five entries of SPINNER_ATTRS.
     */
    public static final int SPINNER_INDEX_0;
    /**
     * MODE_BAR_ATTRS has 6 entries, named at 0 and 2 through 5; position 1 has no constant.
     */
    public static final int MODE_BAR_INDEX_0;
    public static final int THEME_INDEX_0;
    public static final int MENU_ITEM_INDEX_3;
    public static final int SPINNER_INDEX_1;
    /**
     * BACKGROUND_INDEX_0 through 2 cover the three entries of BACKGROUND_ATTRS.
     */
    public static final int BACKGROUND_INDEX_0;
    /**
     * final fixes only each array reference. The elements stay writable, and every reader shares
     * the same array object, so a store into one is seen by all code using that set. Every array
     * lists its ids in ascending numeric order, so a new id belongs at its sorted spot, and every
     * constant after that spot shifts by one.
     */
    public static final int[] BAR_ATTRS;
    public static final int[] BAR_LAYOUT_ATTRS;
    public static final int[] MENU_ITEM_VIEW_ATTRS;
    /**
     * MENU_LAYOUT_ATTRS is created with length 0, so no index into it is valid and it has no
     * constants.
     */
    public static final int[] MENU_LAYOUT_ATTRS;
    public static final int[] MODE_BAR_ATTRS;
    /**
     * CHOOSER_ATTRS, ARROW_TOGGLE_ATTRS, LINEAR_LAYOUT_PARAMS_ATTRS, POPUP_STATE_ATTRS and
     * SWITCH_ATTRS have entries but no index constants. Any position into them must be written as
     * a literal.
     */
    public static final int[] CHOOSER_ATTRS;
    public static final int[] DIALOG_ATTRS;
    /**
     * STATE_LIST_ATTRS is likewise empty, with no valid position.
     */
    public static final int[] STATE_LIST_ATTRS;
    public static final int[] IMAGE_ATTRS;
    public static final int[] SEEK_BAR_ATTRS;
    public static final int[] TEXT_HELPER_ATTRS;
    public static final int[] TEXT_VIEW_ATTRS;
    public static final int[] THEME_ATTRS;
    public static final int[] BUTTON_BAR_ATTRS;
    public static final int[] CHECKED_TEXT_ATTRS;
    public static final int[] COMPOUND_BUTTON_ATTRS;
    public static final int[] ARROW_TOGGLE_ATTRS;
    public static final int[] LINEAR_LAYOUT_ATTRS;
    public static final int[] LINEAR_LAYOUT_PARAMS_ATTRS;
    public static final int[] LIST_POPUP_ATTRS;
    public static final int[] MENU_GROUP_ATTRS;
    public static final int[] MENU_ITEM_ATTRS;
    public static final int[] MENU_VIEW_ATTRS;
    public static final int[] POPUP_ATTRS;
    public static final int[] POPUP_STATE_ATTRS;
    public static final int[] RECYCLE_LIST_ATTRS;
    public static final int[] SEARCH_VIEW_ATTRS;
    public static final int[] SPINNER_ATTRS;
    public static final int[] SWITCH_ATTRS;
    public static final int[] TEXT_APPEARANCE_ATTRS;
    public static final int[] TOOLBAR_ATTRS;
    public static final int[] VIEW_ATTRS;
    public static final int[] BACKGROUND_ATTRS;
    public static final int[] VIEW_STUB_ATTRS;

    static {
        // Each field is a blank final assigned here, not at its declaration. Such fields are not
        // constant variables in Java, so they cannot serve as switch case labels, and readers get
        // them only after this block has run. The assignments run top to bottom in the same
        // interleaved order as the declarations.
        MODE_BAR_INDEX_2 = 2;
        THEME_INDEX_1 = 1;
        MENU_ITEM_INDEX_4 = 4;
        SPINNER_INDEX_2 = 2;
        BACKGROUND_INDEX_1 = 1;
        MODE_BAR_INDEX_3 = 3;
        THEME_INDEX_86 = 86;
        MENU_ITEM_INDEX_5 = 5;
        SPINNER_INDEX_3 = 3;
        BACKGROUND_INDEX_2 = 2;
        MODE_BAR_INDEX_4 = 4;
        THEME_INDEX_116 = 116;
        MENU_ITEM_INDEX_6 = 6;
        SPINNER_INDEX_4 = 4;
        MODE_BAR_INDEX_5 = 5;
        THEME_INDEX_117 = 117;
        MENU_ITEM_INDEX_7 = 7;
        VIEW_STUB_INDEX_0 = 0;
        THEME_INDEX_118 = 118;
        MENU_ITEM_INDEX_8 = 8;
        VIEW_STUB_INDEX_1 = 1;
        THEME_INDEX_119 = 119;
        MENU_ITEM_INDEX_9 = 9;
        TEXT_APPEARANCE_INDEX_0 = 0;
        VIEW_STUB_INDEX_2 = 2;
        DIALOG_INDEX_0 = 0;
        THEME_INDEX_120 = 120;
        MENU_ITEM_INDEX_10 = 10;
        TEXT_APPEARANCE_INDEX_1 = 1;
        DIALOG_INDEX_1 = 1;
        THEME_INDEX_121 = 121;
        MENU_ITEM_INDEX_11 = 11;
        TEXT_APPEARANCE_INDEX_2 = 2;
        DIALOG_INDEX_2 = 2;
        THEME_INDEX_122 = 122;
        MENU_ITEM_INDEX_12 = 12;
        TEXT_APPEARANCE_INDEX_3 = 3;
        DIALOG_INDEX_3 = 3;
        THEME_INDEX_123 = 123;
        MENU_ITEM_INDEX_13 = 13;
        TEXT_APPEARANCE_INDEX_4 = 4;
        DIALOG_INDEX_4 = 4;
        THEME_INDEX_124 = 124;
        MENU_ITEM_INDEX_14 = 14;
        TEXT_APPEARANCE_INDEX_5 = 5;
        DIALOG_INDEX_5 = 5;
        THEME_INDEX_125 = 125;
        MENU_ITEM_INDEX_15 = 15;
        TEXT_APPEARANCE_INDEX_10 = 10;
        DIALOG_INDEX_6 = 6;
        THEME_INDEX_126 = 126;
        MENU_ITEM_INDEX_16 = 16;
        TEXT_APPEARANCE_INDEX_11 = 11;
        DIALOG_INDEX_7 = 7;
        MENU_ITEM_INDEX_17 = 17;
        TEXT_APPEARANCE_INDEX_12 = 12;
        BUTTON_BAR_INDEX_0 = 0;
        MENU_ITEM_INDEX_18 = 18;
        TEXT_APPEARANCE_INDEX_13 = 13;
        MENU_ITEM_INDEX_19 = 19;
        TEXT_APPEARANCE_INDEX_14 = 14;
        IMAGE_INDEX_1 = 1;
        CHECKED_TEXT_INDEX_0 = 0;
        MENU_ITEM_INDEX_20 = 20;
        TEXT_APPEARANCE_INDEX_15 = 15;
        IMAGE_INDEX_2 = 2;
        CHECKED_TEXT_INDEX_1 = 1;
        MENU_ITEM_INDEX_21 = 21;
        IMAGE_INDEX_3 = 3;
        CHECKED_TEXT_INDEX_2 = 2;
        MENU_ITEM_INDEX_22 = 22;
        TOOLBAR_INDEX_0 = 0;
        CHECKED_TEXT_INDEX_3 = 3;
        TOOLBAR_INDEX_2 = 2;
        SEEK_BAR_INDEX_0 = 0;
        MENU_VIEW_INDEX_1 = 1;
        TOOLBAR_INDEX_3 = 3;
        SEEK_BAR_INDEX_1 = 1;
        COMPOUND_BUTTON_INDEX_0 = 0;
        MENU_VIEW_INDEX_5 = 5;
        TOOLBAR_INDEX_4 = 4;
        SEEK_BAR_INDEX_2 = 2;
        COMPOUND_BUTTON_INDEX_1 = 1;
        MENU_VIEW_INDEX_7 = 7;
        TOOLBAR_INDEX_5 = 5;
        SEEK_BAR_INDEX_3 = 3;
        COMPOUND_BUTTON_INDEX_2 = 2;
        MENU_VIEW_INDEX_8 = 8;
        TOOLBAR_INDEX_6 = 6;
        COMPOUND_BUTTON_INDEX_3 = 3;
        TOOLBAR_INDEX_7 = 7;
        TEXT_HELPER_INDEX_0 = 0;
        POPUP_INDEX_0 = 0;
        TOOLBAR_INDEX_8 = 8;
        TEXT_HELPER_INDEX_1 = 1;
        POPUP_INDEX_2 = 2;
        TOOLBAR_INDEX_9 = 9;
        BAR_INDEX_0 = 0;
        TEXT_HELPER_INDEX_2 = 2;
        LINEAR_LAYOUT_INDEX_0 = 0;
        TOOLBAR_INDEX_10 = 10;
        BAR_INDEX_1 = 1;
        TEXT_HELPER_INDEX_3 = 3;
        LINEAR_LAYOUT_INDEX_1 = 1;
        TOOLBAR_INDEX_11 = 11;
        BAR_INDEX_2 = 2;
        TEXT_HELPER_INDEX_4 = 4;
        LINEAR_LAYOUT_INDEX_2 = 2;
        RECYCLE_LIST_INDEX_0 = 0;
        TOOLBAR_INDEX_12 = 12;
        BAR_INDEX_3 = 3;
        TEXT_HELPER_INDEX_5 = 5;
        LINEAR_LAYOUT_INDEX_3 = 3;
        RECYCLE_LIST_INDEX_1 = 1;
        TOOLBAR_INDEX_13 = 13;
        BAR_INDEX_7 = 7;
        TEXT_HELPER_INDEX_6 = 6;
        LINEAR_LAYOUT_INDEX_4 = 4;
        TOOLBAR_INDEX_14 = 14;
        BAR_INDEX_9 = 9;
        LINEAR_LAYOUT_INDEX_5 = 5;
        SEARCH_VIEW_INDEX_0 = 0;
        TOOLBAR_INDEX_15 = 15;
        BAR_INDEX_10 = 10;
        TEXT_VIEW_INDEX_1 = 1;
        LINEAR_LAYOUT_INDEX_6 = 6;
        SEARCH_VIEW_INDEX_1 = 1;
        TOOLBAR_INDEX_16 = 16;
        BAR_INDEX_12 = 12;
        TEXT_VIEW_INDEX_2 = 2;
        LINEAR_LAYOUT_INDEX_7 = 7;
        SEARCH_VIEW_INDEX_2 = 2;
        TOOLBAR_INDEX_17 = 17;
        BAR_INDEX_13 = 13;
        TEXT_VIEW_INDEX_3 = 3;
        LINEAR_LAYOUT_INDEX_8 = 8;
        SEARCH_VIEW_INDEX_3 = 3;
        TOOLBAR_INDEX_18 = 18;
        BAR_INDEX_14 = 14;
        TEXT_VIEW_INDEX_4 = 4;
        SEARCH_VIEW_INDEX_4 = 4;
        TOOLBAR_INDEX_19 = 19;
        BAR_INDEX_15 = 15;
        TEXT_VIEW_INDEX_5 = 5;
        SEARCH_VIEW_INDEX_5 = 5;
        TOOLBAR_INDEX_20 = 20;
        BAR_INDEX_17 = 17;
        TEXT_VIEW_INDEX_6 = 6;
        LIST_POPUP_INDEX_0 = 0;
        SEARCH_VIEW_INDEX_6 = 6;
        TOOLBAR_INDEX_21 = 21;
        BAR_INDEX_20 = 20;
        TEXT_VIEW_INDEX_7 = 7;
        LIST_POPUP_INDEX_1 = 1;
        SEARCH_VIEW_INDEX_7 = 7;
        TOOLBAR_INDEX_22 = 22;
        BAR_INDEX_22 = 22;
        TEXT_VIEW_INDEX_8 = 8;
        SEARCH_VIEW_INDEX_8 = 8;
        TOOLBAR_INDEX_23 = 23;
        BAR_INDEX_25 = 25;
        TEXT_VIEW_INDEX_9 = 9;
        MENU_GROUP_INDEX_0 = 0;
        SEARCH_VIEW_INDEX_9 = 9;
        TOOLBAR_INDEX_24 = 24;
        BAR_INDEX_26 = 26;
        TEXT_VIEW_INDEX_10 = 10;
        MENU_GROUP_INDEX_1 = 1;
        SEARCH_VIEW_INDEX_10 = 10;
        TOOLBAR_INDEX_25 = 25;
        BAR_INDEX_27 = 27;
        TEXT_VIEW_INDEX_11 = 11;
        MENU_GROUP_INDEX_2 = 2;
        SEARCH_VIEW_INDEX_11 = 11;
        TOOLBAR_INDEX_26 = 26;
        BAR_INDEX_28 = 28;
        TEXT_VIEW_INDEX_12 = 12;
        MENU_GROUP_INDEX_3 = 3;
        SEARCH_VIEW_INDEX_12 = 12;
        TOOLBAR_INDEX_27 = 27;
        TEXT_VIEW_INDEX_13 = 13;
        MENU_GROUP_INDEX_4 = 4;
        SEARCH_VIEW_INDEX_13 = 13;
        TOOLBAR_INDEX_28 = 28;
        BAR_LAYOUT_INDEX_0 = 0;
        TEXT_VIEW_INDEX_14 = 14;
        MENU_GROUP_INDEX_5 = 5;
        SEARCH_VIEW_INDEX_14 = 14;
        TOOLBAR_INDEX_29 = 29;
        TEXT_VIEW_INDEX_15 = 15;
        SEARCH_VIEW_INDEX_15 = 15;
        MENU_ITEM_VIEW_INDEX_0 = 0;
        TEXT_VIEW_INDEX_18 = 18;
        MENU_ITEM_INDEX_0 = 0;
        SEARCH_VIEW_INDEX_16 = 16;
        VIEW_INDEX_0 = 0;
        TEXT_VIEW_INDEX_19 = 19;
        MENU_ITEM_INDEX_1 = 1;
        VIEW_INDEX_4 = 4;
        MENU_ITEM_INDEX_2 = 2;
        SPINNER_INDEX_0 = 0;
        MODE_BAR_INDEX_0 = 0;
        THEME_INDEX_0 = 0;
        MENU_ITEM_INDEX_3 = 3;
        SPINNER_INDEX_1 = 1;
        BACKGROUND_INDEX_0 = 0;
        // Holds 29 ids at positions 0 to 28. Some ids recur in other sets: the first two also open
        // MODE_BAR_ATTRS, and 2130968829 through 2130968834 also sit in TOOLBAR_ATTRS. A shared id
        // can still have a different position in each set.
        BAR_ATTRS = new int[]{2130968637, 2130968644, 2130968645, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833,
                2130968834, 2130968872, 2130968888, 2130968889, 2130968920, 2130969025, 2130969032, 2130969038,
                2130969039, 2130969043, 2130969056, 2130969077, 2130969197, 2130969293, 2130969339, 2130969347,
                2130969348, 2130969442, 2130969446, 2130969558, 2130969571};
        // Its only id, 16842931, is also the first entry of LINEAR_LAYOUT_PARAMS_ATTRS.
        BAR_LAYOUT_ATTRS = new int[]{16842931};
        MENU_ITEM_VIEW_ATTRS = new int[]{16843071};
        MENU_LAYOUT_ATTRS = new int[0];
        // Holds 6 ids, at positions 0 to 5.
        MODE_BAR_ATTRS = new int[]{2130968637, 2130968644, 2130968768, 2130969025, 2130969446, 2130969571};
        CHOOSER_ATTRS = new int[]{2130968944, 2130969062};
        // Holds 8 ids. Its first, 16842994, also appears at position 1 of VIEW_STUB_ATTRS, so the
        // two sets need their own constants for it.
        DIALOG_ATTRS = new int[]{16842994, 2130968695, 2130968696, 2130969185, 2130969186, 2130969289, 2130969392, 2130969396};
        STATE_LIST_ATTRS = new int[0];
        // Holds 4 ids, at positions 0 to 3.
        IMAGE_ATTRS = new int[]{16843033, 2130969416, 2130969556, 2130969557};
        // Holds 4 ids, at positions 0 to 3.
        SEEK_BAR_ATTRS = new int[]{16843074, 2130969552, 2130969553, 2130969554};
        // Holds 7 ids. Its first id, 16842804, also opens TEXT_VIEW_ATTRS.
        TEXT_HELPER_ATTRS = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // Holds 22 ids. Its last four at positions 16, 17, 20 and 21 equal the last four of
        // TEXT_APPEARANCE_ATTRS, which sit there at positions 12 to 15. Constants from one set
        // therefore cannot index the other.
        TEXT_VIEW_ATTRS = new int[]{16842804, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635, 2130968901, 2130968902,
                2130968903, 2130968904, 2130968906, 2130968907, 2130968908, 2130968909, 2130968926, 2130968974,
                2130969005, 2130969014, 2130969103, 2130969178, 2130969487, 2130969536};
        // Holds 127 ids at positions 0 to 126, eight to a row except the last row of seven. For
        // example, THEME_INDEX_120 lands on the first entry of that last row, 2130969628.
        THEME_ATTRS = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
                2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
                2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
                2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
                2130968607, 2130968608, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968630,
                2130968670, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968698, 2130968699,
                2130968722, 2130968732, 2130968781, 2130968782, 2130968783, 2130968785, 2130968786, 2130968787,
                2130968788, 2130968805, 2130968807, 2130968818, 2130968844, 2130968885, 2130968886, 2130968887,
                2130968891, 2130968896, 2130968913, 2130968914, 2130968917, 2130968918, 2130968919, 2130969038,
                2130969054, 2130969181, 2130969182, 2130969183, 2130969184, 2130969187, 2130969188, 2130969189,
                2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969317, 2130969318,
                2130969319, 2130969338, 2130969340, 2130969352, 2130969354, 2130969355, 2130969356, 2130969373,
                2130969374, 2130969375, 2130969376, 2130969412, 2130969413, 2130969453, 2130969510, 2130969512,
                2130969513, 2130969514, 2130969516, 2130969517, 2130969518, 2130969519, 2130969525, 2130969526,
                2130969573, 2130969574, 2130969576, 2130969577, 2130969616, 2130969625, 2130969626, 2130969627,
                2130969628, 2130969629, 2130969630, 2130969631, 2130969632, 2130969633, 2130969634};
        // A single id at position 0.
        BUTTON_BAR_ATTRS = new int[]{2130968617};
        // Holds 4 ids, at positions 0 to 3.
        CHECKED_TEXT_ATTRS = new int[]{16843016, 2130968719, 2130968720, 2130968721};
        // Holds 4 ids, at positions 0 to 3.
        COMPOUND_BUTTON_ATTRS = new int[]{16843015, 2130968693, 2130968700, 2130968701};
        // Holds 8 ids, with no named positions.
        ARROW_TOGGLE_ATTRS = new int[]{2130968627, 2130968628, 2130968654, 2130968780, 2130968905, 2130969019, 2130969411, 2130969540};
        // Holds 9 ids, at positions 0 to 8. Its first id, 16842927, also opens TOOLBAR_ATTRS.
        LINEAR_LAYOUT_ATTRS = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968889, 2130968894, 2130969254, 2130969388};
        // Holds 4 ids, with no named positions.
        LINEAR_LAYOUT_PARAMS_ATTRS = new int[]{16842931, 16842996, 16842997, 16843137};
        // Holds 2 ids, at positions 0 and 1.
        LIST_POPUP_ATTRS = new int[]{16843436, 16843437};
        // Holds 6 ids. Apart from the last, these ids also occur in MENU_ITEM_ATTRS, at different
        // positions.
        MENU_GROUP_ATTRS = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // Holds 23 ids, nine, nine and five to a row, at positions 0 to 22.
        MENU_ITEM_ATTRS = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968619, 2130968828,
                2130969049, 2130969050, 2130969300, 2130969386, 2130969579};
        // Holds 9 ids at positions 0 to 8. Position 0 repeats the id at THEME_ATTRS position 1.
        MENU_VIEW_ATTRS = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969345, 2130969436};
        // Holds 3 ids. The middle one, at position 1, has no constant.
        POPUP_ATTRS = new int[]{16843126, 16843465, 2130969307};
        // A single id, with no named position.
        POPUP_STATE_ATTRS = new int[]{2130969425};
        // Holds 2 ids, at positions 0 and 1.
        RECYCLE_LIST_ATTRS = new int[]{2130969309, 2130969315};
        // Holds 17 ids at positions 0 to 16, eight, eight and one to a row.
        SEARCH_VIEW_ATTRS = new int[]{16842970, 16843039, 16843296, 16843364, 2130968761, 2130968821, 2130968880, 2130969021,
                2130969051, 2130969109, 2130969349, 2130969350, 2130969371, 2130969372, 2130969441, 2130969450,
                2130969618};
        // Holds 5 ids at positions 0 to 4. The id at position 4 also occurs in BAR_ATTRS and
        // TOOLBAR_ATTRS.
        SPINNER_ATTRS = new int[]{16842930, 16843126, 16843131, 16843362, 2130969339};
        // Holds 14 ids, with no named positions.
        SWITCH_ATTRS = new int[]{16843044, 16843045, 16843074, 2130969391, 2130969415, 2130969451, 2130969452, 2130969454,
                2130969546, 2130969547, 2130969548, 2130969584, 2130969591, 2130969592};
        // Holds 16 ids at positions 0 to 15, nine and seven to a row.
        TEXT_APPEARANCE_ATTRS = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130969005, 2130969014, 2130969487, 2130969536};
        // Holds 30 ids at positions 0 to 29.
        TOOLBAR_ATTRS = new int[]{16842927, 16843072, 2130968694, 2130968769, 2130968770, 2130968829, 2130968830, 2130968831,
                2130968832, 2130968833, 2130968834, 2130969197, 2130969199, 2130969246, 2130969255, 2130969290,
                2130969291, 2130969339, 2130969442, 2130969444, 2130969445, 2130969558, 2130969562, 2130969563,
                2130969564, 2130969565, 2130969566, 2130969567, 2130969569, 2130969570};
        // Holds 5 ids, at positions 0 to 4.
        VIEW_ATTRS = new int[]{16842752, 16842970, 2130969311, 2130969314, 2130969538};
        // Holds 3 ids, at positions 0 to 2.
        BACKGROUND_ATTRS = new int[]{16842964, 2130968646, 2130968647};
        // Holds 3 ids at positions 0 to 2, covered by VIEW_STUB_INDEX_0 through 2.
        VIEW_STUB_ATTRS = new int[]{16842960, 16842994, 16842995};
    }
}
