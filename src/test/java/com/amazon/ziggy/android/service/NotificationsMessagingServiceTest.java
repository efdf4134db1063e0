/*
 * Drives NotificationsMessagingService under Robolectric by handing it a RemoteMessage with title,
 * body and deeplink keys. It then checks three things: what the shadow NotificationManager holds,
 * which activity a tap on the notification starts, and what lands in React Native's
 * catalystLocalStorage table. Both the helpers and the tests reach the storage through the
 * ReactDatabaseSupplier singleton for the app, so the @After hook tears that singleton down
 * between tests.
 */
package com.amazon.ziggy.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.amazon.ziggy.android.MainActivity;
import com.amazon.ziggy.android.R;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    @After
    public void resetStorage() {
        // Closes the held database before the singleton is dropped, so the next test's getInstance
        // builds a new supplier and does not reuse a closed one.
        ReactDatabaseSupplier.getInstance(app).close();
        ReactDatabaseSupplier.deleteInstance();
    }

    private Notification receive(String deeplink) {
        // Clears earlier notifications so that get(0) below is the one posted for this message,
        // even when a test calls receive twice.
        notificationManager.cancelAll();
        Robolectric.setupService(NotificationsMessagingService.class).onMessageReceived(new RemoteMessage(Map.of(
                "pinpoint.notification.title", "Sale",
                "pinpoint.notification.body", "Up to 50% off",
                "pinpoint.deeplink", deeplink)));
        // Throws IndexOutOfBoundsException if the service posted nothing.
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // Returns null if sending the content intent started no activity, and the callers would
        // then fail on the returned intent.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void messagePostsNotificationOnHighImportanceChannel() {
        Notification notification = receive("shop://deals/1");

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Up to 50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id comes from the app's string resources, and the channel is looked up on
        // the manager. So the service must have registered the channel, with high importance,
        // before posting.
        String channelId = app.getString(R.string.default_channel_id);
        assertEquals(channelId, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notificationManager.getNotificationChannel(channelId).getImportance());
    }

    @Test
    public void tapOpensMainActivityAtDeeplinkAndWithoutDataWhenEmpty() throws Exception {
        Intent opened = tap(receive("shop://deals/1"));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("shop://deals/1"), opened.getData());

        // An empty deeplink is expected to give an intent with no data at all, not a Uri parsed
        // from "".
        assertNull(tap(receive("")).getData());
    }

    @Test
    public void eachReceiptAppendsUtcTimestampAndOtherKeysStay() {
        SQLiteDatabase database = ReactDatabaseSupplier.getInstance(app).get();
        // A foreign key is stored first to prove the service rewrites only its own row; the two
        // values fill the table's columns in order, key then value.
        database.execSQL("INSERT INTO catalystLocalStorage VALUES (?, ?)", new Object[] {"other", "kept"});

        receive("");
        receive("");

        // Seconds precision ending in Z, with no fraction or offset; two receipts must leave two
        // such stamps joined by "|".
        String timestamp = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ";
        String value = read("pushNotificationReceived");
        assertTrue(value, value.matches(timestamp + "\\|" + timestamp));
        assertEquals("kept", read("other"));
    }

    private String read(String key) {
        Cursor cursor = ReactDatabaseSupplier.getInstance(app).get().rawQuery(
                "SELECT value FROM catalystLocalStorage WHERE key = ?", new String[] {key});
        // moveToFirst returns false when the key is absent, and getString would then throw instead
        // of returning null.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
