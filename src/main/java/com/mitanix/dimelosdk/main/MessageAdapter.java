/*
 * Renders a chat conversation in a RecyclerView with a separate row layout for user bubbles, agent
 * text, system notices, a quick-reply picker, single cards, card carousels and location maps.
 * getItemViewType classifies each message, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder calls the holder's bind, then sets top spacing and composer visibility through
 * the ChatFragment controller. Shared helpers style the date header, avatars, text and card bodies
 * from one ChatStyle. Two flags are shared with the click listener classes: locked, set by the
 * picker row, and actionPending, which blocks a second card action or thread view while one is
 * open.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCustomLinearLayoutManager;
import com.mitanix.dimelosdk.utilities.DMXShapesImage;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import imagecache.CachePolicy;
import imageloading.BitmapRequest;
import imageloading.ImageLoader;
import com.mitanix.dimelosdk.main.Attachment;
import com.mitanix.dimelosdk.main.Choice;
import com.mitanix.dimelosdk.main.Message;
import com.mitanix.dimelosdk.main.MessageGroup;
import network.ImageResponse;
import com.mitanix.dimelosdk.main.PickerItem;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import res.Styles;
import com.mitanix.dimelosdk.main.GeoUtils;
import com.mitanix.dimelosdk.main.TextLinkifier;
import com.mitanix.dimelosdk.main.ViewUtils;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.BaseViewHolder> {
    final ChatFragment controller;
    final ChatSdk.ChatManager chatManager;
    final ChatStyle style;
    final List<Message> messages;
    /**
     * Runs after row 0 is bound while the list holds at least two messages. It may be null.
     */
    private final Runnable onBindFinished;
    /**
     * Holds the last static-map bitmap request built by any MapViewHolder. The field is shared by
     * every map row of this adapter.
     */
    private BitmapRequest mapRequest;
    /**
     * Copied from the bound picker card's showComposer flag and cleared when a picker item is
     * chosen. ChoiceClickListener reads it to ignore non-url card choices while a picker is the
     * last message.
     */
    boolean locked;
    /**
     * True while a card action or thread view opened from a card is showing. It is set on url
     * choices and thread opens, and cleared by the close callbacks or resetActionLock.
     */
    boolean actionPending;

    public MessageAdapter(ChatFragment controller, ChatSdk.ChatManager manager, ChatStyle style, List<Message> messages, Runnable onBindFinished) {
        this.controller = controller;
        this.chatManager = manager;
        this.style = style;
        this.messages = messages;
        this.onBindFinished = onBindFinished;
    }

    /**
     * Makes a failed-state icon open the resend confirmation. altView is the pending indicator
     * that is shown again once the resend is confirmed, or null when the row has none, as map rows
     * pass.
     */
    private void setDeleteListener(Message message, View actionView, View altView) {
        actionView.setOnClickListener(new DeleteClickListener(this, actionView, altView, message));
    }

    /**
     * Styles and fills one card body from a MessageGroup for both single cards and carousel items.
     * The holder must be a CardViewHolder or a CarouselItemViewHolder, and each view is read from
     * whichever one it is. firstGroup is the carousel's first item and sets the image height of
     * every card in that carousel; single cards pass null. Holders are recycled, so each branch
     * below resets the visibility, listeners and sizes that the other branch may have set.
     */
    private void bindBubble(final Message message, final MessageGroup group, final MessageGroup firstGroup, RecyclerView.ViewHolder holder) {
        final boolean isCarousel = (holder instanceof CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder);
        TextView titleView = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardTitle : ((CardViewHolder) holder).cardTitle;
        TextView subtitleView = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardSubtitle : ((CardViewHolder) holder).cardSubtitle;
        TextView hostText = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardLinkText : ((CardViewHolder) holder).cardLinkText;
        LinearLayout hostLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardLinkLayout : ((CardViewHolder) holder).cardLinkLayout;
        LinearLayout choicesLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardLinkRow : ((CardViewHolder) holder).cardLinkRow;
        final DMXShapesImage imageView = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardImage : ((CardViewHolder) holder).cardImage;
        final ImageView loadingImage = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardImageIcon : ((CardViewHolder) holder).cardImageIcon;
        final View placeholderIcon = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardImageOverlay : ((CardViewHolder) holder).cardImageOverlay;
        final RelativeLayout mediaLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardImageFrame : ((CardViewHolder) holder).cardImageFrame;
        final LinearLayout container = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardActions : ((CardViewHolder) holder).cardActions;
        LinearLayout bodyLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).bodyLayout : ((CardViewHolder) holder).bodyLayout;
        LinearLayout linkFrame = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardFooter : ((CardViewHolder) holder).cardFooter;
        View divider = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardDivider : ((CardViewHolder) holder).cardDivider;
        final View root = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).itemView : ((CardViewHolder) holder).itemView;
        titleView.setTextColor(style.cardTitleColor);
        subtitleView.setTextColor(style.cardSubtitleColor);
        hostText.setTextColor(style.cardLinkColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.cardTitleSize);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.cardSubtitleSize);
        hostText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.cardLinkSize);
        // A font is only applied when the style sets one and the view does not already use it, so
        // rebinding a recycled row does not reapply the same typeface.
        if (style.cardTitleFont != null && titleView.getTypeface() != style.cardTitleFont) {
            titleView.setTypeface(style.cardTitleFont);
        }
        if (style.cardSubtitleFont != null && subtitleView.getTypeface() != style.cardSubtitleFont) {
            subtitleView.setTypeface(style.cardSubtitleFont);
        }
        if (style.cardLinkFont != null && hostText.getTypeface() != style.cardLinkFont) {
            hostText.setTypeface(style.cardLinkFont);
        }
        // The body background must be a GradientDrawable so its stroke can take the style's border
        // width and color. The divider uses the same border color so both lines match.
        GradientDrawable bodyFrameBorder = (GradientDrawable) bodyLayout.getBackground();
        bodyFrameBorder.setStroke(root.getContext().getResources().getDimensionPixelSize(Dimens.cardBorderWidth), style.cardBorderColor);
        bodyLayout.setBackground(bodyFrameBorder);
        divider.setBackgroundColor(style.cardBorderColor);
        // When the choices background is still the default color resource, the footer takes the
        // card background color instead, so the button row blends into the card.
        boolean buttonsHaveDefaultColor = style.cardChoicesBackgroundColor == ContextCompat.getColor(root.getContext(), Colors.defaultCardChoicesBackground);
        GradientDrawable buttonFrameBack = (GradientDrawable) linkFrame.getBackground();
        buttonFrameBack.setColor(buttonsHaveDefaultColor ? style.cardBackgroundColor : style.cardChoicesBackgroundColor);
        linkFrame.setBackground(buttonFrameBack);
        if (group.title != null && group.title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(group.title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (group.subtitle != null && group.subtitle.length() > 0) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(group.subtitle);
            // The subtitle's top margin comes from the style and is reapplied on each bind because
            // recycled rows keep old layout params.
            LinearLayout.LayoutParams descriptionParams = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();
            descriptionParams.setMargins(0, style.cardSubtitleTopMargin, 0, 0);
            subtitleView.setLayoutParams(descriptionParams);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        // The card image is found by the group's imageId among the message's card attachments.
        // Null means this card has no image, which later picks the text-only layout.
        final Attachment image = message.cardAttachments.findById(group.imageId);
        if (group.url != null && group.url.length() > 0) {
            hostLayout.setVisibility(View.VISIBLE);
            // The link label is the group's linkTitle when present. Otherwise it is the host part
            // of the url, and the raw url string when the url cannot be parsed.
            if (group.linkTitle != null && group.linkTitle.length() > 0) {
                hostText.setText(group.linkTitle);
            } else {
                try {
                    URL url = new URL(group.url);
                    hostText.setText(url.getHost());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    hostText.setText(group.url);
                }
            }

            // Tapping the card content opens the group as a thread. While an action is pending the
            // tap is silent and does nothing. actionPending is set right after openThread and
            // cleared in the close listener, so only one thread view opens from these cards at a
            // time.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.setSoundEffectsEnabled(!actionPending);
                    if (!actionPending) {
                        controller.openThread(group, new WebViewDialogFragment.CloseListener() {
                            @Override
                            public void onClose() {
                                controller.clearWebViewDialog();
                                actionPending = false;
                            }
                        });

                        actionPending = true;
                    }
                }
            });
            // Only a non-GIF image opens the thread on tap. A GIF image is started through the
            // play button listener set further down instead.
            if (image != null && !image.isGif()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!actionPending) {
                            controller.openThread(group, new WebViewDialogFragment.CloseListener() {
                                @Override
                                public void onClose() {
                                    controller.clearWebViewDialog();
                                    actionPending = false;
                                }
                            });
                            actionPending = true;
                        }
                    }
                });
            }
            LinearLayout.LayoutParams hostTextParams = (LinearLayout.LayoutParams) hostLayout.getLayoutParams();
            hostTextParams.setMargins(0, style.cardLinkTopMargin, 0, 0);
            hostLayout.setLayoutParams(hostTextParams);
        } else {
            // Without a url the link row is hidden and both tap listeners are removed, since a
            // recycled view may still hold listeners from a card that had a link.
            hostLayout.setVisibility(View.GONE);
            container.setOnClickListener(null);
            if (image != null && !image.isGif()) {
                imageView.setOnClickListener(null);
            }
        }
        // Picks one of four backgrounds from whether choices sit below and an image sits above.
        // Choices without an image use cardBackgroundTop, choices with an image
        // cardBackgroundMiddle, no choices and no image cardBackgroundFull, and no choices with an
        // image cardBackgroundBottom. The new background is then read back as a GradientDrawable
        // to tint it.
        boolean buttons = group.choices != null && group.choices.size() > 0;
        container.setBackgroundResource(buttons ? (image == null ? Drawables.cardBackgroundTop : Drawables.cardBackgroundMiddle) : (image == null ? Drawables.cardBackgroundFull : Drawables.cardBackgroundBottom));
        // containerParams and containerLayoutParams are both the container's current layout
        // params, the first typed for margins and the second for width.
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        GradientDrawable bubbleColor = (GradientDrawable) container.getBackground();
        ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
        ViewGroup.LayoutParams mediaParams = bodyLayout.getLayoutParams();
        // The image branch runs only when the attachment exists and has a non-empty url. An image
        // without a url is laid out like a text-only card, although the background above was still
        // chosen as if an image were present.
        if (image != null && image.url != null && image.url.length() > 0) {
            mediaLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams imageParams = mediaLayout.getLayoutParams();
            int imageHeight = 0;
            // Carousel cards all take the height of the first card's image, or their own when it has none
            Attachment firstImage = isCarousel && firstGroup != null ? message.cardAttachments.findById(firstGroup.imageId) : null;
            // Orientation picks between the portrait and landscape height dimensions. Because a
            // carousel passes its first group, a portrait first card makes every card in that
            // carousel portrait height.
            if (firstImage != null) {
                if (firstImage.isPortrait()) {
                    imageHeight = root.getContext().getResources().getDimensionPixelSize(Dimens.cardImageHeightPortrait);
                } else {
                    imageHeight = root.getContext().getResources().getDimensionPixelSize(Dimens.cardImageHeightLandscape);
                }
            } else {
                if (image.isPortrait()) {
                    imageHeight = root.getContext().getResources().getDimensionPixelSize(Dimens.cardImageHeightPortrait);
                } else {
                    imageHeight = root.getContext().getResources().getDimensionPixelSize(Dimens.cardImageHeightLandscape);
                }
            }
            // maxHeight keeps the chosen height for the GIF reload in the play button listener,
            // which must fit the same frame.
            imageParams.height = imageHeight;
            final int maxHeight = imageParams.height;
            mediaLayout.setLayoutParams(imageParams);
            // ChatSdk.ensureInitialized() is called before the instance is used, and the image url
            // goes through withJwt. The image is requested as a static bitmap sized to the card
            // width by the chosen height, with the placeholder shown while it loads.
            ChatSdk.ensureInitialized();
            ImageLoader.with(root.getContext()).loadUrl(ChatSdk.getInstance().withJwt(image.url)).asBitmap().override(root.getContext().getResources().getDimensionPixelSize(Dimens.cardWidth), imageHeight).cachePolicy(CachePolicy.SOURCE).placeholder(Drawables.imagePlaceholder).dontAnimate().into(imageView);
            bubbleColor.setColor(style.cardBackgroundColor);
            // The content width is the card width minus the border on both sides. For example,
            // with cardWidth 300 px and cardBorderWidth 2 px the content is 296 px while the body
            // keeps the full 300 px.
            containerLayoutParams.width = root.getContext().getResources().getDimensionPixelSize(Dimens.cardWidth) - (root.getContext().getResources().getDimensionPixelSize(Dimens.cardBorderWidth) * 2);
            container.setLayoutParams(containerLayoutParams);
            mediaParams.width = root.getContext().getResources().getDimensionPixelSize(Dimens.cardWidth);
            bodyLayout.setLayoutParams(mediaParams);
            // For a GIF, the play button and overlay are shown over the still bitmap. Tapping the
            // button hides both and loads the same url again as an animated GIF at the same size.
            loadingImage.setVisibility(image.isGif() ? View.VISIBLE : View.GONE);
            placeholderIcon.setVisibility(image.isGif() ? View.VISIBLE : View.GONE);
            loadingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingImage.setVisibility(View.GONE);
                    placeholderIcon.setVisibility(View.GONE);
                    ChatSdk.ensureInitialized();
                    ImageLoader.with(root.getContext()).loadUrl(ChatSdk.getInstance().withJwt(image.url)).asGif().override(root.getContext().getResources().getDimensionPixelSize(Dimens.cardWidth), maxHeight).cachePolicy(CachePolicy.SOURCE).dontAnimate().into(imageView);
                }
            });
            // With an image directly above, the content's top margin is zero. The text-only branch
            // uses a 1 dp top margin instead.
            containerParams.setMargins(containerParams.leftMargin, 0, containerParams.rightMargin, containerParams.bottomMargin);
        } else {
            // Without an image, a card with choices keeps the full card width so the button row
            // lines up with the body, while a card without choices wraps its content.
            if (group.choices != null && group.choices.size() > 0) {
                containerLayoutParams.width = root.getContext().getResources().getDimensionPixelSize(Dimens.cardWidth) - (root.getContext().getResources().getDimensionPixelSize(Dimens.cardBorderWidth) * 2);
                mediaParams.width = root.getContext().getResources().getDimensionPixelSize(Dimens.cardWidth);
            } else {
                containerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mediaParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            container.setLayoutParams(containerLayoutParams);
            bodyLayout.setLayoutParams(mediaParams);
            containerParams.setMargins(containerParams.leftMargin, ViewUtils.dpToPx(root.getContext(), 1), containerParams.rightMargin, containerParams.bottomMargin);
            bubbleColor.setColor(style.cardTextOnlyBackgroundColor);
            mediaLayout.setVisibility(View.GONE);
        }
        container.setBackground(bubbleColor);
        // The choice row is rebuilt on every bind because a recycled card may still hold buttons
        // from other choices.
        choicesLayout.removeAllViews();
        if (group.choices != null && group.choices.size() > 0) {
            linkFrame.setVisibility(View.VISIBLE);
            for (final Choice choice : group.choices) {
                // A divider view is made for each choice but only added between choices, so three
                // choices give two dividers.
                View borderView = new View(choicesLayout.getContext());
                borderView.setBackgroundColor(style.cardBorderColor);
                borderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, root.getContext().getResources().getDimensionPixelSize(Dimens.cardBorderWidth)));
                TextView choiceTextView = new TextView(choicesLayout.getContext());
                if (style.cardChoiceFont != null && choiceTextView.getTypeface() != style.cardChoiceFont) {
                    choiceTextView.setTypeface(style.cardChoiceFont);
                }
                choiceTextView.setTextColor(style.cardChoiceTextColor);
                choiceTextView.setText(choice.title);
                choiceTextView.setGravity(Gravity.CENTER | Gravity.TOP);
                choiceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.cardChoiceTextSize);
                choiceTextView.setPadding(style.cardChoicePadding.left, style.cardChoicePadding.top, style.cardChoicePadding.right, style.cardChoicePadding.bottom);
                linkFrame.setBackground(buttonFrameBack);

                // The last choice gets a shaped background, the carousel or the card variant.
                // ChoiceClickListener and DelayedClickRunnable rely on this, because they cast the
                // last choice's background to GradientDrawable and color the other choices with
                // setBackgroundColor. indexOf finds the first equal entry, so this test assumes
                // the choices in a group are distinct.
                if (group.choices.indexOf(choice) == group.choices.size() - 1) {
                    choiceTextView.setBackgroundResource(isCarousel ? Drawables.carouselLastChoiceBackground : Drawables.cardLastChoiceBackground);
                    GradientDrawable choiceColor = (GradientDrawable) choiceTextView.getBackground();
                    choiceTextView.setBackground(choiceColor);
                }

                // Each button gets its own listener holding the adapter, message, group and row
                // root. The listener runs the press highlight and the delayed action.
                choiceTextView.setOnClickListener(new ChoiceClickListener(this, choice, choiceTextView, message, group, root));
                choicesLayout.addView(choiceTextView);
                if (group.choices.indexOf(choice) != group.choices.size() - 1)
                    choicesLayout.addView(borderView);
            }
            // With a footer, the content's bottom margin is zero so it meets the button row.
            // Without one it gets 1 dp and the footer is hidden.
            containerParams.setMargins(containerParams.leftMargin, containerParams.topMargin, containerParams.rightMargin, 0);
        } else {
            containerParams.setMargins(containerParams.leftMargin, containerParams.topMargin, containerParams.rightMargin, ViewUtils.dpToPx(root.getContext(), 1));
            linkFrame.setVisibility(View.GONE);
        }
        container.setPadding(style.cardContentPadding.left, style.cardContentPadding.top, style.cardContentPadding.right, style.cardContentPadding.bottom);
    }

    /**
     * Applies the agent text style to the text and bubble of a BubbleViewHolder or a
     * PickerViewHolder. Any other holder is cast to PickerViewHolder and fails. The bubble padding
     * is only changed when the style sets agentTextPadding.
     */
    private void bindTextStyles(BaseViewHolder holder) {
        TextView textView;
        View textFrame;
        if (holder instanceof BubbleViewHolder) {
            textView = ((BubbleViewHolder) holder).textView;
            textFrame = ((BubbleViewHolder) holder).bubbleView;
        } else {
            textView = ((PickerViewHolder) holder).textView;
            textFrame = ((PickerViewHolder) holder).bubbleView;
        }
        if (style.agentTextPadding != null) {
            textFrame.setPadding(style.agentTextPadding.left, style.agentTextPadding.top, style.agentTextPadding.right, style.agentTextPadding.bottom);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageTextSize);
        textView.setTextColor(style.agentTextColor);
        textView.setLinkTextColor(style.agentTextColor);
        if (style.messageFont != null && textView.getTypeface() != style.messageFont) {
            textView.setTypeface(style.messageFont);
        }
    }

    /**
     * Loads or clears the sender avatar for agent-side rows and, for carousels, sets the padding
     * that leaves room for it. The holder type picks the avatar views. A holder that is not a
     * carousel, card, picker or ImageBubbleViewHolder is cast to TextBubbleViewHolder, so only
     * those agent-side holders may be passed.
     */
    private void bindAvatar(final Message message, RecyclerView.ViewHolder holder) {
        boolean carousel = (holder instanceof CarouselViewHolder);
        boolean card = (holder instanceof CardViewHolder);
        boolean picker = (holder instanceof PickerViewHolder);
        boolean imageBubble = (holder instanceof ImageBubbleViewHolder);
        ViewGroup carouselList = null;
        LinearLayout carouselLayout = carousel ? ((CarouselViewHolder) holder).carouselWrapper : null;
        FrameLayout avatarCard = null;
        ImageView avatarView = null;
        if (carousel) {
            CarouselViewHolder carouselViewHolder = ((CarouselViewHolder) holder);
            carouselList = carouselViewHolder.carouselList;
            avatarCard = carouselViewHolder.avatarCard;
            avatarView = carouselViewHolder.avatarView;
        } else if (card) {
            CardViewHolder cardViewHolder = ((CardViewHolder) holder);
            avatarCard = cardViewHolder.cardView;
            avatarView = cardViewHolder.cardAvatar;
        } else if (picker) {
            PickerViewHolder pickerViewHolder = (PickerViewHolder) holder;
            avatarCard = pickerViewHolder.imageCard;
            avatarView = pickerViewHolder.imageView;
        } else if (imageBubble) {
            ImageBubbleViewHolder imageBubbleViewHolder = (ImageBubbleViewHolder) holder;
            avatarCard = imageBubbleViewHolder.avatarCard;
            avatarView = imageBubbleViewHolder.avatarView;
        } else {
            TextBubbleViewHolder textBubbleViewHolder = (TextBubbleViewHolder) holder;
            avatarCard = textBubbleViewHolder.avatarCard;
            avatarView = textBubbleViewHolder.avatarView;
        }
        if (style.showAvatars) {
            // A load request is built only when the message carries an avatar. Its url goes
            // through withJwt and it is sized to a square of avatarSize.
            BitmapRequest avatarRequest = null;
            if (message.avatar != null) {
                ChatSdk.ensureInitialized();
                avatarRequest = ImageLoader.with(avatarView.getContext()).loadUrl(ChatSdk.getInstance().withJwt(message.avatar.url)).asBitmap().override(avatarView.getContext().getResources().getDimensionPixelSize(Dimens.avatarSize), avatarView.getContext().getResources().getDimensionPixelSize(Dimens.avatarSize)).cachePolicy(CachePolicy.SOURCE).dontAnimate();
            }
            if (avatarRequest != null) {
                // With an avatar, the carousel wrapper gets avatarTopPadding on top, keeping its
                // other paddings.
                if (carouselLayout != null) {
                    carouselLayout.setPadding(carouselLayout.getPaddingLeft(), carouselLayout.getContext().getResources().getDimensionPixelSize(Dimens.avatarTopPadding), carouselLayout.getPaddingRight(), carouselLayout.getPaddingBottom());
                }
                avatarRequest.into(avatarView);
                // The carousel list's left padding leaves room for the avatar plus a margin on
                // each side. For example, avatarHorizontalMargin 8 px and avatarSize 40 px give 2
                // × 8 + 40 = 56 px. Without an avatar only the single 8 px margin is used.
                if (carouselList != null) {
                    carouselList.setPadding(carouselList.getContext().getResources().getDimensionPixelSize(Dimens.avatarHorizontalMargin) * 2 + carouselList.getContext().getResources().getDimensionPixelSize(Dimens.avatarSize), 0, 0, 0);
                }
            } else {
                // Clearing the drawable keeps a recycled row from showing a previous sender's
                // avatar.
                avatarView.setImageDrawable(null);
                if (carouselLayout != null) {
                    carouselLayout.setPadding(carouselLayout.getPaddingLeft(), 0, carouselLayout.getPaddingRight(), carouselLayout.getPaddingBottom());
                }
                if (carouselList != null) {
                    carouselList.setPadding(carouselList.getContext().getResources().getDimensionPixelSize(Dimens.avatarHorizontalMargin), 0, 0, 0);
                }
            }
            // The avatar card stays hidden for a message whose text equals the configured
            // empty-message text or whose showAvatar is false, even when an image was requested.
            avatarCard.setVisibility(!message.text.equals(chatManager.dataSource.getConfig().getEmptyMessageText()) && message.showAvatar ? View.VISIBLE : View.GONE);
        } else {
            // With avatars turned off, the carousel paddings match the no-avatar case so cards
            // start at the plain margin.
            if (carouselLayout != null) {
                carouselLayout.setPadding(carouselLayout.getPaddingLeft(), 0, carouselLayout.getPaddingRight(), carouselLayout.getPaddingBottom());
            }
            avatarCard.setVisibility(View.GONE);
            if (carouselList != null) {
                carouselList.setPadding(carouselList.getContext().getResources().getDimensionPixelSize(Dimens.avatarHorizontalMargin), 0, 0, 0);
            }
        }
    }

    /**
     * Returns true only when a previous message exists and it comes from the other side, user
     * versus non-user. An agent message right after a user message is a group start and gets
     * groupStartSpacing. Two agent messages in a row, or row 0, get messageSpacing.
     */
    private boolean isGroupStart(Message message, int position) {
        Message previousMessage = null;
        if (position != 0)
            previousMessage = messages.get(position - 1);
        if (previousMessage == null || (message.isFromUser() && previousMessage.isFromUser()) || (!message.isFromUser() && !previousMessage.isFromUser()))
            return false;
        return true;
    }

    /**
     * Maps a message to its base view type. Only senderType "agent" or "system" gets types 1 to 6;
     * any other sender gets 0. The checks run in order: a picker counts only when it is the last
     * message in the list, then rich link 4, carousel 5, card 6, system 2, and plain agent text 1.
     * A picker that is no longer last gets whichever later check matches.
     */
    private int getMessageType(Message message) {
        switch (message.senderType) {
            case "agent":
            case "system": {
                // indexOf scans the list from the start, so it relies on the message being present
                // and compares by equals.
                int position = messages.indexOf(message);
                if (message.isPicker() && position == messages.size() - 1)
                    return 3;
                if (message.isRichLink())
                    return 4;
                if (message.isCarousel())
                    return 5;
                if (message.isCard())
                    return 6;
                if (message.isSystem())
                    return 2;
                return 1;
            }
            default:
                return 0;
        }
    }

    /**
     * Types 4, rich link, and 6, card, share the card layout. Any type not listed falls to
     * MapViewHolder. That is how location messages arrive, because getItemViewType adds 10 to
     * them: a user location message is type 10 and an agent card with a location is 16.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemUserMessage, parent, false));
            case 1:
                return new TextBubbleViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemAgentMessage, parent, false));
            case 2:
                return new ImageBubbleViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemSystemMessage, parent, false));
            case 3:
                return new PickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemPickerMessage, parent, false));
            case 4:
            case 6:
                return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemCardMessage, parent, false));
            case 5:
                return new CarouselViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemCarouselMessage, parent, false));
            default:
                return new MapViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemLocationMessage, parent, false));
        }
    }

    /**
     * Clears actionPending so card actions can be opened again. This is the same reset the close
     * callbacks make.
     */
    void resetActionLock() {
        actionPending = false;
    }

    /**
     * Shows or hides a row's date header. createdAt is in seconds, so it is multiplied by 1000 for
     * Date and compared against a 300-second gap. For example, a message at 1000 after one at 650
     * has a gap of 350, so its header is shown. Row 0 always shows it.
     */
    void bindTimestamp(Message message, TextView textView, TextView timeView, LinearLayout layout, int position) {
        // The date header is only shown when more than five minutes passed since the previous message
        if (position == 0 || message.createdAt - messages.get(position - 1).createdAt > 300) {
            Date date = new Date(message.createdAt * 1000);
            String strTime = "";
            String strDate = "";
            // A custom dateFormat from the style supplies the whole header, and the time view then
            // stays empty. Otherwise the default text appearance is applied and the date reads as
            // today, as a date without the year within this year, or as a full date, with the time
            // in the locale's short format.
            if (style.dateFormat != null) {
                strDate = style.dateFormat.format(date);
            } else {
                TextViewCompat.setTextAppearance(textView, Styles.dateText);
                if (DateUtils.isToday(date.getTime())) {
                    strDate = textView.getContext().getResources().getString(Strings.today);
                } else {
                    strDate = ViewUtils.isThisYear(date) ? DateUtils.formatDateTime(textView.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR) : DateUtils.formatDateTime(textView.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                }
                strTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            }
            textView.setText(strDate);
            timeView.setText(strTime);
            if (style.dateFont != null && textView.getTypeface() != style.dateFont) {
                textView.setTypeface(style.dateFont);
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.dateTextSize);
            textView.setTextColor(style.dateTextColor);
            if (style.timeFont != null && timeView.getTypeface() != style.timeFont) {
                timeView.setTypeface(style.timeFont);
            }
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.timeTextSize);
            timeView.setTextColor(style.timeTextColor);
            textView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Each row is bound first by its holder. Its top padding is then set from whether it starts a
     * new sender group, and the callback and composer rules are applied.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Message message = messages.get(position);

        holder.bind(message, position);
        View v = holder.itemView;
        if (isGroupStart(message, position))
            v.setPadding(v.getPaddingLeft(), v.getContext().getResources().getDimensionPixelSize(Dimens.groupStartSpacing), v.getPaddingRight(), v.getPaddingBottom());
        else
            v.setPadding(v.getPaddingLeft(), v.getContext().getResources().getDimensionPixelSize(Dimens.messageSpacing), v.getPaddingRight(), v.getPaddingBottom());
        // Binding row 0 again, for example after scrolling back up, runs the callback again.
        if (position == 0 && messages.size() > 1 && onBindFinished != null)
            onBindFinished.run();

        // Binding the last row hides the composer unless that row is a picker, which sets the
        // composer itself in its bind. The showComposer check runs afterwards, so any message with
        // showComposer shows the composer even when it is the last row.
        if (position == messages.size() - 1 && !message.isPicker())
            controller.setComposeVisible(false);
        if (message.showComposer)
            controller.setComposeVisible(true);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Location messages add 10 to their base type, so they leave the 0 to 6 range and
     * onCreateViewHolder gives them a map row. For example, a user location message becomes 10.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        int type = getMessageType(message);
        if (message.hasLocation()) {
            return type + 10;
        } else return type;
    }

    /**
     * Base of all row holders. Each subclass fills its views for one message in bind, which
     * receives the row position so the date header can compare with the previous message.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Kept as a separate hook so every background that comes from a style drawable passes
         * through one method.
         */
        protected void applyBackground(View view, Drawable d) {
            view.setBackground(d);
        }

        protected abstract void bind(Message message, int position);
    }

    /**
     * Agent text row, type 1. It shows the sender name and time header, applies the agent bubble
     * and attachment styling, and then the avatar.
     */
    private class TextBubbleViewHolder extends BubbleViewHolder {
        protected final TextView titleView;
        protected final TextView timestampView;
        protected final ImageView avatarView;
        protected final CardView avatarCard;

        public TextBubbleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(Ids.senderName);
            timestampView = itemView.findViewById(Ids.senderTime);
            avatarView = itemView.findViewById(Ids.avatar);
            avatarCard = itemView.findViewById(Ids.avatarCard);
        }

        @Override
        protected void bind(Message message, int position) {
            // The base bind runs first and sets the text, attachments and date header; the styling
            // below only adjusts those views.
            super.bind(message, position);
            /*title*/
            if (message.senderName == null || message.senderName.equals("")) {
                titleView.setVisibility(View.GONE);
                timestampView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message.senderName);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderNameTextSize);
                titleView.setTextColor(style.senderNameTextColor);
                timestampView.setVisibility(View.VISIBLE);
                timestampView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.createdAt * 1000)));
                timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderTimeTextSize);
                timestampView.setTextColor(style.senderTimeTextColor);
            }
            if (style.senderNamePadding != null) {
                titleView.setPadding(style.senderNamePadding.left, style.senderNamePadding.top, style.senderNamePadding.right, style.senderNamePadding.bottom);
            }
            if (style.senderTimePadding != null) {
                timestampView.setPadding(style.senderTimePadding.left, style.senderTimePadding.top, style.senderTimePadding.right, style.senderTimePadding.bottom);
            }

            /*attachment*/
            if (message.hasAttachments()) {
                // Rounded attachments get a 20 dp corner radius and the style's card color.
                // Otherwise the image gets an equal margin on every side inside a square,
                // transparent card.
                if (style.hasRoundedAgentAttachments()) {
                    imageCard.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, imageCard.getResources().getDisplayMetrics()));
                    imageCard.setCardBackgroundColor(style.getAgentAttachmentCardColor());
                } else {
                    RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    cardLayoutParams.setMargins(
                            imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin),
                            imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin),
                            imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin),
                            imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin));
                    imageView.setLayoutParams(cardLayoutParams);
                    imageCard.setRadius(0);
                    imageCard.setCardBackgroundColor(Color.TRANSPARENT);
                }

                // The frame background from the style and its optional padding are applied in both
                // cases.
                applyBackground(imageFrame, style.getAgentAttachmentBackground(itemView.getContext()));

                if (style.agentAttachmentPadding != null) {
                    imageFrame.setPadding(style.agentAttachmentPadding.left, style.agentAttachmentPadding.top, style.agentAttachmentPadding.right, style.agentAttachmentPadding.bottom);
                }
            }
            // A configured agent bubble color is applied by loading the agentBubbleBackground
            // shape and tinting it. Otherwise the style supplies the whole background drawable.
            if (style.hasAgentBubbleColor()) {
                bubbleView.setBackgroundResource(Drawables.agentBubbleBackground);
                GradientDrawable background = (GradientDrawable) bubbleView.getBackground();
                background.setColor(style.agentBubbleColor);
                bubbleView.setBackground(background);
            } else {
                applyBackground(bubbleView, style.getAgentBubbleBackground(itemView.getContext()));
            }
            bindTextStyles(this);
            if (style.senderNameFont != null && titleView.getTypeface() != style.senderNameFont) {
                titleView.setTypeface(style.senderNameFont);
            }
            if (style.senderTimeFont != null && timestampView.getTypeface() != style.senderTimeFont) {
                timestampView.setTypeface(style.senderTimeFont);
            }

            // The flipper gets a 4 dp top gap only when the row shows both text and attachments,
            // separating them. Otherwise it has no padding.
            if(!message.hasAttachments() || message.text.isEmpty()) flipper.setPadding(0, 0, 0, 0);
            else flipper.setPadding(0, ViewUtils.dpToPx(itemView.getContext(), 4), 0, 0);
            bindAvatar(message, this);
        }
    }

    /**
     * System notice row, type 2. It shares the bubble layout, but the sender name is hidden for
     * good and the timestamp margins are cleared once when the holder is made.
     */
    private class ImageBubbleViewHolder extends BubbleViewHolder {
        protected final TextView timestampView;
        protected final ImageView avatarView;
        protected final LinearLayout bodyLayout;
        protected final RelativeLayout mediaLayout;
        protected final CardView avatarCard;
        protected final TextView hiddenTitle;

        public ImageBubbleViewHolder(View itemView) {
            super(itemView);
            bodyLayout = itemView.findViewById(Ids.messageContent);
            mediaLayout = itemView.findViewById(Ids.bubbleRow);
            hiddenTitle = itemView.findViewById(Ids.senderName);
            hiddenTitle.setVisibility(View.GONE);
            timestampView = itemView.findViewById(Ids.senderTime);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timestampView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            timestampView.setLayoutParams(params);
            avatarView = itemView.findViewById(Ids.avatar);
            avatarCard = itemView.findViewById(Ids.avatarCard);
        }

        @Override
        protected void bind(Message message, int position) {
            super.bind(message, position);
            timestampView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.createdAt * 1000)));
            timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderTimeTextSize);
            timestampView.setTextColor(style.senderTimeTextColor);
            if (style.senderTimePadding != null) {
                timestampView.setPadding(style.senderTimePadding.left, style.senderTimePadding.top, style.senderTimePadding.right, style.senderTimePadding.bottom);
            }
            ViewGroup.LayoutParams textParams = bodyLayout.getLayoutParams();
            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) bubbleView.getLayoutParams();

            // Text equal to the configured empty-message text is drawn as centered text with no
            // bubble, filling the row height, and the timestamp and date header are hidden. Other
            // system text is left-aligned in a system bubble and shows them.
            if (message.text.equals(chatManager.dataSource.getConfig().getEmptyMessageText())) {
                mediaLayout.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL);
                bubbleView.setBackgroundResource(0);
                containerParams.gravity = Gravity.CENTER|Gravity.CENTER_HORIZONTAL;
                containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                textParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                timestampView.setVisibility(View.GONE);
                timestampLayout.setVisibility(View.GONE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(style.systemCenteredTextColor);
            } else {
                mediaLayout.setGravity(Gravity.START);
                containerParams.gravity = Gravity.START;
                containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                timestampView.setVisibility(View.VISIBLE);
                timestampLayout.setVisibility(View.VISIBLE);
                textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                textView.setTextColor(style.systemTextColor);
                if (style.hasSystemBubbleColor()) {
                    bubbleView.setBackgroundResource(Drawables.agentBubbleBackground);
                    GradientDrawable background = (GradientDrawable) bubbleView.getBackground();
                    background.setColor(style.systemBubbleColor);
                    bubbleView.setBackground(background);
                } else {
                    applyBackground(bubbleView, style.getSystemBubbleBackground(itemView.getContext()));
                }
            }
            // The layout params changed above are set back on the views so the new gravity and
            // height take effect on a recycled row.
            bubbleView.setLayoutParams(containerParams);
            bodyLayout.setLayoutParams(textParams);

            if (message.hasAttachments()) {
                // System attachments get a 20 dp radius when the style rounds them and square
                // corners otherwise.
                imageCard.setRadius(style.hasRoundedSystemAttachments() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, imageCard.getResources().getDisplayMetrics()) : 0);

                applyBackground(imageFrame, style.getSystemAttachmentBackground(itemView.getContext()));

                if (style.systemAttachmentPadding != null) {
                    imageFrame.setPadding(style.systemAttachmentPadding.left, style.systemAttachmentPadding.top, style.systemAttachmentPadding.right, style.systemAttachmentPadding.bottom);
                }
            }
            // Padding is only changed when the style sets it, so otherwise the layout's own bubble
            // padding stays.
            if (style.systemTextPadding != null) {
                bubbleView.setPadding(style.systemTextPadding.left, style.systemTextPadding.top, style.systemTextPadding.right, style.systemTextPadding.bottom);
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.systemTextSize);
            textView.setLinkTextColor(style.systemTextColor);
            if (style.systemFont != null && textView.getTypeface() != style.systemFont) {
                textView.setTypeface(style.systemFont);
            }

            bindAvatar(message, this);
        }
    }

    /**
     * Single card row, used for types 4 and 6. It binds the sender header, date header and avatar,
     * then fills the card through bindBubble with the template's card. No first group is passed,
     * so the image height follows the card's own image.
     */
    private class CardViewHolder extends BaseViewHolder {
        protected final TextView titleView;
        protected final TextView timestampView;
        protected final LinearLayout timestampLayout;
        protected final LinearLayout bodyLayout;
        protected final RelativeLayout cardImageFrame;
        protected final LinearLayout cardActions;
        protected final LinearLayout cardLinkRow;
        protected final LinearLayout cardFooter;
        protected final TextView cardTitle;
        protected final TextView cardSubtitle;
        protected final TextView cardLinkText;
        protected final LinearLayout cardLinkLayout;
        protected final DMXShapesImage cardImage;
        protected final ImageView cardImageIcon;
        protected final View cardImageOverlay;
        protected final View cardDivider;
        protected final TextView dateView;
        protected final TextView timeView;
        protected final ImageView cardAvatar;
        protected final CardView cardView;

        public CardViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(Ids.senderName);
            timestampView = itemView.findViewById(Ids.senderTime);
            dateView = itemView.findViewById(Ids.dateText);
            timeView = itemView.findViewById(Ids.timeText);
            timestampLayout = itemView.findViewById(Ids.dateLayout);
            bodyLayout = itemView.findViewById(Ids.cardBody);
            cardTitle = itemView.findViewById(Ids.cardTitle);
            cardSubtitle = itemView.findViewById(Ids.cardSubtitle);
            cardLinkLayout = itemView.findViewById(Ids.cardLinkLayout);
            cardLinkText = itemView.findViewById(Ids.cardLinkText);
            cardLinkRow = itemView.findViewById(Ids.cardChoices);
            cardImage = itemView.findViewById(Ids.cardImage);
            // The image is given the cardBackgroundTop shape once here. bindBubble only changes
            // its size and content afterwards.
            cardImage.setShapeDrawable(itemView.getResources().getDrawable(Drawables.cardBackgroundTop));
            cardImageIcon = itemView.findViewById(Ids.cardPlayButton);
            cardImageOverlay = itemView.findViewById(Ids.cardPlayOverlay);
            cardImageFrame = itemView.findViewById(Ids.cardImageLayout);
            cardActions = itemView.findViewById(Ids.cardContent);
            cardFooter = itemView.findViewById(Ids.cardChoicesFrame);
            cardDivider = itemView.findViewById(Ids.cardDivider);
            cardAvatar = itemView.findViewById(Ids.avatar);
            cardView = itemView.findViewById(Ids.avatarCard);
        }

        @Override
        protected void bind(Message message, int position) {
            if (message.senderName == null || message.senderName.equals("")) {
                titleView.setVisibility(View.GONE);
                timestampView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message.senderName);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderNameTextSize);
                titleView.setTextColor(style.senderNameTextColor);
                timestampView.setVisibility(View.VISIBLE);
                timestampView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.createdAt * 1000)));
                timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderTimeTextSize);
                timestampView.setTextColor(style.senderTimeTextColor);
            }
            if (style.senderNamePadding != null) {
                titleView.setPadding(style.senderNamePadding.left, style.senderNamePadding.top, style.senderNamePadding.right, style.senderNamePadding.bottom);
            }
            if (style.senderTimePadding != null) {
                timestampView.setPadding(style.senderTimePadding.left, style.senderTimePadding.top, style.senderTimePadding.right, style.senderTimePadding.bottom);
            }
            if (style.senderNameFont != null && titleView.getTypeface() != style.senderNameFont) {
                titleView.setTypeface(style.senderNameFont);
            }
            if (style.senderTimeFont != null && timestampView.getTypeface() != style.senderTimeFont) {
                timestampView.setTypeface(style.senderTimeFont);
            }

            bindTimestamp(message, dateView, timeView, timestampLayout, position);
            bindAvatar(message, this);
            bindBubble(message, message.template.card, null, this);
        }
    }

    /**
     * Row holding a horizontally scrolling list of cards, type 5. Each card is filled by
     * bindBubble through the inner CarouselAdapter.
     */
    private class CarouselViewHolder extends BaseViewHolder {
        protected final RecyclerView carouselList;
        protected final TextView timestampView;
        protected final LinearLayout timestampLayout;
        protected final LinearLayout carouselWrapper;
        protected final TextView dateView;
        protected final TextView timeView;
        protected final ImageView avatarView;
        protected final CardView avatarCard;
        protected final TextView titleView;
        /**
         * One view pool per holder. It is shared by every adapter this holder creates, so card
         * views can be reused across binds.
         */
        protected final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        protected ArrayList<MessageGroup> items;


        public CarouselViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(Ids.senderName);
            timestampView = itemView.findViewById(Ids.senderTime);
            timestampLayout = itemView.findViewById(Ids.dateLayout);
            avatarView = itemView.findViewById(Ids.avatar);
            avatarCard = itemView.findViewById(Ids.avatarCard);
            carouselWrapper = itemView.findViewById(Ids.carouselContainer);
            dateView = itemView.findViewById(Ids.dateText);
            timeView = itemView.findViewById(Ids.timeText);
            carouselList = itemView.findViewById(Ids.carouselList);
            carouselList.setHasFixedSize(false);
            // The inner list scrolls horizontally, and item animations are turned off.
            DMXCustomLinearLayoutManager carouselLayoutManager = new DMXCustomLinearLayoutManager(itemView.getContext(), carouselList, LinearLayoutManager.HORIZONTAL, false);
            carouselList.setLayoutManager(carouselLayoutManager);
            carouselList.setItemAnimator(null);
            // Snapping aligns cards to the start edge. The settings use 50 ms per inch of scroll,
            // limit a fling to one full list size, and let the last card snap as well.
            GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
            snapHelper.setScrollMsPerInch(50);
            snapHelper.setMaxFlingSizeFraction(1.0f);
            snapHelper.setSnapLastItem(true);
            snapHelper.attachToRecyclerView(carouselList);
        }

        @Override
        protected void bind(Message message, int position) {
            // Every bind sets a new adapter over the template's carousel items, replacing the
            // whole list instead of updating it.
            items = message.template.carouselItems;
            carouselList.setAdapter(new CarouselAdapter(items, message));
            carouselList.setRecycledViewPool(recycledViewPool);

            if (message.senderName == null || message.senderName.equals("")) {
                titleView.setVisibility(View.GONE);
                timestampView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message.senderName);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderNameTextSize);
                titleView.setTextColor(style.senderNameTextColor);
                timestampView.setVisibility(View.VISIBLE);
                timestampView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.createdAt * 1000)));
                timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.senderTimeTextSize);
                timestampView.setTextColor(style.senderTimeTextColor);
            }
            if (style.senderNamePadding != null) {
                titleView.setPadding(style.senderNamePadding.left, style.senderNamePadding.top, style.senderNamePadding.right, style.senderNamePadding.bottom);
            }
            if (style.senderTimePadding != null) {
                timestampView.setPadding(style.senderTimePadding.left, style.senderTimePadding.top, style.senderTimePadding.right, style.senderTimePadding.bottom);
            }
            if (style.senderNameFont != null && titleView.getTypeface() != style.senderNameFont) {
                titleView.setTypeface(style.senderNameFont);
            }
            if (style.senderTimeFont != null && timestampView.getTypeface() != style.senderTimeFont) {
                timestampView.setTypeface(style.senderTimeFont);
            }

            bindTimestamp(message, dateView, timeView, timestampLayout, position);
            bindAvatar(message, this);
        }

        /**
         * Binds each carousel MessageGroup into a card view and passes the first group, so every
         * card takes its image height. An empty list has no items, so items.get(0) is never
         * reached.
         */
        private class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselItemViewHolder> {
            private List<MessageGroup> items;
            private Message message;

            public CarouselAdapter(List<MessageGroup> items, Message message) {
                this.items = items;
                this.message = message;
            }

            @Override
            public void onBindViewHolder(CarouselItemViewHolder holder, int position) {
                MessageGroup item = items.get(position);
                MessageGroup startGroup = items.get(0);
                bindBubble(message, item, startGroup, holder);
            }

            @Override
            public CarouselItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new CarouselItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layouts.itemCarouselCard, parent, false));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            private class CarouselItemViewHolder extends RecyclerView.ViewHolder {
                protected final TextView cardTitle;
                protected final TextView cardSubtitle;
                protected final LinearLayout cardLinkLayout;
                protected final TextView cardLinkText;
                protected final LinearLayout cardLinkRow;
                protected final DMXShapesImage cardImage;
                protected final ImageView cardImageIcon;
                protected final View cardImageOverlay;
                protected final RelativeLayout cardImageFrame;
                protected final LinearLayout cardActions;
                protected final LinearLayout cardFooter;
                protected final LinearLayout bodyLayout;
                protected final View cardDivider;

                public CarouselItemViewHolder(View itemView) {
                    super(itemView);
                    bodyLayout = itemView.findViewById(Ids.cardBody);
                    cardTitle = itemView.findViewById(Ids.cardTitle);
                    cardSubtitle = itemView.findViewById(Ids.cardSubtitle);
                    cardLinkLayout = itemView.findViewById(Ids.cardLinkLayout);
                    cardLinkText = itemView.findViewById(Ids.cardLinkText);
                    cardLinkRow = itemView.findViewById(Ids.cardChoices);
                    cardImage = itemView.findViewById(Ids.cardImage);
                    // Each carousel card image gets the same cardBackgroundTop shape as single
                    // cards.
                    cardImage.setShapeDrawable(itemView.getResources().getDrawable(Drawables.cardBackgroundTop));
                    cardImageIcon = itemView.findViewById(Ids.cardPlayButton);
                    cardImageOverlay = itemView.findViewById(Ids.cardPlayOverlay);
                    cardImageFrame = itemView.findViewById(Ids.cardImageLayout);
                    cardActions = itemView.findViewById(Ids.cardContent);
                    cardFooter = itemView.findViewById(Ids.cardChoicesFrame);
                    cardDivider = itemView.findViewById(Ids.cardDivider);
                }
            }
        }
    }

    /**
     * Location row, for view types 10 and above. It shows a static map image fetched through the
     * data source, or a link bubble when no usable key is configured or the image fails to load.
     * Tapping the map opens the location in a map app.
     */
    private class MapViewHolder extends BaseViewHolder {
        /**
         * The URL format is built when the holder is created. Its placeholders are, in order,
         * center latitude and longitude to six decimals, width, height, marker latitude and
         * longitude, key and language.
         */
        final private String staticMapUrlFormat = ChatSdk.getInstance().getMapsUrl() + "/maps/api/staticmap?center=%.6f,%.6f&size=%dx%d&markers=color:red|%.6f,%.6f&key=%s&language=%s";
        protected final TextView textView;
        protected final View bubbleView;
        protected final ImageView mapImage;
        protected final View mapLoading;
        protected final ImageView pinIcon;
        protected final TextView dateView;
        protected final TextView timeView;
        protected final LinearLayout timestampLayout;
        /**
         * Place name shown as the fallback link text. encodedPlaceName is its URI-encoded form,
         * used as the link's search query.
         */
        private String placeName;
        private String encodedPlaceName;

        public MapViewHolder(View itemView) {
            super(itemView);

            bubbleView = itemView.findViewById(Ids.bubble);
            textView = itemView.findViewById(Ids.bubbleText);
            mapImage = itemView.findViewById(Ids.mapImage);
            mapLoading = itemView.findViewById(Ids.mapLoading);
            dateView = itemView.findViewById(Ids.dateText);
            timeView = itemView.findViewById(Ids.timeText);
            timestampLayout = itemView.findViewById(Ids.dateLayout);
            pinIcon = itemView.findViewById(Ids.mapFailedIcon);
            // The drawable is mutated before tinting so the error color applies to this icon only
            // and not to other views that load the same resource.
            Drawable icon = pinIcon.getDrawable();
            icon.mutate();
            icon.setColorFilter(style.errorIconColor, PorterDuff.Mode.SRC_IN);
        }

        /**
         * Shows the location as a tappable search link inside a user-style bubble and hides the
         * loading view.
         */
        private void showFallbackLink() {
            bubbleView.setVisibility(View.VISIBLE);
            mapLoading.setVisibility(View.GONE);
            // Both the encoded query and the label go through htmlEncode, so characters in the
            // place name cannot add markup to the anchor.
            String fallbackLink = "<a href='https://www.google.com/maps/search/?api=1&query=" + TextUtils.htmlEncode(encodedPlaceName) + "'><u>" + TextUtils.htmlEncode(placeName) + "</u></a>";
            // The flags overload of Html.fromHtml is used from Android N on, and the older one
            // before it.
            Spanned fallbackContent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(fallbackLink, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(fallbackLink);

            if (style.hasUserBubbleColor()) {
                bubbleView.setBackgroundResource(Drawables.userBubbleBackground);
                GradientDrawable background = (GradientDrawable) bubbleView.getBackground();
                background.setColor(style.userBubbleColor);
                bubbleView.setBackground(background);
            } else {
                applyBackground(bubbleView, style.getUserBubbleBackground(itemView.getContext()));
            }

            if (style.messageFont != null && textView.getTypeface() != style.messageFont) {
                textView.setTypeface(style.messageFont);
            }
            if (style.userTextPadding != null) {
                bubbleView.setPadding(style.userTextPadding.left, style.userTextPadding.top, style.userTextPadding.right, style.userTextPadding.bottom);
            }

            // Autolinking is turned off so it does not replace the anchor span. LinkMovementMethod
            // makes that span respond to taps.
            textView.setAutoLinkMask(0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageTextSize);
            textView.setTextColor(style.userTextColor);
            textView.setLinkTextColor(style.userTextColor);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(fallbackContent);
        }

        @Override
        protected void bind(final Message message, int position) {
            bindTimestamp(message, dateView, timeView, timestampLayout, position);

            // Map rows are recycled, so the place name and its encoding are worked out again for
            // each bound message.
            placeName = message.location.name != null ? message.location.name : "Google Maps";
            encodedPlaceName = Uri.encode(placeName);
            // If encoding yields null, the coordinates written as latitude, comma, longitude are
            // used as the query instead.
            if (encodedPlaceName == null) {
                encodedPlaceName = message.location.latitude + "," + message.location.longitude;
            }

            // A failed message shows the pin icon, and tapping it opens the resend confirmation.
            // No pending view is passed, because this row has none to show again.
            if (message.failed) {
                pinIcon.setVisibility(View.VISIBLE);
                setDeleteListener(message, pinIcon, null);
            } else {
                pinIcon.setVisibility(View.GONE);
            }

            // A key that is null or not exactly 39 characters long skips the network request and
            // shows the link at once.
            if (ChatSdk.getInstance().getGoogleMapsKey() == null || ChatSdk.getInstance().getGoogleMapsKey().length() != 39) {
                showFallbackLink();
            } else {
                // While the map loads, the link bubble is hidden and the loading view is shown.
                bubbleView.setVisibility(View.GONE);
                mapLoading.setVisibility(View.VISIBLE);
                ChatSdk.ensureInitialized();
                // boundsAround returns two corners as latitude, longitude, latitude, longitude
                // around the location and its radius. The map is centered on the middle of those
                // bounds, while the marker sits on the exact location.
                final double arr[] = GeoUtils.boundsAround(message.location.latitude, message.location.longitude, message.location.radius);
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(new LatLng(arr[0], arr[1]));
                boundsBuilder.include(new LatLng(arr[2], arr[3]));

                double lat = boundsBuilder.build().getCenter().latitude;
                double lon = boundsBuilder.build().getCenter().longitude;
                // A fixed 500 by 500 image is requested, which appears in the URL as size=500x500.
                final int width = 500;
                final int height = 500;

                String googleMapsUrl = String.format(staticMapUrlFormat, lat, lon, width, height, message.location.latitude, message.location.longitude, ChatSdk.getInstance().getGoogleMapsKey(), Locale.getDefault().getLanguage());

                // The data source loads the map bytes. A failure falls back to the link, and a
                // success decodes the bytes into the map image view.
                chatManager.dataSource.loadImage(googleMapsUrl, new NetworkClient.Callback<ImageResponse>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onFailure(NetworkClient.RequestError error) {
                        showFallbackLink();
                    }

                    @Override
                    public void onSuccess(ImageResponse response, boolean fromCache) {
                        mapLoading.setVisibility(View.VISIBLE);
                        mapRequest = ImageLoader.with(mapImage.getContext()).loadBytes(response.data).asBitmap().cachePolicy(CachePolicy.SOURCE).dontAnimate();

                        if (mapRequest != null) {
                            mapRequest.into(mapImage);
                        }
                    }
                });
            }

            // Tapping the map builds a geo URI with the coordinates and the place name as query.
            // It starts an activity only when one can handle that intent.
            mapImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri mapUrl = Uri.parse("geo:" + message.location.latitude + "," + message.location.longitude + "?q=" + message.location.name);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUrl);
                    if (mapIntent.resolveActivity(mapImage.getContext().getPackageManager()) != null) {
                        mapImage.getContext().startActivity(mapIntent);
                    }
                }
            });
        }
    }

    /**
     * Quick-reply picker row, type 3, which is used only while the picker is the last message. The
     * picker's look is set once from the style when the holder is made, and bind supplies the
     * items and the pick handler.
     */
    private class PickerViewHolder extends BaseViewHolder {
        protected final View bubbleView;
        protected final TextView textView;
        protected final View actionStatus;
        protected final TextView dateView;
        protected final TextView timeView;
        protected final LinearLayout timestampLayout;
        protected final DMXCollectionPicker collectionPicker;
        protected final ImageView imageView;
        protected final CardView imageCard;

        public PickerViewHolder(View itemView) {
            super(itemView);
            bubbleView = itemView.findViewById(Ids.bubble);
            textView = itemView.findViewById(Ids.bubbleText);
            actionStatus = itemView.findViewById(Ids.pendingIndicator);
            dateView = itemView.findViewById(Ids.dateText);
            timeView = itemView.findViewById(Ids.timeText);
            timestampLayout = itemView.findViewById(Ids.dateLayout);
            collectionPicker = itemView.findViewById(Ids.collectionPicker);
            collectionPicker.setTextSize(style.pickerTextSize);
            collectionPicker.setTextColor(style.pickerTextColor);
            collectionPicker.setSelectedTextColor(style.pickerSelectedTextColor);
            collectionPicker.setBorderWidth(style.pickerBorderWidth);
            collectionPicker.setBorderColor(style.pickerBorderColor);
            collectionPicker.setSelectedBorderColor(style.pickerSelectedBorderColor);
            collectionPicker.setLayoutBackgroundColorNormal(style.pickerBackgroundColor);
            collectionPicker.setLayoutBackgroundColorPressed(style.pickerPressedBackgroundColor);
            collectionPicker.setItemHorizontalMargin(style.pickerItemHorizontalMargin);
            collectionPicker.setItemVerticalMargin(style.pickerItemVerticalMargin);
            collectionPicker.setTextPaddingLeft(style.pickerTextPadding.left);
            collectionPicker.setTextPaddingRight(style.pickerTextPadding.right);
            collectionPicker.setTextPaddingTop(style.pickerTextPadding.top);
            collectionPicker.setTexPaddingBottom(style.pickerTextPadding.bottom);
            collectionPicker.setTextFont(style.pickerFont);
            imageView = itemView.findViewById(Ids.avatar);
            imageCard = itemView.findViewById(Ids.avatarCard);
        }

        @Override
        protected void bind(final Message message, int position) {
            // One PickerItem is made per card choice, holding its payload and title. The positions
            // match the choices list, which the click handler relies on when it looks the choice
            // up by position.
            final List<PickerItem> items = new ArrayList<>();

            for (Choice c : message.template.card.choices) {
                items.add(new PickerItem(c.payload, c.title));
            }

            // Items are centered when the card says so and right-aligned otherwise.
            collectionPicker.setGravity(message.template.card.centered ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
            collectionPicker.setItems(items);

            // On a pick, the choice is tagged with the message id and the picker is disabled
            // against further picks. The controller then resends the choice as a draft, locked is
            // cleared, the composer is hidden and the selection is reset.
            collectionPicker.setOnItemClickListener(new DMXCollectionPicker.OnItemClickListener() {
                @Override
                public void onItemClick(PickerItem item, int position) {
                    Choice choice = message.template.card.choices.get(position);
                    choice.messageId = message.id;

                    collectionPicker.setEnabled(false);
                    controller.resendDraft(choice);
                    locked = false;
                    controller.setComposeVisible(false);
                    collectionPicker.clearSelection();
                }
            });
            // locked follows the card's showComposer, and the composer is shown or hidden to
            // match. onBindViewHolder may still show it afterwards if the message's own
            // showComposer is set.
            locked = message.template.card.showComposer;
            controller.setComposeVisible(locked);
            // Picker text is optional; an empty text hides the bubble and leaves only the picker
            // items.
            if (message.text.isEmpty()) {
                bubbleView.setVisibility(View.GONE);
            } else {
                bubbleView.setVisibility(View.VISIBLE);
                textView.setText(message.text);
                new TextLinkifier().linkify(textView);
            }

            bindTimestamp(message, dateView, timeView, timestampLayout, position);

            if (style.hasAgentBubbleColor()) {
                bubbleView.setBackgroundResource(Drawables.agentBubbleBackground);
                GradientDrawable background = (GradientDrawable) bubbleView.getBackground();
                background.setColor(style.agentBubbleColor);
                bubbleView.setBackground(background);
            } else {
                applyBackground(bubbleView, style.getAgentBubbleBackground(itemView.getContext()));
            }

            bindAvatar(message, this);
            bindTextStyles(this);

            // The controller holds a single listener, so only the most recently bound picker is
            // hidden when the thread closes and shown again when it reopens.
            controller.threadClosedListener = new ChatFragment.ThreadClosedListener() {
                @Override
                public void onThreadClosedChanged(boolean closed) {
                    collectionPicker.setVisibility(closed ? View.GONE : View.VISIBLE);
                }
            };
        }
    }

    /**
     * User message row, type 0. It shows the text bubble, attachments, pending indicators, and
     * failed icons that lead to a resend. The constructor tints both failed icons with
     * errorIconColor after mutating their drawables, so other views using the same resources stay
     * untinted.
     */
    private class ChoiceViewHolder extends BubbleViewHolder implements View.OnTouchListener {
        final View textPendingIndicator;
        final ImageView primaryIcon;
        final ImageView secondaryIcon;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            textPendingIndicator = itemView.findViewById(Ids.textPendingIndicator);
            primaryIcon = itemView.findViewById(Ids.textFailedIcon);
            secondaryIcon = itemView.findViewById(Ids.attachmentFailedIcon);

            Drawable primaryDrawable = primaryIcon.getDrawable();
            primaryDrawable.mutate();
            primaryDrawable.setColorFilter(style.errorIconColor, PorterDuff.Mode.SRC_IN);

            Drawable secondaryDrawable = secondaryIcon.getDrawable();
            secondaryDrawable.mutate();
            secondaryDrawable.setColorFilter(style.errorIconColor, PorterDuff.Mode.SRC_IN);
        }

        /**
         * Styles the attachment frame. Rounded mode loads userAttachmentBackground and a 20 dp
         * card radius, and square mode puts an equal margin around the image with radius 0. The
         * style's attachment background is then applied in both modes, after the rounded resource,
         * followed by the optional padding.
         */
        private void applyActionStyle(Message message) {
            float radius = 0;
            if (style.hasRoundedUserAttachments()) {
                imageFrame.setBackgroundResource(Drawables.userAttachmentBackground);
                GradientDrawable background = (GradientDrawable) imageFrame.getBackground();
                imageFrame.setBackground(background);
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, imageCard.getResources().getDisplayMetrics());
            } else {
                RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                cardLayoutParams.setMargins(
                        imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin),
                        imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin),
                        imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin),
                        imageView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentFrameMargin));
                imageView.setLayoutParams(cardLayoutParams);
            }

            imageCard.setRadius(radius);

            applyBackground(imageFrame, style.getUserAttachmentBackground(itemView.getContext()));
            if (style.userAttachmentPadding != null) {
                imageFrame.setPadding(style.userAttachmentPadding.left, style.userAttachmentPadding.top, style.userAttachmentPadding.right, style.userAttachmentPadding.bottom);
            }
        }

        /**
         * Styles the user text bubble. A configured bubble color tints the userBubbleBackground
         * shape, otherwise the style's drawable is used. Font, padding, size and colors follow.
         */
        private void applyTextStyle(Message message) {
            if (style.hasUserBubbleColor()) {
                bubbleView.setBackgroundResource(Drawables.userBubbleBackground);
                GradientDrawable background = (GradientDrawable) bubbleView.getBackground();
                background.setColor(style.userBubbleColor);
                bubbleView.setBackground(background);
            } else {
                applyBackground(bubbleView, style.getUserBubbleBackground(itemView.getContext()));
            }

            if (style.messageFont != null && textView.getTypeface() != style.messageFont) {
                textView.setTypeface(style.messageFont);
            }
            if (style.userTextPadding != null) {
                bubbleView.setPadding(style.userTextPadding.left, style.userTextPadding.top, style.userTextPadding.right, style.userTextPadding.bottom);
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageTextSize);
            textView.setTextColor(style.userTextColor);
            textView.setLinkTextColor(style.userTextColor);
        }

        @Override
        protected void bind(Message message, int position) {
            super.bind(message, position);

            // A location message has its text replaced by the location's string form, and a touch
            // handler opens the map. Other messages drop that handler, because the holder may be
            // recycled from a location row.
            if (message.hasLocation()) {
                message.text = message.location.toString();
                textView.setOnTouchListener(this);
            } else {
                textView.setOnTouchListener(null);
            }

            if (message.hasAttachments()) {
                applyActionStyle(message);
            }

            // An attachment-only message reports its state through actionStatus and the secondary
            // icon, and a text message through textPendingIndicator and the primary icon. A failed
            // message shows its icon, and tapping the icon leads to the resend that shows the
            // matching pending view again. A message that is not failed shows its pending view
            // until sent is true.
            if (message.text.isEmpty()) {

                if (message.failed) {
                    actionStatus.setVisibility(View.GONE);
                    secondaryIcon.setVisibility(View.VISIBLE);

                    setDeleteListener(message, secondaryIcon, actionStatus);
                } else {
                    actionStatus.setVisibility(message.sent ? View.GONE : View.VISIBLE);
                    secondaryIcon.setVisibility(View.GONE);
                }

                textPendingIndicator.setVisibility(View.GONE);
                primaryIcon.setVisibility(View.GONE);

            } else {
                if (message.failed) {
                    textPendingIndicator.setVisibility(View.GONE);
                    primaryIcon.setVisibility(View.VISIBLE);

                    setDeleteListener(message, primaryIcon, textPendingIndicator);
                } else {
                    textPendingIndicator.setVisibility(message.sent ? View.GONE : View.VISIBLE);
                    primaryIcon.setVisibility(View.GONE);
                }
                secondaryIcon.setVisibility(View.GONE);

                applyTextStyle(message);
            }
        }

        /**
         * Consumes every touch event and acts only on ACTION_UP, so a tap opens the bound
         * message's location in a map app. The activity is started only when some app resolves the
         * geo intent.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            Uri mapUri = Uri.parse("geo:0,0?q=" + boundMessage.location.latitude + "," + boundMessage.location.longitude + "(" + boundMessage.location.name + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
            if (intent.resolveActivity(textView.getContext().getPackageManager()) != null) {
                textView.getContext().startActivity(intent);
            }
            return true;
        }
    }

    /**
     * Base for the bubble-style rows. It finds the shared views once, and bind fills the text,
     * attachments and date header. Subclasses call super.bind before applying their own styling.
     */
    private abstract class BubbleViewHolder extends BaseViewHolder {
        protected final View attachmentImageLayout;
        protected final View attachmentFileLayout;
        protected final TextView boldLabel;
        protected final TextView attachmentLabel;
        protected final LinearLayout gifBadge;
        protected final ViewFlipper flipper;
        protected final ImageView fileIconView;
        protected final LinearLayout fileInfoLayout;
        protected final TextView fileNameView;
        protected final TextView fileSizeView;
        protected final ImageView imageView;
        protected final ImageView reloadImage;
        protected final CardView imageCard;
        protected final View imageFrame;
        protected final TextView textView;
        protected final ImageView statusIconView;
        protected final LinearLayout contentLayout;
        protected final View actionStatus;
        protected final View bubbleView;
        protected final TextView dateView;
        protected final TextView timeView;
        protected final LinearLayout timestampLayout;
        /**
         * The bitmap kept by replaceBitmap so it can be recycled when the next one replaces it. It
         * is only set when the shown bitmap came from the cache.
         */
        protected Bitmap currentBitmap;
        /**
         * The message most recently bound. ChoiceViewHolder's touch handler reads it to find the
         * location to open.
         */
        protected Message boundMessage;

        public BubbleViewHolder(View itemView) {
            super(itemView);
            bubbleView = itemView.findViewById(Ids.bubble);
            textView = itemView.findViewById(Ids.bubbleText);
            flipper = itemView.findViewById(Ids.attachmentFlipper);
            attachmentImageLayout = itemView.findViewById(Ids.attachmentImageLayout);
            attachmentFileLayout = itemView.findViewById(Ids.attachmentFileLayout);
            imageFrame = itemView.findViewById(Ids.attachmentFrame);
            imageView = itemView.findViewById(Ids.attachmentImage);
            imageCard = itemView.findViewById(Ids.attachmentCard);
            reloadImage = itemView.findViewById(Ids.reloadImage);
            // Content descriptions come from ChatSdk's localized strings, with resource strings as
            // the fallback.
            imageView.setContentDescription(ChatSdk.getInstance().getLocalizedString(imageView.getContext(), "attachment_img", Strings.attachmentImageDescription));
            reloadImage.setContentDescription(ChatSdk.getInstance().getLocalizedString(imageView.getContext(), "reload_img", Strings.reloadImageDescription));

            actionStatus = itemView.findViewById(Ids.pendingIndicator);
            dateView = itemView.findViewById(Ids.dateText);
            timeView = itemView.findViewById(Ids.timeText);
            timestampLayout = itemView.findViewById(Ids.dateLayout);

            attachmentLabel = itemView.findViewById(Ids.attachmentCaption);
            gifBadge = itemView.findViewById(Ids.gifBadge);
            boldLabel = itemView.findViewById(Ids.gifBadgeText);
            // The badge label uses a bold typeface loaded from the app's assets each time a holder
            // is created.
            boldLabel.setTypeface(Typeface.createFromAsset(
                    itemView.getContext().getAssets(), "TrebuchetBold.ttf"));
            // When the style sets agent text padding but no agent bubble color, the badge label
            // gets a bottom margin of that padding's bottom value minus 8 px.
            if (!style.hasAgentBubbleColor() && style.agentTextPadding != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) boldLabel.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, style.agentTextPadding.bottom - 8);
                boldLabel.setLayoutParams(layoutParams);
            }
            fileNameView = itemView.findViewById(Ids.fileName);
            fileSizeView = itemView.findViewById(Ids.fileSize);
            fileInfoLayout = itemView.findViewById(Ids.fileInfo);
            fileIconView = itemView.findViewById(Ids.fileIcon);
            statusIconView = itemView.findViewById(Ids.fileTypeIcon);
            contentLayout = itemView.findViewById(Ids.messageContent);
            boundMessage = null;
        }

        /**
         * Binds each attachment in one of three ways: an image, a video or document that has a
         * preview, or any other file. Images and previews are loaded through the data source with
         * a callback. Plain files show a type icon and skip the load.
         */
        private void bindAttachments(final Message message) {
            fileInfoLayout.setVisibility(View.VISIBLE);
            for (final Attachment attachment : message.attachments.getAll()) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(2);
                // Sizes of 1 MiB (1,048,576 bytes) or more are shown in megabytes and smaller ones
                // in kilobytes, with at most two decimals. For example, 1,572,864 bytes gives 1.5
                // with the megabyte label, and 2,560 bytes gives 2.5 with the kilobyte label.
                String sizeString = attachment.size >= (1024 * 1024)
                        ? numberFormat.format(attachment.size / (1024.0 * 1024)) + " " + itemView.getContext().getResources().getString(Strings.megabytes)
                        : numberFormat.format(attachment.size / 1024.0) + " " + itemView.getContext().getResources().getString(Strings.kilobytes);
                fileNameView.setText(attachment.name);
                fileSizeView.setText(sizeString);
                attachmentLabel.setText(attachment.name + " - " + sizeString);
                attachmentLabel.setVisibility(View.VISIBLE);
                fileIconView.setImageResource(attachment.iconRes);
                // Tapping the image opens the attachment through the controller. The image
                // callback sets the same listener again once the image has loaded.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        controller.openAttachment(view, attachment);
                    }
                });

                ChatDataSource dataSource = chatManager.dataSource;
                ChatDataSource.AttachmentCallback callback = null;

                // Images show the GIF badge only for GIFs and hide the caption and file info,
                // since the image itself is shown.
                if (attachment.isImage()) {
                    if (attachment.isGif()) {
                        gifBadge.setVisibility(View.VISIBLE);
                    } else {
                        gifBadge.setVisibility(View.GONE);
                    }
                    attachmentLabel.setVisibility(View.GONE);
                    attachmentImageLayout.setVisibility(View.VISIBLE);
                    attachmentFileLayout.setVisibility(View.GONE);
                    fileInfoLayout.setVisibility(View.GONE);
                    // The image callback shows flipper child 0 while loading and a placeholder on
                    // failure. On success it sizes the view from the attachment's dimensions,
                    // shows the bitmap on child 1, and shows the pending view and file icon while
                    // the message is not yet sent.
                    callback = new ChatDataSource.AttachmentCallback() {
                        @Override
                        public void onStart() {
                            flipper.setDisplayedChild(0);
                        }

                        @Override
                        public void onFailure(NetworkClient.RequestError error) {
                            showBitmap(BitmapFactory.decodeResource(itemView.getContext().getResources(), Drawables.imagePlaceholder), true, true);
                        }

                        @Override
                        public void onSuccess(ImageResponse response, boolean fromCache) {
                            bindImageSize(attachment);
                            replaceBitmap(response.bitmap, imageView, fromCache, !message.sent);
                            flipper.setDisplayedChild(1);
                            actionStatus.setVisibility(message.sent ? View.GONE : View.VISIBLE);
                            fileIconView.setVisibility(!message.sent ? View.VISIBLE : View.GONE);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    controller.openAttachment(view, attachment);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                        }
                    };

                } else if (attachment.previewUrl != null && (attachment.isVideo() || attachment.isDocument())) {
                    // A preview shows the placeholder both on start and on failure. On success the
                    // loaded preview replaces it, and the pending view follows the message's sent
                    // state.
                    callback = new ChatDataSource.AttachmentCallback() {
                        @Override
                        public void onStart() {
                            attachmentImageLayout.setVisibility(View.VISIBLE);
                            attachmentFileLayout.setVisibility(View.GONE);
                            Bitmap placeholder = BitmapFactory.decodeResource(itemView.getContext().getResources(), Drawables.imagePlaceholder);
                            showBitmap(placeholder, true, true);
                        }

                        @Override
                        public void onFailure(NetworkClient.RequestError error) {
                            attachmentImageLayout.setVisibility(View.VISIBLE);
                            attachmentFileLayout.setVisibility(View.GONE);
                            Bitmap placeholder = BitmapFactory.decodeResource(itemView.getContext().getResources(), Drawables.imagePlaceholder);
                            showBitmap(placeholder, true, true);
                        }

                        @Override
                        public void onSuccess(ImageResponse response, boolean fromCache) {
                            flipper.setDisplayedChild(1);
                            actionStatus.setVisibility(message.sent ? View.GONE : View.VISIBLE);
                            attachmentImageLayout.setVisibility(View.VISIBLE);
                            attachmentFileLayout.setVisibility(View.GONE);
                            showBitmap(response.bitmap, fromCache, !message.sent);
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                } else {
                    // Any other file shows its type icon in the file layout, which opens the
                    // attachment on tap. continue skips loadAttachment, because no callback exists
                    // for this case.
                    attachmentImageLayout.setVisibility(View.GONE);
                    attachmentFileLayout.setVisibility(View.VISIBLE);
                    showStatusIcon(attachment.iconRes);
                    flipper.setDisplayedChild(1);
                    actionStatus.setVisibility(View.GONE);
                    attachmentFileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            controller.openAttachment(view, attachment);
                        }
                    });
                    continue;
                }
                dataSource.loadAttachment(message, attachment, itemView.getContext(), callback);
            }
        }

        /**
         * Sizes the image from the attachment's width and height when they are known. Otherwise it
         * fixes the height to attachmentMaxHeight. The frame then wraps its content.
         */
        private void bindImageSize(Attachment attachment) {
            ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
            ViewGroup.LayoutParams frameViewParams = imageFrame.getLayoutParams();

            if (attachment.dimensions != null) {
                applySizing(imageViewParams, attachment.dimensions[0], attachment.dimensions[1], true);
            } else {
                imageViewParams.height = itemView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentMaxHeight);
            }

            frameViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            frameViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            imageView.setLayoutParams(imageViewParams);
            imageFrame.setLayoutParams(frameViewParams);
        }

        /**
         * Shows a bitmap, or only resets the layout when it is null, and sizes both the image and
         * the file-info block to the bitmap's orientation. It always switches to flipper child 1,
         * hides the pending view and lets the frame wrap its content.
         */
        private void showBitmap(final Bitmap bitmap, boolean fromCache, boolean doAnimation) {
            ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
            ViewGroup.LayoutParams textViewParams = fileInfoLayout.getLayoutParams();
            ViewGroup.LayoutParams frameViewParams = imageFrame.getLayoutParams();

            if (bitmap != null) {
                replaceBitmap(bitmap, imageView, fromCache, doAnimation);

                applySizing(imageViewParams, bitmap.getWidth(), bitmap.getHeight(), true);
                applySizing(textViewParams, bitmap.getWidth(), bitmap.getHeight(), false);
            }

            imageView.setLayoutParams(imageViewParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fileInfoLayout.setLayoutParams(textViewParams);
            flipper.setDisplayedChild(1);
            actionStatus.setVisibility(View.GONE);
            frameViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            frameViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageFrame.setLayoutParams(frameViewParams);
        }

        /**
         * Bitmaps that are wider than tall, or square, get a fixed width of attachmentMaxWidth and
         * a wrapped height. Taller ones get a fixed height of attachmentMaxHeight and a wrapped
         * width. For example, 1200 by 800 uses the maximum width and 600 by 900 the maximum
         * height.
         */
        private void applySizing(ViewGroup.LayoutParams viewParams, int width, int height, boolean fullHeight) {
            if (width >= height) {
                viewParams.width = itemView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentMaxWidth);
                viewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (width < height) {
                viewParams.height = itemView.getContext().getResources().getDimensionPixelSize(Dimens.attachmentMaxHeight);
                viewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        /**
         * Recycles the previously kept bitmap before showing the new one, then keeps the new one
         * only if it came from the cache.
         */
        private void replaceBitmap(Bitmap b, ImageView target, boolean fromCache, boolean doAnimation) {
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }

            if (fromCache) {
                currentBitmap = b;
            }

            target.setImageBitmap(b);
        }

        /**
         * LightingColorFilter multiplies each color channel by the first value and adds the
         * second. With black for both, every pixel turns black while its alpha is kept, so the
         * file icon is drawn as a black silhouette.
         */
        private void showStatusIcon(int icon) {
            LightingColorFilter blackColorLighting = new LightingColorFilter(Color.BLACK, Color.BLACK);
            statusIconView.setColorFilter(blackColorLighting);
            statusIconView.setImageResource(icon);
        }

        /**
         * boundMessage is set first so the touch handler sees the current message. Empty text
         * hides the bubble, and other text is set and then linkified.
         */
        @Override
        protected void bind(Message message, int position) {
            boundMessage = message;

            if (message.text.isEmpty()) {
                bubbleView.setVisibility(View.GONE);
            } else {
                bubbleView.setVisibility(View.VISIBLE);
                textView.setText(message.text);
                new TextLinkifier().linkify(textView);
            }

            // Without attachments the flipper is hidden, so a recycled row does not keep showing a
            // previous message's attachment.
            if (message.hasAttachments()) {
                flipper.setVisibility(View.VISIBLE);
                bindAttachments(message);
            } else {
                flipper.setVisibility(View.GONE);
            }

            bindTimestamp(message, dateView, timeView, timestampLayout, position);
        }
    }
}
