/*
 * Starts YoFirebaseMessagingService twice with one MESSAGING_EVENT intent and the same data
 * extras, and checks the shadow NotificationManager under id 20 after each start. With no
 * notification bundle nothing is posted. With a bundle, the notification takes its title and text
 * from the bundle, and its tap opens MainActivity with the data extras.
 */
package yo.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import yo.app.activity.MainActivity;
import yo.host.StandInWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message: its notification opens the main screen with the message's data, which offers its landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class YoFirebaseMessagingServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // the program's start shows the weather notification, which loads the weather from here
        StandInWeather.start();
    }

    @Test
    public void aMessagePostsANotificationThatOpensTheLandscapeOfferAndOneWithoutItsNotificationPartPostsNone() {
        // The extras after the action are the message's data payload.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("origin", "firebase-notification").putExtra("title", "New").putExtra("message", "Try Seaside")
            .putExtra("id", "42").putExtra("landscape", "com.example.seaside");
        // a message without its notification part has nothing to show
        Robolectric.buildService(YoFirebaseMessagingService.class, message).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // 20 is the id the second start posts under, so null here shows the first start posted
        // nothing.
        assertNull(notifications.getNotification(20));

        Bundle part = new Bundle();
        part.putString("title", "New");
        part.putString("body", "Try Seaside");
        // The same intent gains the notification bundle under RemoteMessage.EXTRA_NOTIFICATION;
        // start id 2 keeps the two starts apart.
        message.putExtra(RemoteMessage.EXTRA_NOTIFICATION, part);
        Robolectric.buildService(YoFirebaseMessagingService.class, message).create().startCommand(0, 2);
        Notification n = notifications.getNotification(20);
        assertEquals("New", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try Seaside", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must start an activity, not a service or a broadcast.
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        assertTrue(tap.isActivityIntent());
        Intent opened = tap.getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The data extras reach the opened intent unchanged, while the title and text come from
        // the bundle.
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals("firebase-notification", opened.getStringExtra("origin"));
        assertEquals("com.example.seaside", opened.getStringExtra("landscape"));
        assertEquals("Try Seaside", opened.getStringExtra("message"));
    }
}
