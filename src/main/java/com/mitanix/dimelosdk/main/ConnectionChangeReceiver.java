/*
 * Forwards connectivity broadcasts to one optional listener, calling it only when
 * ViewUtils.isOnline is true for the context; broadcasts that arrive while offline or with no
 * listener set are dropped.
 */
package com.mitanix.dimelosdk.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives connectivity broadcasts and tells its listener when the device is connected again. */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnectionChanged();
    }

    private ConnectionListener listener;

    /**
     * Replaces any earlier listener; null turns the callback off.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && ViewUtils.isOnline(context)) {
            listener.onConnectionChanged();
        }
    }
}
