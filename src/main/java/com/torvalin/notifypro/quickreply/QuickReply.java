package com.torvalin.notifypro.quickreply;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * The reply action of a notification: an action that takes text through RemoteInputs.
 */
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class QuickReply {

    private final Notification.Action action;

    private QuickReply(Notification.Action action) {
        this.action = action;
    }

    /**
     * Returns the first action that carries RemoteInputs, or null when there is none.
     */
    public static QuickReply fromNotification(Notification notification) {
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                RemoteInput[] inputs = action.getRemoteInputs();
                if (inputs != null && inputs.length > 0)
                    return new QuickReply(action);
            }
        }
        return null;
    }

    /**
     * Sends the action's PendingIntent with the text under each of its RemoteInputs' result keys.
     */
    public static void send(Context context, String text, QuickReply reply) {
        // Every RemoteInput gets the same text, so an action with several inputs receives it under
        // each key.
        RemoteInput[] inputs = reply.action.getRemoteInputs();
        Bundle results = new Bundle();
        for (RemoteInput input : inputs)
            results.putCharSequence(input.getResultKey(), text);
        // An empty fill-in intent: the PendingIntent's own intent supplies the target, and this
        // one only adds the results.
        Intent intent = new Intent();
        RemoteInput.addResultsToIntent(inputs, intent, results);
        try {
            reply.action.actionIntent.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            // If the sender has cancelled the PendingIntent, the reply is dropped and never
            // retried.
            e.printStackTrace();
        }
    }
}
