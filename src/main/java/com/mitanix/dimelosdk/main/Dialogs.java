package com.mitanix.dimelosdk.main;

import androidx.fragment.app.DialogFragment;

public final class Dialogs {

    private Dialogs() {
    }

    /** Base of the library's dialogs. */
    public static class BaseDialogFragment extends DialogFragment {
    }
}
