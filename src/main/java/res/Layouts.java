/*
 * Holds the layout resource ids that the chat's message rows are inflated from, one per kind of
 * message, all read from the generated R class.
 */
package res;

import com.mitanix.dimelosdk.main.R;

// Layout resource ids of the chat views.
public final class Layouts {
    public static final int itemAgentMessage;
    public static final int itemCardMessage;
    public static final int itemCarouselCard;
    public static final int itemCarouselMessage;
    public static final int itemLocationMessage;
    public static final int itemPickerMessage;
    public static final int itemSystemMessage;
    public static final int itemUserMessage;

    static {
        // The static block makes these values non-constant, so classes using them read the current
        // ids at run time.
        itemAgentMessage = R.layout.dsdk_item_agent_message;
        itemCardMessage = R.layout.dsdk_item_card_message;
        itemCarouselCard = R.layout.dsdk_item_carousel_card;
        itemCarouselMessage = R.layout.dsdk_item_carousel_message;
        itemLocationMessage = R.layout.dsdk_item_location_message;
        itemPickerMessage = R.layout.dsdk_item_picker_message;
        itemSystemMessage = R.layout.dsdk_item_agent_message;
        itemUserMessage = R.layout.dsdk_item_user_message;
    }
}
