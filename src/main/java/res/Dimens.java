/*
 * Holds the dimension resource ids the chat views size themselves with: attachment frames and
 * their size limits, avatars, card widths and image heights, borders and the gaps between
 * messages. Each field takes its value from the generated R class when this class first loads.
 */
package res;

import com.mitanix.dimelosdk.main.R;

// Dimension resource ids of the chat views.
public final class Dimens {
    public static final int attachmentFrameMargin;
    public static final int attachmentMaxHeight;
    public static final int attachmentMaxWidth;
    public static final int avatarHorizontalMargin;
    public static final int avatarSize;
    public static final int avatarTopPadding;
    public static final int cardBorderWidth;
    public static final int cardImageHeightLandscape;
    public static final int cardImageHeightPortrait;
    public static final int cardWidth;
    public static final int groupStartSpacing;
    public static final int messageSpacing;

    static {
        // Because the values are set in the static block rather than in the field declarations,
        // none of these fields is a compile-time constant: other classes read them at run time
        // instead of copying the numbers in, and they cannot serve as switch case labels.
        attachmentFrameMargin = R.dimen.dsdk_attachment_frame_margin;
        attachmentMaxHeight = R.dimen.dsdk_attachment_max_height;
        attachmentMaxWidth = R.dimen.dsdk_attachment_max_width;
        avatarHorizontalMargin = R.dimen.dsdk_avatar_horizontal_margin;
        avatarSize = R.dimen.dsdk_avatar_size;
        avatarTopPadding = R.dimen.dsdk_avatar_top_padding;
        cardBorderWidth = R.dimen.dsdk_card_border_width;
        cardImageHeightLandscape = R.dimen.dsdk_card_image_height_landscape;
        cardImageHeightPortrait = R.dimen.dsdk_card_image_height_portrait;
        cardWidth = R.dimen.dsdk_card_width;
        groupStartSpacing = R.dimen.dsdk_group_start_spacing;
        messageSpacing = R.dimen.dsdk_message_spacing;
    }
}
