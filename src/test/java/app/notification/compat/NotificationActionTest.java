/*
 * Tests RemoteInputCopier and NotificationAction.extractActions on notifications built with the
 * platform Notification.Builder.
 */
package app.notification.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;

import com.midaza.notimanager.AppTestCase;

import org.junit.Test;

public class NotificationActionTest extends AppTestCase {

    /**
     * Null is expected both for a null array and for an array holding one RemoteInput that has a
     * key and a label.
     */
    @Test
    public void copierGivesNullForNullAndForWhatTheSdk35ConstructorRefuses() {
        assertNull(RemoteInputCopier.copyRemoteInputs(null));
        RemoteInput input = new RemoteInput.Builder("reply").setLabel("Reply").build();
        assertNull(RemoteInputCopier.copyRemoteInputs(new RemoteInput[] {input}));
    }

    /**
     * A notification without actions is expected to give null rather than an empty array; with two
     * actions, the result keeps their order, titles and PendingIntents.
     */
    @Test
    public void extractsEachActionInOrderAndNullWithoutActions() {
        Notification.Builder builder = new Notification.Builder(app(), "channel").setSmallIcon(android.R.drawable.star_on);
        assertNull(NotificationAction.extractActions(builder.build()));

        // Different request codes and intent actions keep the two PendingIntents distinct, so the
        // equality checks below can tell them apart.
        PendingIntent open = PendingIntent.getActivity(app(), 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent reply = PendingIntent.getActivity(app(), 1, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        builder.addAction(new Notification.Action.Builder(null, "Open", open).build());
        builder.addAction(new Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build());

        NotificationAction[] actions = NotificationAction.extractActions(builder.build());
        assertEquals(2, actions.length);
        assertEquals("Open", actions[0].title.toString());
        assertEquals(open, actions[0].actionIntent);
        assertEquals("Reply", actions[1].title.toString());
        assertEquals(reply, actions[1].actionIntent);
        // The reply action was built with a RemoteInput, yet the extracted copy is expected to
        // carry none.
        assertNull(actions[1].remoteInputs);
    }
}
