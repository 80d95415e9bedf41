package common;

/** Picking attachments from the gallery panel. */
public interface AttachmentPicker {

    /** Items are file paths (String) or content Uris. */
    interface SelectionListener {
        void onItemSelected(Object item);

        void onItemDeselected(Object item, boolean silent);
    }
}
