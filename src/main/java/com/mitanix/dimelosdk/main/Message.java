package com.mitanix.dimelosdk.main;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A chat message as the server sends it (see the stub chat server for the JSON), or one made here. */
public class Message {

    public String id;
    public String threadUuid;
    public boolean threadClosed;
    public String text;
    public String senderName;
    /** "user", "agent" or "system". */
    public String senderType;
    /** Seconds since the epoch. */
    public long createdAt;
    public String data;
    public String action;
    public boolean sent;
    public boolean failed;
    public boolean read;
    public int retryCount;
    public boolean showAvatar = true;
    public boolean showComposer;
    public Attachment avatar;
    public Attachment.AttachmentList attachments = new Attachment.AttachmentList();
    public Attachment.AttachmentList cardAttachments = new Attachment.AttachmentList();
    public Location location;
    public Template template;
    /** The JSON this message was read from; null for a message made here. */
    String source;

    /** A message made on this side, not yet on the server. */
    public Message(String threadUuid, Boolean threadClosed, String text, String senderName,
                   String data, String action, String senderType) {
        this.threadUuid = threadUuid;
        this.threadClosed = threadClosed != null && threadClosed;
        this.text = text;
        this.senderName = senderName;
        this.data = data;
        this.action = action;
        this.senderType = senderType;
        this.createdAt = System.currentTimeMillis() / 1000;
    }

    static Message fromJson(JSONObject o) {
        Message m = new Message(str(o, "threadUuid"), false, o.optString("text", ""), str(o, "senderName"),
                str(o, "data"), str(o, "action"), o.optString("senderType", "agent"));
        m.id = str(o, "id");
        m.createdAt = o.optLong("createdAt");
        m.read = o.optBoolean("read");
        m.sent = true;
        m.showAvatar = o.optBoolean("showAvatar", true);
        m.showComposer = o.optBoolean("showComposer");
        JSONObject avatar = o.optJSONObject("avatar");
        m.avatar = avatar == null ? null : Attachment.fromJson(avatar);
        m.attachments = Attachment.AttachmentList.fromJson(o.optJSONArray("attachments"));
        m.cardAttachments = Attachment.AttachmentList.fromJson(o.optJSONArray("cardAttachments"));
        JSONObject location = o.optJSONObject("location");
        m.location = location == null ? null : new Location(location.optDouble("latitude"),
                location.optDouble("longitude"), str(location, "name"), location.optDouble("radius", 0));
        JSONObject template = o.optJSONObject("template");
        m.template = template == null ? null : Template.fromJson(template);
        m.source = o.toString();
        return m;
    }

    /** The string at key, or null when it is missing or JSON null. */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    public boolean isFromUser() {
        return "user".equals(senderType);
    }

    public boolean isSystem() {
        return "system".equals(senderType);
    }

    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    public boolean hasLocation() {
        return location != null;
    }

    public boolean hasTemplate() {
        return template != null;
    }

    public boolean isCard() {
        return hasTemplate() && "card".equals(template.type);
    }

    public boolean isRichLink() {
        return hasTemplate() && "richLink".equals(template.type);
    }

    public boolean isCarousel() {
        return hasTemplate() && "carousel".equals(template.type);
    }

    public boolean isPicker() {
        return hasTemplate() && "picker".equals(template.type);
    }

    public static class Location {
        public final double latitude;
        public final double longitude;
        public final String name;
        /** Metres around the point that the map shows. */
        public final double radius;

        public Location(double latitude, double longitude, String name, double radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.radius = radius;
        }

        @Override
        public String toString() {
            return name != null ? name : latitude + ", " + longitude;
        }
    }

    /** Structured content: a card, a rich link, a carousel of cards or a picker of quick replies. */
    public static class Template {
        /** "card", "richLink", "carousel" or "picker". */
        public String type;
        /** The card (or the picker's choices); an empty group for a carousel. */
        public MessageGroup card;
        public ArrayList<MessageGroup> carouselItems = new ArrayList<>();

        static Template fromJson(JSONObject o) {
            Template t = new Template();
            t.type = str(o, "type");
            JSONObject card = o.optJSONObject("card");
            t.card = MessageGroup.fromJson(card == null ? new JSONObject() : card);
            JSONArray items = o.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                t.carouselItems.add(MessageGroup.fromJson(items.optJSONObject(i)));
            }
            return t;
        }
    }

    /** A row of the thread list. */
    public static class MessageItem {
        public String threadUuid;
        public String title;
        public String description;
        public String authorName;
        public String authorType;
        public String lastMessage;
        /** Seconds since the epoch of the last message; null for a thread without messages. */
        public Long timestamp;
        public int unreadCount;
        public boolean showIcon;
        public boolean closed;

        static MessageItem fromJson(JSONObject o) {
            MessageItem item = new MessageItem();
            item.threadUuid = str(o, "threadUuid");
            item.title = str(o, "title");
            item.description = str(o, "description");
            item.authorName = str(o, "authorName");
            item.authorType = str(o, "authorType");
            item.lastMessage = str(o, "lastMessage");
            item.timestamp = o.has("timestamp") ? o.optLong("timestamp") : null;
            item.unreadCount = o.optInt("unreadCount");
            item.showIcon = o.optBoolean("showIcon", true);
            item.closed = o.optBoolean("closed");
            return item;
        }
    }
}
