package com.mitanix.dimelosdk.main;

import android.text.util.Linkify;
import android.widget.TextView;

/** Makes the web addresses, e-mail addresses and phone numbers of a text view clickable. */
public class TextLinkifier {

    public void linkify(TextView view) {
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }
}
