package com.mitanix.dimelosdk.main;

/** One item of a quick-reply picker. */
public class PickerItem {
    public final String payload;
    public final String title;

    public PickerItem(String payload, String title) {
        this.payload = payload;
        this.title = title;
    }
}
