/*
 * Holds the look of the chat screens as public fields and layers styles on each other by
 * reflection. The constructor walks every non-static public field and marks each int one unset, so
 * a fresh style sets nothing. loadDefaults then fills most fields from library resources and posts
 * invalidate to the main looper. merge copies only the fields a second style has set, so an app
 * style can be laid over the defaults, and invalidate hands control to the owner's runnable to
 * apply the result. The get...Background methods turn the colour and rounding fields into new
 * GradientDrawables.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import res.Colors;

/**
 * Colours, sizes, fonts and icons of the chat screens. An int field that is {@link #UNSET} and an
 * object field that is null are not set: {@link #merge} skips them. Colours and sizes are ints
 * (sizes in pixels), icons are drawable resource ids.
 */
public class ChatStyle {
    /**
     * Any int field that equals this value counts as unset, whatever it would mean as a colour,
     * size or resource id, so merge never copies a -2.
     */
    public static final int UNSET = -2;

    // Chat screen, compose bar and attachment panel
    public int backgroundColor, actionBarColor, composeBarColor, inputTextSize;
    public int attachIcon, attachIconColor, bottomSheetIconColor;
    public int sendDisabledColor, sendEnabledColor;
    public int fabIcon, fabColor, fabIconColor;
    public int avatarIcon, errorIconColor;
    /**
     * Boxed so that null means unset; a false is a real value that merge copies over a true.
     */
    public Boolean showAvatars;

    // Title of the chat bar (and of the thread list header) and the unread badge
    public int titleColor, titleTextSize, badgeColor, badgeTextColor, badgeTextSize;
    public Typeface titleTypeface, badgeTypeface;

    // Message bubbles. Bubble colours stay unset by default: the get...Background methods give the default bubble.
    public int messageTextSize;
    public Typeface messageFont;
    public int userBubbleColor, userTextColor, userAttachmentColor;
    /**
     * Paddings built by padding() put the horizontal size in left and right and the vertical size
     * in top and bottom.
     */
    public Rect userTextPadding, userAttachmentPadding;
    public Boolean roundedUserAttachments;
    public int agentBubbleColor, agentTextColor, agentAttachmentColor;
    public Rect agentTextPadding, agentAttachmentPadding;
    public Boolean roundedAgentAttachments;
    public int systemBubbleColor, systemTextColor, systemCenteredTextColor, systemTextSize, systemAttachmentColor;
    public Typeface systemFont;
    public Rect systemTextPadding, systemAttachmentPadding;
    public Boolean roundedSystemAttachments;

    // Sender name and time above a bubble, date and time headers
    public int senderNameTextColor, senderNameTextSize, senderTimeTextColor, senderTimeTextSize;
    public Typeface senderNameFont, senderTimeFont;
    public Rect senderNamePadding, senderTimePadding;
    /**
     * Neither this nor any Typeface field is given a value by loadDefaults, so they stay null
     * until merged from another style.
     */
    public DateFormat dateFormat;
    public int dateTextColor, dateTextSize, timeTextColor, timeTextSize;
    public Typeface dateFont, timeFont;

    // Cards and carousels
    public int cardBackgroundColor, cardTextOnlyBackgroundColor, cardBorderColor;
    public int cardTitleColor, cardTitleSize, cardSubtitleColor, cardSubtitleSize, cardSubtitleTopMargin;
    public int cardLinkColor, cardLinkSize, cardLinkTopMargin;
    public Typeface cardTitleFont, cardSubtitleFont, cardLinkFont, cardChoiceFont;
    public int cardChoicesBackgroundColor, cardChoiceTextColor, cardChoiceTextSize;
    public int cardChoiceSelectedTextColor, cardChoiceSelectedBackgroundColor;
    public Rect cardChoicePadding, cardContentPadding;

    // Quick-reply picker
    public int pickerTextSize, pickerTextColor, pickerSelectedTextColor;
    public int pickerBorderWidth, pickerBorderColor, pickerSelectedBorderColor;
    public int pickerBackgroundColor, pickerPressedBackgroundColor;
    public int pickerItemHorizontalMargin, pickerItemVerticalMargin;
    public Rect pickerTextPadding;
    public Typeface pickerFont;

    // Web view dialog
    public int webViewHeaderColor, webViewToolbarColor, webViewTitleColor, webViewTitleTextSize;
    public Typeface webViewTitleTypeface;
    public int webViewProgressColor, webViewButtonEnabledTint, webViewButtonDisabledTint, webViewCloseTint;
    public int webViewBackIconResId, webViewForwardIconResId, webViewCloseIconResId;

