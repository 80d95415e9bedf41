/*
 * Handles taps on one card choice button. If a picker message is last and the adapter is locked, a
 * non-url choice tap is silenced and does nothing. Otherwise, when no action is pending, the
 * button switches at once to the selected colors, and after 400 ms a DelayedClickRunnable restores
 * the normal colors and opens the choice's action. A url choice also sets actionPending right
 * away, so later taps are ignored until ActionDoneCallback clears it.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitanix.dimelosdk.main.Choice;
import com.mitanix.dimelosdk.main.Message;
import com.mitanix.dimelosdk.main.MessageGroup;

class ChoiceClickListener implements View.OnClickListener {
    final Choice choice;
    final Message message;
    final TextView textView;
    final MessageGroup group;
    final View root;
    final MessageAdapter adapter;

    ChoiceClickListener(MessageAdapter adapter, Choice choice, TextView textView, Message message, MessageGroup group, View root) {
        this.adapter = adapter;
        this.choice = choice;
        this.textView = textView;
        this.message = message;
        this.group = group;
        this.root = root;
    }

    @Override
    public void onClick(View v) {
        if (adapter.locked && adapter.messages.get(adapter.messages.size() - 1).isPicker() && !choice.type.equals("url")) {
            textView.setSoundEffectsEnabled(false);
        } else {
            // Muting the click sound while an action is pending makes the ignored tap give no
            // feedback.
            textView.setSoundEffectsEnabled(!adapter.actionPending);
            if (!adapter.actionPending) {
                choice.messageId = message.id;
                textView.setTextColor(adapter.style.cardChoiceSelectedTextColor);

                // Only the last choice has a shaped GradientDrawable background from bindBubble,
                // so its color is changed in place to keep that shape; the other choices get a
                // flat color.
                if (group.choices.indexOf(choice) == group.choices.size() - 1) {
                    GradientDrawable linkFrameBtnBack = (GradientDrawable) textView.getBackground();
                    linkFrameBtnBack.setColor(adapter.style.cardChoiceSelectedBackgroundColor);
                    textView.setBackground(linkFrameBtnBack);
                } else {
                    textView.setBackgroundColor(adapter.style.cardChoiceSelectedBackgroundColor);
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new DelayedClickRunnable(this), 400);

                if (choice.type.equals("url")) {
                    adapter.actionPending = true;
                }
            }
        }
    }
}
