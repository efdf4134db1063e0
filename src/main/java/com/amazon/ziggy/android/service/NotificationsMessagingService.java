/*
 * Receives Firebase data messages, shows each as a tray notification that opens MainActivity with
 * an optional deep link, and then records the arrival time in the React Native local-storage table
 * catalystLocalStorage. onMessageReceived drives the whole path: it posts the notification, opens
 * a cursor over the full table into the cursor field, and reads the current value stored under the
 * pushNotificationReceived key. It then appends a UTC timestamp to that value and writes the
 * result back in a transaction. The cursor and database fields are set in onMessageReceived and
 * closed by concatenateValuesForKey, so they hold state for one message at a time.
 */
package com.amazon.ziggy.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazon.ziggy.android.MainActivity;
import com.amazon.ziggy.android.R;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class NotificationsMessagingService extends FirebaseMessagingService {

    private ReactDatabaseSupplier reactDatabaseSupplier;
    private SQLiteDatabase sqLiteDatabase;
    private Cursor cursor;

    /**
     * Builds a pipe-separated history of arrival times: a stored value "A" becomes "A|" followed
     * by the new timestamp, and an empty value becomes just the timestamp. A whitespace-only value
     * gets no separator but is kept in front.
     */
    private String appendTimestamp(String csv) {
        if(csv != null && !csv.trim().isEmpty()) {
            csv = csv.concat("|");
        }
        csv = csv.concat(currentTimestamp());
        return csv;
    }

    private String currentTimestamp() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // The pattern writes a literal Z and the zone is set to UTC just below, so the suffix
        // matches the actual offset.
        DateFormat sDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sDF.setTimeZone(timeZone);
        return sDF.format(new Date());
    }

    /**
     * Returns the values of all matching rows joined with no separator, or an empty string when
     * the table is empty or no row matches. Column 0 is read as the key and column 1 as the value,
     * which relies on the table's column order because the query selected all columns.
     */
    private String concatenateValuesForKey(String key) {
        String result = "";
        try  {
            if (cursor.moveToFirst()) {
                do {
                    String key1 = cursor.getString(0);
                    String value = cursor.getString(1);
                    // Every row of the table is scanned and filtered here by key; a row whose key
                    // is null is skipped.
                    if(key.equals(key1)) {
                        result = result + value;
                    }
                }
                while (cursor.moveToNext());
            }
        }
        // A failure while reading reaches the caller, so a partial value is never written back
        // over the stored one.
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return result;
    }

    private void storeKeyValue(String key, String value) {
        // With INSERT OR REPLACE, an insert that conflicts with an existing row replaces that row
        // instead of failing.
        final SQLiteStatement statement = reactDatabaseSupplier.get().compileStatement(
                "INSERT OR REPLACE INTO " + "catalystLocalStorage" + " VALUES (?, ?);");
        try {
            reactDatabaseSupplier.get().beginTransaction();
            statement.clearBindings();
            statement.bindString(1, key);
            statement.bindString(2, value);
            statement.execute();
            reactDatabaseSupplier.get().setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller never sees them. Without
            // setTransactionSuccessful, the endTransaction below rolls the write back.
            Log.w("NotificationsMessagingService", e.getMessage(), e);
        } finally {
            try {
                reactDatabaseSupplier.get().endTransaction();
            } catch (Exception e) {
                Log.w("NotificationsMessagingService", e.getMessage(), e);
            }
        }
    }

    public void showNotification(Context context, String notificationTitle, String notificationBody, String deeplink) {
        // Prepare intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!TextUtils.isEmpty(deeplink)) {
            notificationIntent.setData(Uri.parse(deeplink));
        }
        // The request code is always 0, so intents that match by component, action and data share
        // one PendingIntent, and FLAG_UPDATE_CURRENT updates it in place. FLAG_IMMUTABLE is
        // required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set up notification content.
        String NOTIFICATION_CHANNEL_ID = getString(R.string.default_channel_id);
        String channelName = getString(R.string.default_channel_id);
        String channelDescription = getString(R.string.default_channel_id);

        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationBody);
        builder.setColor(ContextCompat.getColor(this, android.R.color.black));
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        // Notification Channel
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel;
        // Notification channels exist only from Android 8.0. Calling createNotificationChannel
        // again with the same id does not change a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(getString(R.string.default_channel_id));
            notificationManager.createNotificationChannel(mChannel);
        }

        Log.d("NotificationsMessagingService", "notification sent to tray");
        // A random id keeps a new notification from replacing an earlier one in the tray, except
        // when two ids collide.
        notificationManager.notify(new Random().nextInt(), builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("NotificationsMessagingService", "received remote notification");
        Map<String, String> messageContent = message.getData();
        // Keys missing from the data payload come through as null. A null deep link fails the
        // TextUtils.isEmpty check, so the intent then carries no data. The notification is posted
        // before storage is touched, so a storage failure does not stop it.
        showNotification(this,
                messageContent.get("pinpoint.notification.title"),
                messageContent.get("pinpoint.notification.body"),
                messageContent.get("pinpoint.deeplink"));

        // The database is shared with the app's storage module, so this service takes its own
        // reference to it for reading.
        reactDatabaseSupplier = ReactDatabaseSupplier.getInstance(this.getApplicationContext());
        sqLiteDatabase = reactDatabaseSupplier.getReadableDatabase();
        sqLiteDatabase.acquireReference();
        String table = "catalystLocalStorage";
        // All-null query arguments select every column of every row, in no set order.
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        cursor = sqLiteDatabase.query(table,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);

        //update the local storage
        String key = "pushNotificationReceived";
        // Reads the cursor opened just above and then closes it and this service's reference to the
        // readable database, so the cursor and database fields must not be reused after this call.
        String value = concatenateValuesForKey(key);
        // If no stored value was found, the result is the timestamp alone.
        value = appendTimestamp(value);
        storeKeyValue(key, value);
    }
}
