package com.mitanix.dimelosdk.main;

import androidx.fragment.app.Fragment;

/** Base of the chat screen: holds its style. */
public class BaseChatFragment extends Fragment {

    /** Colours of the compose bar icons; {@link ChatStyle#UNSET} where the style sets none. */
    public static class IconColors {
        public final int attachIconColor;
        public final int sendDisabledColor;
        public final int sendEnabledColor;
        public final int bottomSheetIconColor;

        public IconColors(int attachIconColor, int sendDisabledColor, int sendEnabledColor, int bottomSheetIconColor) {
            this.attachIconColor = attachIconColor;
            this.sendDisabledColor = sendDisabledColor;
            this.sendEnabledColor = sendEnabledColor;
            this.bottomSheetIconColor = bottomSheetIconColor;
        }
    }

    /** Set by the host before the view is created, or filled with the defaults by the chat screen. */
    protected ChatStyle style;

    public void setStyle(ChatStyle style) {
        this.style = style;
    }

    protected IconColors getIconColors() {
        return new IconColors(style.attachIconColor, style.sendDisabledColor,
                style.sendEnabledColor, style.bottomSheetIconColor);
    }
}
