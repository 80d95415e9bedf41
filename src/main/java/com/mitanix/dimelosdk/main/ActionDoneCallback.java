/*
 * Runs when a card-choice action's web view closes, clearing the controller's dialog and the
 * adapter's pending-action flag.
 */
package com.mitanix.dimelosdk.main;

class ActionDoneCallback implements WebViewDialogFragment.CloseListener {
    final DelayedClickRunnable runnable;

    ActionDoneCallback(DelayedClickRunnable r) {
        runnable = r;
    }

    @Override
    public void onClose() {
        runnable.listener.adapter.controller.clearWebViewDialog();
        runnable.listener.adapter.actionPending = false;
    }
}
