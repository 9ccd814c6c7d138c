/*
 * Builds and posts push notifications and tracks the carousel position of each message.
 * generateNotification gives the body, each action button and the optional carousel arrows a
 * PendingIntent to NotificationOnClickHandlerService holding the whole Message;
 * setCarouselDeeplink wraps the message's entry in currentIndexes into range and copies that
 * carousel item's deeplink into the message. currentIndexes is static, so positions last across
 * calls for the life of the process.
 */
package ie.nordavex.extremepush.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ie.nordavex.extremepush.NotificationOnClickHandlerService;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UrlUtils {
    private static final String TAG = UrlUtils.class.getSimpleName();
    private static final String CHANNEL_ID = "ie.nordavex.extremepush.notifications";

    /** Carousel item shown for each message id. */
    public static HashMap<String, Integer> currentIndexes = new HashMap<>();

    /**
     * Brings the message's carousel index back into range (wrapping) and takes that item's deeplink.
     */
    public static Message setCarouselDeeplink(Message message) {
        try {
            // Text that is not a JSON array is caught as JSONException and logged, and the message
            // comes back unchanged.
            JSONArray items = new JSONArray(message.data.get("carousel"));
            Integer index = currentIndexes.get(message.id);
            int count = items.length();
            // Wraps any stored index into 0..count-1, negative ones too: with 3 items, -1 gives
            // ((-1 % 3) + 3) % 3 = 2 and 3 gives 0; no entry yet counts as 0.
            int current = (((index == null ? 0 : index) % count) + count) % count;
            currentIndexes.put(message.id, current);
            message.deeplink = items.getJSONObject(current).optString("deeplink");
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        return message;
    }

    /**
     * Posts the notification of a message, or updates it when it is shown already.
     */
    public static void generateNotification(Context context, Message message, Bitmap largeIcon, boolean update) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setAutoCancel(true)
                .setOnlyAlertOnce(update)
                .setContentIntent(serviceIntent(context, message, null, null));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (message.actions != null) {
            for (MessageAction action : message.actions) {
                // Each button carries its action id under the extras_push_clicked key, which tells
                // the service which action was tapped.
                builder.addAction(0, action.title, serviceIntent(context, message,
                        "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", action.id));
            }
        }
        if (message.data.containsKey("carousel")) {
            // Carousel arrows come after any message actions, so with no actions they are buttons
            // 0 ("<") and 1 (">").
            builder.addAction(0, "<", serviceIntent(context, message, "carouselButton", "leftButton"));
            builder.addAction(0, ">", serviceIntent(context, message, "carouselButton", "rightButton"));
        }

        // The message id parsed as an int is the notification id, so posting the same message
        // again replaces its notification; an id that is not a decimal int throws
        // NumberFormatException.
        NotificationManagerCompat.from(context).notify(Integer.valueOf(message.id), builder.build());
    }

    private static PendingIntent serviceIntent(Context context, Message message, String key, String value) {
        Intent intent = new Intent(context, NotificationOnClickHandlerService.class);
        intent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        if (key != null) {
            intent.putExtra(key, value);
        }
        // Codes differ by message id and extra value, so each button keeps its own PendingIntent;
        // with equal codes FLAG_UPDATE_CURRENT would make them share one intent and its extras.
        // The body of message 7 uses "7:null", its button a1 "7:a1".
        int requestCode = (message.id + ":" + value).hashCode();
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