    // Attachment viewer
    public int navigationBarTitleColor, navigationBarItemTintColor;
    public Typeface navigationBarTitleFont;

    // Thread list
    public int contentBackgroundColor, separatorColor, separatorBorderColor;
    public int descriptionColor, descriptionTextSize, subtitleColor, subtitleTextSize;
    public int authorColor, authorTextSize, dateColor;
    public int unreadBadgeColor, unreadTextColor, unreadTextSize;
    public Typeface descriptionTypeface, subtitleTypeface, authorTypeface, dateTypeface, unreadTypeface;
    public int iconResId, iconTint;

    /**
     * Run by invalidate; while it is null, invalidate does nothing.
     */
    private Runnable onInvalidated;

    /**
     * Only int fields need marking: Boolean, Rect, Typeface and DateFormat fields already start as
     * null, which merge reads as unset.
     */
    public ChatStyle() {
        for (Field field : publicFields()) {
            // set passes a boxed -2, which Field.set unboxes into the primitive field.
            if (field.getType() == int.class) {
                set(field, this, UNSET);
            }
        }
    }

    public ChatStyle(Runnable onInvalidated) {
        // Chains to the no-argument constructor first so the int fields are unset before the
        // runnable is stored.
        this();
        this.onInvalidated = onInvalidated;
    }

    public void setOnInvalidated(Runnable onInvalidated) {
        // Replaces any earlier runnable; passing null stops invalidate from calling anything.
        this.onInvalidated = onInvalidated;
    }

    /** Tells the owner (the chat screen) that fields changed and must be applied again. */
    public void invalidate() {
        // Without an owner runnable, field changes are kept but nothing is told to apply them.
        if (onInvalidated != null) {
            onInvalidated.run();
        }
    }

    /** Copies over this style every field that is set in {@code other}. */
    public void merge(ChatStyle other) {
        // Reads from other and writes to this, field by field; object fields are copied by
        // reference, so a Rect or Typeface from other ends up shared by both styles. Example: if
        // other has only titleTextSize = 20 set and every other field unset or null, this style
        // changes titleTextSize to 20 and keeps everything else.
        for (Field field : publicFields()) {
            Object value = get(field, other);
            // Int fields come back boxed from reflection; the cast and compare with UNSET unbox
            // them, while object fields count as set whenever they are non-null.
            boolean isSet = field.getType() == int.class ? (Integer) value != UNSET : value != null;
            if (isSet) {
                set(field, this, value);
            }
        }
    }

