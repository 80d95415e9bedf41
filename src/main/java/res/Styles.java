package res;

import com.mitanix.dimelosdk.main.R;

// Style resource ids of the chat views.
public final class Styles {
    public static final int dateText;

    static {
        dateText = R.style.dsdk_date_text;
    }
}
