// The start: Robolectric, as Android, creates the service, which is handed a message of the system
// properties title, body and deeplink as Firebase Messaging would; then prints what Android and
// React Native's storage hold. The tests leave it out: run it with -Dtest=ReceiveMessageExample.
package com.amazon.ziggy.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test so much as a runnable walk-through: it feeds one message built from -D properties to
 * the service and prints what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageExample {

    @Test
    public void receive() throws Exception {
        Map<String, String> data = new HashMap<>();
        // System.getProperty returns null for any property not given with -D, so the map can carry
        // null values for any of the three keys.
        data.put("pinpoint.notification.title", System.getProperty("title"));
        data.put("pinpoint.notification.body", System.getProperty("body"));
        data.put("pinpoint.deeplink", System.getProperty("deeplink"));
        Robolectric.setupService(NotificationsMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Application app = RuntimeEnvironment.getApplication();
        // Iterates every notification posted in this run rather than taking the first, so a
        // message that posts none prints nothing here.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getString(Notification.EXTRA_TEXT)
                    + " channel=" + notification.getChannelId());
            // Fires the tap's PendingIntent and then reads the activity it started from the shadow
            // application; getNextStartedActivity gives null if none was started.
            notification.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            System.out.println("tap opens: " + opened.getComponent().getClassName()
                    + " action=" + opened.getAction() + " data=" + opened.getData());
        }
        Cursor cursor = ReactDatabaseSupplier.getInstance(app).get().rawQuery(
                "SELECT value FROM catalystLocalStorage WHERE key = ?", new String[] {"pushNotificationReceived"});
        // Prints nothing when the service stored no pushNotificationReceived row, since the query
        // then returns no rows.
        while (cursor.moveToNext()) {
            System.out.println("pushNotificationReceived=" + cursor.getString(0));
        }
        cursor.close();
    }
}
