package com.mitanix.dimelosdk.main;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A card of a message's template: its texts, image, link and choices. */
public class MessageGroup {
    public String title;
    public String subtitle;
    public String url;
    public String linkTitle;
    /** Id of the card's image in the message's cardAttachments. */
    public String imageId;
    /** Where the url opens: "webview" or "current" in the chat's web view, anything else in another app. */
    public String target;
    /** "full", "tall" or "compact". */
    public String webViewHeight;
    public boolean centered;
    public boolean showComposer;
    public boolean disableInput;
    public List<Choice> choices = new ArrayList<>();

    static MessageGroup fromJson(JSONObject o) {
        MessageGroup g = new MessageGroup();
        g.title = Message.str(o, "title");
        g.subtitle = Message.str(o, "subtitle");
        g.url = Message.str(o, "url");
        g.linkTitle = Message.str(o, "linkTitle");
        g.imageId = Message.str(o, "imageId");
        g.target = o.optString("target", "blank");
        g.webViewHeight = o.optString("webViewHeight", "full");
        g.centered = o.optBoolean("centered");
        g.showComposer = o.optBoolean("showComposer");
        g.disableInput = o.optBoolean("disableInput");
        JSONArray choices = o.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            g.choices.add(Choice.fromJson(choices.optJSONObject(i)));
        }
        return g;
    }
}
