/*
 * Checks how QuickReply picks a reply action from a notification and sends text through it.
 * fromNotification returns null unless an action carries remote inputs. send puts the text into
 * that action's remote input and fires its pending intent, which is read here as the last
 * broadcast.
 */
package com.torvalin.notifypro.quickreply;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;

import com.torvalin.notifypro.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {

    private static PendingIntent intent(String action) {
        // Uses request code 0 and no flags. The two actions differ, so "OPEN" and "REPLY" stay
        // separate pending intents.
        return PendingIntent.getBroadcast(TestEnv.app(), 0, new Intent(action), 0);
    }

    @Test
    public void onlyAnActionWithRemoteInputsIsAReply() {
        assertNull(QuickReply.fromNotification(TestEnv.note("plain").build()));
        assertNull(QuickReply.fromNotification(TestEnv.note("actions").addAction(0, "Open", intent("OPEN")).build()));

        Notification.Action reply = new Notification.Action.Builder(0, "Reply", intent("REPLY"))
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
        // "Open" comes first, so the reply must be found by its remote input and not by its
        // position.
        Notification notification = TestEnv.note("chat").addAction(0, "Open", intent("OPEN")).addAction(reply).build();
        QuickReply.send(TestEnv.app(), "yes", QuickReply.fromNotification(notification));
        List<Intent> sent = shadowOf(TestEnv.app()).getBroadcastIntents();
        assertEquals("REPLY", sent.get(sent.size() - 1).getAction());
        // The text is read back under the remote input's key, "text".
        assertEquals("yes", RemoteInput.getResultsFromIntent(sent.get(sent.size() - 1)).getCharSequence("text").toString());
    }
}
