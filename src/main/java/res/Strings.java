/*
 * Holds the string resource ids of the chat views, covering image descriptions, resend prompts,
 * size units and the date label, read from the generated R class.
 */
package res;

import com.mitanix.dimelosdk.main.R;

// String resource ids of the chat views.
public final class Strings {
    public static final int attachmentImageDescription;
    public static final int cancel;
    public static final int kilobytes;
    public static final int megabytes;
    public static final int reloadImageDescription;
    public static final int resend;
    public static final int resendConfirmation;
    public static final int today;

    static {
        // Set in the static block, so these are not compile-time constants and are looked up here
        // at run time.
        attachmentImageDescription = R.string.dsdk_attachment_image_description;
        cancel = R.string.dsdk_cancel;
        kilobytes = R.string.dsdk_kilobytes;
        megabytes = R.string.dsdk_megabytes;
        reloadImageDescription = R.string.dsdk_reload_image_description;
        resend = R.string.dsdk_resend;
        resendConfirmation = R.string.dsdk_resend_confirmation;
        today = R.string.dsdk_today;
    }
}
