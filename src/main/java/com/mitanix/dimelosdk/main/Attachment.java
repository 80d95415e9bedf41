/*
 * Holds one file's details, either parsed from a server JSON object or built in the app for an
 * upload not yet sent, and picks its file-kind icon from the content type. The icon is chosen
 * once, in the constructor, so a later change to contentType leaves iconRes as it was.
 * AttachmentList gathers a message's attachments from a JSON array and finds one by id.
 */
package com.mitanix.dimelosdk.main;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A file of a message (an image, a video, a document...), a card's image or an avatar. */
public class Attachment {
    public String id;
    public String name;
    public String url;
    public String previewUrl;
    public String contentType;
    /** Bytes. */
    public long size;
    /** Width and height in pixels, or null when unknown. */
    public int[] dimensions;
    /** The icon of its kind of file. */
    public int iconRes;

    public Attachment(String id, String name, String url, String contentType, long size, int[] dimensions) {
        this.id = id;
        this.name = name;
        this.url = url;
        // A null type becomes empty so the startsWith checks never throw; an empty type then gets
        // the generic file icon.
        this.contentType = contentType == null ? "" : contentType;
        this.size = size;
        this.dimensions = dimensions;
        // Tried in order; for example "text/plain" fails the image and video checks and gets the
        // document icon.
        this.iconRes = isImage() ? R.drawable.dsdk_ic_file_image
                : isVideo() ? R.drawable.dsdk_ic_file_video
                : isDocument() ? R.drawable.dsdk_ic_file_document
                : R.drawable.dsdk_ic_file;
    }

    static Attachment fromJson(JSONObject o) {
        JSONArray d = o.optJSONArray("dimensions");
        // Only the first two entries of "dimensions" are read, and a missing entry becomes 0;
        // without the array, dimensions stays null.
        Attachment a = new Attachment(Message.str(o, "id"), Message.str(o, "name"), Message.str(o, "url"),
                Message.str(o, "contentType"), o.optLong("size"),
                d == null ? null : new int[]{d.optInt(0), d.optInt(1)});
        // The constructor takes no preview url, so it is set here.
        a.previewUrl = Message.str(o, "previewUrl");
        return a;
    }

    public boolean isImage() {
        return contentType.startsWith("image/");
    }

    public boolean isGif() {
        return contentType.equals("image/gif");
    }

    public boolean isVideo() {
        return contentType.startsWith("video/");
    }

    public boolean isDocument() {
        return contentType.startsWith("application/") || contentType.startsWith("text/");
    }

    /** Taller than wide. */
    public boolean isPortrait() {
        // Null dimensions count as not portrait; {400, 600} is portrait, {600, 600} is not.
        return dimensions != null && dimensions[1] > dimensions[0];
    }

    /** The attachments of a message. */
    public static class AttachmentList {
        private final List<Attachment> items = new ArrayList<>();

        static AttachmentList fromJson(JSONArray a) {
            AttachmentList list = new AttachmentList();
            // A null array gives an empty list.
            for (int i = 0; a != null && i < a.length(); i++) {
                list.items.add(Attachment.fromJson(a.optJSONObject(i)));
            }
            return list;
        }

        public void add(Attachment attachment) {
            items.add(attachment);
        }

        public List<Attachment> getAll() {
            // This is the list itself, so a caller's change to it changes this list.
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /** The attachment with that id, or null. */
        public Attachment findById(String id) {
            for (Attachment a : items) {
                // A null id never matches, so an attachment built with no id cannot be found, and
                // findById(null) returns null.
                if (a.id != null && a.id.equals(id)) {
                    return a;
                }
            }
            return null;
        }
    }
}
