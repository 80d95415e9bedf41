/*
 * Holds the colour resource ids of the chat views, read from the generated R class when this class
 * first loads.
 */
package res;

import com.mitanix.dimelosdk.main.R;

// Colour resource ids of the chat views.
public final class Colors {
    public static final int cardChoiceBackground;
    public static final int defaultCardChoicesBackground;

    static {
        cardChoiceBackground = R.color.dsdk_card_choice_background;
        defaultCardChoicesBackground = R.color.dsdk_default_card_choices_background;
    }
}