    /** Fills every field with the defaults of res/values/chat_style.xml (bubble colours and the two app-overridable icon colours stay unset), then invalidates on the main looper. */
    public void loadDefaults(Context context, Resources res) {
        // Each shared colour is read once and reused below, so one resource change moves every
        // field that takes it.
        int background = color(context, R.color.style_background_color);
        int bar = color(context, R.color.style_bar_color);
        int border = color(context, R.color.style_border_color);
        int text = color(context, R.color.style_text_color);
        int secondaryText = color(context, R.color.style_secondary_text_color);
        int disabled = color(context, R.color.style_disabled_color);
        int accent = color(context, R.color.style_accent_color);
        int accentLight = color(context, R.color.style_accent_light_color);
        int onAccent = color(context, R.color.style_on_accent_color);
        int badge = color(context, R.color.style_badge_color);
        // Sizes come as whole pixels from getDimensionPixelSize, matching the pixel ints the
        // fields hold.
        int large = res.getDimensionPixelSize(R.dimen.style_text_size_large);
        int medium = res.getDimensionPixelSize(R.dimen.style_text_size_medium);
        int normal = res.getDimensionPixelSize(R.dimen.style_text_size_normal);
        int small = res.getDimensionPixelSize(R.dimen.style_text_size_small);
        int spacing = res.getDimensionPixelSize(R.dimen.style_card_text_spacing);
        // One boolean resource feeds all three rounded attachment flags, so they start equal.
        boolean rounded = res.getBoolean(R.bool.style_rounded_attachments);

        // These assignments overwrite every field they touch, including values set before this
        // call, so loadDefaults has to run before any app values are merged in.
        backgroundColor = background;
        actionBarColor = bar;
        composeBarColor = bar;
        inputTextSize = medium;
        attachIcon = R.drawable.dsdk_ic_attach;
        attachIconColor = secondaryText;
        sendDisabledColor = disabled;
        fabIcon = R.drawable.rc_icon_launch_chat;
        fabColor = accent;
        fabIconColor = onAccent;
        avatarIcon = R.drawable.dsdk_default_avatar;
        errorIconColor = color(context, R.color.style_error_color);
        showAvatars = res.getBoolean(R.bool.style_show_avatars);

        titleColor = text;
        titleTextSize = large;
        badgeColor = badge;
        badgeTextColor = onAccent;
        badgeTextSize = small;

        messageTextSize = medium;
        userTextColor = color(context, R.color.style_user_text_color);
        // Each sender's attachment colour takes that sender's default bubble colour resource, the
        // same one the matching bubble background falls back to while its bubble colour is unset.
        userAttachmentColor = color(context, R.color.style_user_bubble_color);
        userTextPadding = padding(res, R.dimen.style_bubble_padding_horizontal, R.dimen.style_bubble_padding_vertical);
        userAttachmentPadding = padding(res, R.dimen.style_attachment_padding, R.dimen.style_attachment_padding);
        roundedUserAttachments = rounded;
        agentTextColor = text;
        agentAttachmentColor = color(context, R.color.style_agent_bubble_color);
        agentTextPadding = padding(res, R.dimen.style_bubble_padding_horizontal, R.dimen.style_bubble_padding_vertical);
        agentAttachmentPadding = padding(res, R.dimen.style_attachment_padding, R.dimen.style_attachment_padding);
        roundedAgentAttachments = rounded;
        systemTextColor = color(context, R.color.style_system_text_color);
        systemCenteredTextColor = secondaryText;
        systemTextSize = normal;
        systemAttachmentColor = color(context, R.color.style_system_bubble_color);
        systemTextPadding = padding(res, R.dimen.style_bubble_padding_horizontal, R.dimen.style_bubble_padding_vertical);
        systemAttachmentPadding = padding(res, R.dimen.style_attachment_padding, R.dimen.style_attachment_padding);
        roundedSystemAttachments = rounded;

        senderNameTextColor = secondaryText;
        senderNameTextSize = small;
        senderTimeTextColor = secondaryText;
        senderTimeTextSize = small;
        senderNamePadding = padding(res, R.dimen.style_sender_padding_horizontal, R.dimen.style_sender_padding_vertical);
        senderTimePadding = padding(res, R.dimen.style_sender_padding_horizontal, R.dimen.style_sender_padding_vertical);
        dateTextColor = secondaryText;
        dateTextSize = small;
        timeTextColor = secondaryText;
        timeTextSize = small;

        cardBackgroundColor = background;
        cardTextOnlyBackgroundColor = background;
        cardBorderColor = border;
        cardTitleColor = text;
        cardTitleSize = medium;
        cardSubtitleColor = secondaryText;
        cardSubtitleSize = normal;
        cardSubtitleTopMargin = spacing;
        cardLinkColor = accent;
        cardLinkSize = normal;
        cardLinkTopMargin = spacing;
        // The library's own default: MessageAdapter then gives the choices the card background
        cardChoicesBackgroundColor = color(context, Colors.defaultCardChoicesBackground);
        cardChoiceTextColor = accent;
        cardChoiceTextSize = medium;
        cardChoiceSelectedTextColor = onAccent;
        cardChoiceSelectedBackgroundColor = accent;
        // Choices get the card's horizontal padding but their own vertical padding.
        cardChoicePadding = padding(res, R.dimen.style_card_padding, R.dimen.style_card_choice_padding_vertical);
        cardContentPadding = padding(res, R.dimen.style_card_padding, R.dimen.style_card_padding);

        pickerTextSize = normal;
        pickerTextColor = accent;
        pickerSelectedTextColor = onAccent;
        pickerBorderWidth = res.getDimensionPixelSize(R.dimen.style_picker_border_width);
        pickerBorderColor = accent;
        pickerSelectedBorderColor = accent;
        pickerBackgroundColor = background;
        pickerPressedBackgroundColor = accent;
        pickerItemHorizontalMargin = res.getDimensionPixelSize(R.dimen.style_picker_item_spacing);
        pickerItemVerticalMargin = res.getDimensionPixelSize(R.dimen.style_picker_item_spacing);
        pickerTextPadding = padding(res, R.dimen.style_picker_padding_horizontal, R.dimen.style_picker_padding_vertical);

        webViewHeaderColor = bar;
        webViewToolbarColor = bar;
        webViewTitleColor = text;
        webViewTitleTextSize = medium;
        webViewProgressColor = accent;
        webViewButtonEnabledTint = text;
        webViewButtonDisabledTint = disabled;
        webViewCloseTint = text;
        webViewBackIconResId = R.drawable.default_back_icon;
        webViewForwardIconResId = R.drawable.default_forward_icon;
        webViewCloseIconResId = R.drawable.default_close_icon;

        navigationBarTitleColor = text;
        navigationBarItemTintColor = text;

        contentBackgroundColor = background;
        separatorColor = accentLight;
        separatorBorderColor = border;
        descriptionColor = secondaryText;
        descriptionTextSize = normal;
        subtitleColor = secondaryText;
        subtitleTextSize = normal;
        authorColor = text;
        authorTextSize = medium;
        dateColor = secondaryText;
        unreadBadgeColor = badge;
        unreadTextColor = onAccent;
        unreadTextSize = small;
        iconResId = R.drawable.default_list_item_icon;
        iconTint = secondaryText;
        // The owner applies the defaults once it has merged its own fields in
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread on a later pass of its message loop, so fields changed
                // in the same pass as loadDefaults are applied together with the defaults.
                invalidate();
            }
        });
    }

    /**
     * Only bubble colours have these checks because loadDefaults leaves them unset; the background
     * getters use them to pick a fallback.
     */
    public boolean hasUserBubbleColor() {
        return userBubbleColor != UNSET;
    }

    public boolean hasAgentBubbleColor() {
        return agentBubbleColor != UNSET;
    }

    public boolean hasSystemBubbleColor() {
        return systemBubbleColor != UNSET;
    }

    public boolean hasRoundedUserAttachments() {
        // Boolean.TRUE.equals treats null, the unset state, as not rounded instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(roundedUserAttachments);
    }

    public boolean hasRoundedAgentAttachments() {
        return Boolean.TRUE.equals(roundedAgentAttachments);
    }

    public boolean hasRoundedSystemAttachments() {
        return Boolean.TRUE.equals(roundedSystemAttachments);
    }

    public int getAgentAttachmentCardColor() {
        // Returns the raw field, which is UNSET when neither loadDefaults nor merge has set it.
        return agentAttachmentColor;
    }

    public Drawable getUserBubbleBackground(Context context) {
        // Bubbles are always rounded; only the colour varies, taken from the field when set, else
        // from the library's default bubble colour resource.
        return shape(context, hasUserBubbleColor() ? userBubbleColor : color(context, R.color.style_user_bubble_color), true);
    }

    public Drawable getAgentBubbleBackground(Context context) {
        return shape(context, hasAgentBubbleColor() ? agentBubbleColor : color(context, R.color.style_agent_bubble_color), true);
    }

    public Drawable getSystemBubbleBackground(Context context) {
        return shape(context, hasSystemBubbleColor() ? systemBubbleColor : color(context, R.color.style_system_bubble_color), true);
    }

    public Drawable getUserAttachmentBackground(Context context) {
        // Unlike bubbles, attachment backgrounds use the colour field with no fallback and are
        // rounded only when the matching flag is true.
        return shape(context, userAttachmentColor, hasRoundedUserAttachments());
    }

    public Drawable getAgentAttachmentBackground(Context context) {
        return shape(context, agentAttachmentColor, hasRoundedAgentAttachments());
    }

    public Drawable getSystemAttachmentBackground(Context context) {
        return shape(context, systemAttachmentColor, hasRoundedSystemAttachments());
    }

    /**
     * Builds a new drawable on each call, so each view gets its own and changing one does not
     * touch another; the corner radius is read as a float pixel dimension.
     */
    private static GradientDrawable shape(Context context, int color, boolean rounded) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (rounded) {
            drawable.setCornerRadius(context.getResources().getDimension(R.dimen.style_bubble_corner_radius));
        }
        return drawable;
    }

    private static int color(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Example: a horizontal dimension of 12 px and a vertical one of 8 px give Rect(12, 8, 12, 8).
     */
    private static Rect padding(Resources res, int horizontalId, int verticalId) {
        int horizontal = res.getDimensionPixelSize(horizontalId);
        int vertical = res.getDimensionPixelSize(verticalId);
        return new Rect(horizontal, vertical, horizontal, vertical);
    }

    /**
     * getFields returns only public fields, so the private onInvalidated is left out, and the
     * static filter drops UNSET; their order is not fixed, which does not matter since each field
     * is handled alone.
     */
    private static List<Field> publicFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : ChatStyle.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * IllegalAccessException is checked, so it is wrapped in an unchecked exception to keep the
     * loops in the constructor and merge free of try blocks.
     */
    private static Object get(Field field, ChatStyle style) {
        try {
            return field.get(style);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Field.set unboxes an Integer into an int field; a value of the wrong type makes it throw
     * IllegalArgumentException, which is not caught here.
     */
    private static void set(Field field, ChatStyle style, Object value) {
        try {
            field.set(style, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
