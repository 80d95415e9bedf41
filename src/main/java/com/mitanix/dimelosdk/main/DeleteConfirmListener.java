/*
 * Resends a failed message after confirmation. It clears the failed, sent and retry state, hides
 * the failed icon, shows the pending view when one exists, and asks the data source to resend.
 */
package com.mitanix.dimelosdk.main;

import android.content.DialogInterface;
import android.view.View;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    DeleteConfirmListener(DeleteClickListener l) {
        this.listener = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener.altView != null) listener.altView.setVisibility(View.VISIBLE);
        listener.message.failed = false;
        listener.message.sent = false;
        listener.actionView.setVisibility(View.GONE);
        listener.message.retryCount = 0;
        listener.adapter.chatManager.dataSource.resendMessage(listener.message);
    }
}
