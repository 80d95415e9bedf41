/*
 * Shows a confirmation dialog when a failed message's status icon is tapped. The dialog cannot be
 * dismissed by tapping outside it. Its resend button hands off to DeleteConfirmListener with this
 * listener's adapter, views and message, and its cancel button does nothing.
 */
package com.mitanix.dimelosdk.main;

import android.app.AlertDialog;
import android.view.View;

import com.mitanix.dimelosdk.main.Message;
import res.Strings;

class DeleteClickListener implements View.OnClickListener {
    final Message message;
    final View actionView;
    final View altView;
    final MessageAdapter adapter;

    DeleteClickListener(MessageAdapter adapter, View actionView, View altView, Message message) {
        this.adapter = adapter;
        this.actionView = actionView;
        this.altView = altView;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(actionView.getContext())
                .setCancelable(false)
                .setMessage(actionView.getContext().getResources().getString(Strings.resendConfirmation))
                .setPositiveButton(Strings.resend, new DeleteConfirmListener(this))
                .setNegativeButton(Strings.cancel, null)
                .show();
    }
}
