/*
 * Runs on the main looper after the press highlight, undoing it and then starting the choice's
 * action. The action is opened through the adapter's controller with an ActionDoneCallback, which
 * resets the adapter's pending flag when the action's web view closes.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import res.Colors;

class DelayedClickRunnable implements Runnable {
    final ChoiceClickListener listener;

    DelayedClickRunnable(ChoiceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.textView.setTextColor(listener.adapter.style.cardChoiceTextColor);
        // The last choice keeps its shaped background and only has its fill reset; the others are
        // reset with a flat color from the color resource.
        if (listener.group.choices.indexOf(listener.choice) == listener.group.choices.size() - 1) {
            GradientDrawable linkFrameBtnBack = (GradientDrawable) listener.textView.getBackground();
            linkFrameBtnBack.setColor(ContextCompat.getColor(listener.root.getContext(), Colors.cardChoiceBackground));
            listener.textView.setBackground(linkFrameBtnBack);
        } else {
            listener.textView.setBackgroundColor(ContextCompat.getColor(listener.root.getContext(), Colors.cardChoiceBackground));
        }
        listener.adapter.controller.openMessageAction(listener.choice, new ActionDoneCallback(this));
    }
}
