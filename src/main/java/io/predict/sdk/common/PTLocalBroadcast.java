/*
 * Wraps LocalBroadcastManager, whose broadcasts reach only receivers registered with it.
 */
package io.predict.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts that stay inside this app's process.
 */
public class PTLocalBroadcast {

    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, String action) {
        // The action-only form sends an intent with no extras.
        sendBroadcast(context, new Intent(action));
    }
}
