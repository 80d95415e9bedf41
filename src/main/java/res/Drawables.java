/*
 * Holds the drawable resource ids of the chat views: bubble backgrounds for agent and user, card
 * backgrounds for each place a card piece can take, last-choice backgrounds, the image placeholder
 * and the user attachment background.
 */
package res;

import com.mitanix.dimelosdk.main.R;

// Drawable resource ids of the chat views.
public final class Drawables {
    public static final int agentBubbleBackground;
    public static final int cardBackgroundBottom;
    public static final int cardBackgroundFull;
    public static final int cardBackgroundMiddle;
    public static final int cardBackgroundTop;
    public static final int cardLastChoiceBackground;
    public static final int carouselLastChoiceBackground;
    public static final int imagePlaceholder;
    public static final int userAttachmentBackground;
    public static final int userBubbleBackground;

    static {
        // Assigning in a static block keeps these fields from being compile-time constants, so
        // callers look them up in this class at run time and never hold a copied number.
        agentBubbleBackground = R.drawable.dsdk_agent_bubble_background;
        cardBackgroundBottom = R.drawable.dsdk_card_background_bottom;
        cardBackgroundFull = R.drawable.dsdk_card_background_full;
        cardBackgroundMiddle = R.drawable.dsdk_card_background_middle;
        cardBackgroundTop = R.drawable.dsdk_card_background_top;
        cardLastChoiceBackground = R.drawable.dsdk_card_last_choice_background;
        carouselLastChoiceBackground = R.drawable.dsdk_carousel_last_choice_background;
        imagePlaceholder = R.drawable.dsdk_image_placeholder;
        userAttachmentBackground = R.drawable.dsdk_user_attachment_background;
        userBubbleBackground = R.drawable.dsdk_user_bubble_background;
    }
}
