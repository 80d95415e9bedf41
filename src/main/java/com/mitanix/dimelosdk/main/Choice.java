package com.mitanix.dimelosdk.main;

import org.json.JSONObject;

/** A button of a card or a quick reply: a "postback" sends its text, a "url" opens its url. */
public class Choice {
    public String type;
    public String title;
    /** The text sent for a postback (its title unless the server gives one). */
    public String text;
    public String payload;
    public String action;
    public String url;
    public String target;
    public String webViewHeight;
    /** Id of the message the choice was taken from (set when tapped). */
    public String messageId;

    static Choice fromJson(JSONObject o) {
        Choice c = new Choice();
        c.type = o.optString("type", "postback");
        c.title = Message.str(o, "title");
        c.text = o.isNull("text") ? c.title : o.optString("text");
        c.payload = Message.str(o, "payload");
        c.action = Message.str(o, "action");
        c.url = Message.str(o, "url");
        c.target = o.optString("target", "blank");
        c.webViewHeight = o.optString("webViewHeight", "full");
        return c;
    }
}
