/*
 * Handles taps on push notifications and their buttons; it runs as a service that receives the
 * pushed Message in its extras. Carousel button presses shift a per-message index in
 * UrlUtils.currentIndexes and repost the notification. A tap on the notification body picks a
 * target activity: the stored main activity, an optional notifyintent class from the message data,
 * then a whitelist fallback. It launches that target through startActivity(), which saves the
 * intent and hands it to OnclickPushActivity. A tap on an action button cancels the notification,
 * runs the action's URL, deeplink or JSON-described intent, may open the app in foreground mode,
 * reports the outcome through hitAction and closes the notification shade.
 */
package ie.nordavex.extremepush;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOnClickHandlerService extends Service {

    private static String TAG = NotificationOnClickHandlerService.class.getSimpleName();

    /**
     * Target intent built by onStartCommand and read by startActivity(); it must be set before
     * that call.
     */
    Intent intentToSave;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A missing Message in the extras ends the command with no action taken.
        Bundle args = intent.getExtras();
        final Message message = args.getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");

        if (message == null) {
            return START_NOT_STICKY;
        }

        // Any carouselButton value other than leftButton, compared ignoring case, moves the
        // carousel right.
        if (intent.hasExtra("carouselButton")) {
            if (intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")) {
                carouselLeft(message);
            } else {
                carouselRight(message);
            }
        } else {
            String clicked;
            // Without an extras_push_clicked value, clicked becomes message.id, so the event is
            // treated as a tap on the notification body.
            if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                clicked = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            } else {
                clicked = message.id;
            }

            // A clicked value equal to the message id, ignoring case, means the body was tapped;
            // any other value is matched against the action ids.
            if (clicked.equalsIgnoreCase(message.id)) {
                String packageName = getApplicationContext().getPackageName();
                String pushClickActivity;
                String mainActivityName = SharedPrefUtils.getMainActivityName(this);

                pushClickActivity = mainActivityName;

                //try to use a different activity if in the message we have defined
                if (message.data.containsKey("notifyintent")) {
                    // notifyintent replaces the main activity only when it is non-empty and
                    // Class.forName can load it; otherwise the main activity name is restored.
                    pushClickActivity = message.data.get("notifyintent");
                    if (!TextUtils.isEmpty(pushClickActivity)) {
                        try {
                            Class.forName(pushClickActivity);
                        } catch (ClassNotFoundException e) {

                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + pushClickActivity);
                            pushClickActivity = mainActivityName;
                        }
                    } else {
                        pushClickActivity = mainActivityName;
                    }
                }

                //check for whitelist
                if (!TextUtils.isEmpty(pushClickActivity)) {
                    try {
                        Set<String> whitelist = SharedPrefUtils.getNotificationWhitelist(this);
                        String fallbackActivity = SharedPrefUtils.getNotificationDefaultActivity(this);
                        // The fallback replaces the chosen activity only when a non-empty
                        // whitelist lacks it and a fallback is configured, so an empty or missing
                        // whitelist allows any activity. Errors while reading the preferences keep
                        // the current choice.
                        if (whitelist != null && whitelist.size() > 0 && !whitelist.contains(pushClickActivity)
                                && !TextUtils.isEmpty(fallbackActivity)) {
                            pushClickActivity = fallbackActivity;
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                    }

                    //open activity
                    intentToSave = new Intent();
                    // Carries the message and a from-notification flag; the action string includes
                    // the message id, so intents for different messages differ in action.
                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                    intentToSave.setClassName(packageName, pushClickActivity);
                    // SINGLE_TOP lets an instance already on top of the task receive the intent in
                    // onNewIntent instead of a new instance being created.
                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentToSave.setAction("open activity" + message.id);

                    startActivity();
                }
            } else {
                if (message.actions != null) {
                    ArrayList<MessageAction> messageActions = message.actions;
                    for (int i = 0; i < messageActions.size(); i++) {
                        // Every action whose id matches clicked, ignoring case, is handled; the
                        // loop has no break, so duplicate ids are each processed.
                        if (messageActions.get(i).id.equalsIgnoreCase(clicked)) {
                            // dismiss and error start as null and 1; each branch that acts sets
                            // them to 1 and null, and both are passed to hitAction.
                            Integer dismiss = null;
                            Integer error = 1;
                            Intent viewIntent = null;


                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                            // Assumes message.id is a decimal integer string, as Integer.valueOf
                            // requires to find the notification to cancel.
                            notificationManager.cancel(Integer.valueOf(message.id));

                            messageActions.get(i).dismiss.equals("1");

                            // The string "null" marks an absent URL. Outside foreground mode, the
                            // URL is URL-decoded twice, so "%2520" becomes "%20" and then a space,
                            // and it is opened only after hitAction, in a new task.
                            if (!messageActions.get(i).url.equals("null") && !messageActions.get(i).mode.equals("foreground")) {
                                LogEventsUtils.sendLogTextMessage(TAG, "type = url");

                                viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(messageActions.get(i).url))));
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                dismiss = 1;
                                error = null;
                            }

                            //Deeplink logic
                            if (!messageActions.get(i).deeplink.equals("null")) {
                                // A deeplink takes precedence over an intent description, with the
                                // string "null" meaning none; it is handed to the shared
                                // PushConnector instance.
                                LogEventsUtils.sendLogTextMessage(TAG, "type = deeplink");

                                PushConnector.mPushConnector.handleDeeplink(messageActions.get(i).deeplink);

                                dismiss = 1;
                                error = null;
                            } else if (messageActions.get(i).intent != null) {
                                try {
                                    JSONObject theIntent = messageActions.get(i).intent;

                                    Intent intentObject = new Intent(theIntent.getString("action"));

                                    if (theIntent.has("data")) intentObject.setData(Uri.parse(theIntent.getString("data")));
                                    // Example: extraLong [{"a":1},{"b":2}] adds extras a=1L and
                                    // b=2L to the intent.
                                    if (theIntent.has("extraLong")) {
                                        JSONArray extraLongArray = theIntent.getJSONArray("extraLong");
                                        for (int x = 0; x < extraLongArray.length(); x++) {
                                            Iterator<String> keys = ((JSONObject) extraLongArray.get(x)).keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                intentObject.putExtra(key, ((JSONObject) extraLongArray.get(x)).getLong(key));
                                            }
                                        }

                                    }
                                    if (theIntent.has("extraString")) {
                                        JSONArray extraStringArray = theIntent.getJSONArray("extraString");
                                        for (int x = 0; x < extraStringArray.length(); x++) {
                                            Iterator<String> keys = ((JSONObject) extraStringArray.get(x)).keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                 intentObject.putExtra(key, ((JSONObject) extraStringArray.get(x)).getString(key));
                                            }
                                        }
                                    }
                                    if (theIntent.has("type")) intentObject.setType(theIntent.getString("type"));

                                    intentObject.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // SEND actions go through a chooser titled "Share Url"; the
                                    // chooser also needs NEW_TASK because it is started from a
                                    // service.
                                    if (theIntent.getString("action").equals("android.intent.action.SEND")) {
                                        Intent finalShareIntent = Intent.createChooser(intentObject, "Share Url");
                                        finalShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(finalShareIntent);
                                    } else {
                                        startActivity(intentObject);
                                    }

                                    dismiss = 1;
                                    error = null;
                                } catch (JSONException e) {
                                    LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
                                }
                            }

                            //Foreground mode: open the app activity
                            if (messageActions.get(i).mode.equals("foreground")) {
                                // Foreground mode opens the app even after a deeplink or intent
                                // ran; the action's URL, if not "null" after double decoding, and
                                // its deeplink are copied onto the message for the opened
                                // activity.
                                String packageName = getApplicationContext().getPackageName();
                                String pushClickActivity;
                                String mainActivityName = SharedPrefUtils.getMainActivityName(this);

                                pushClickActivity = mainActivityName;

                                if (!URLDecoder.decode(URLDecoder.decode(messageActions.get(i).url)).equals("null")) {
                                    message.url = URLDecoder.decode(URLDecoder.decode(messageActions.get(i).url));
                                }

                                message.deeplink = messageActions.get(i).deeplink;

                                //try to use a different activity if in the message we have defined
                                if (message.data.containsKey("notifyintent")) {
                                    // Unlike the body tap, an unloadable notifyintent here just
                                    // keeps the main activity, and no whitelist is checked.
                                    String notifyIntent = message.data.get("notifyintent");
                                    if (!TextUtils.isEmpty(notifyIntent)) {
                                        try {
                                            Class.forName(notifyIntent);
                                            pushClickActivity = notifyIntent;
                                        } catch (ClassNotFoundException e) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + notifyIntent);
                                        }
                                    }
                                }

                                //open activity
                                if (!TextUtils.isEmpty(pushClickActivity)) {
                                    // Unlike the body-tap intent, this one also carries the
                                    // clicked action id.
                                    intentToSave = new Intent();
                                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", clicked);
                                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                                    intentToSave.setClassName(packageName, pushClickActivity);
                                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intentToSave.setAction("open activity" + message.id);

                                    startActivity();
                                }

                                dismiss = 1;
                                error = null;
                            }

                            // When no branch handled the action, clicked is reported as null
                            // together with error 1 and dismiss null.
                            if (error != null && error == 1) {
                                clicked = null;
                            }


                            // The action outcome is reported before the URL view intent is
                            // started.
                            ConnectionManager.getInstance().hitAction(this, message.id, clicked, dismiss, error);

                            if (viewIntent != null) {
                                startActivity(viewIntent);
                            }

                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); //close notification bar
                        }
                    }
                }

            }
        }

        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Saves the target intent through SharedPrefUtils, then starts OnclickPushActivity in a fresh
     * task (CLEAR_TASK with NEW_TASK) with the target under the mIntent extra.
     */
    public void startActivity() {
        SharedPrefUtils.setNewIntent(intentToSave);

        final Intent intent = new Intent(this, OnclickPushActivity.class);

        intent.putExtra("mIntent", intentToSave);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * A missing index starts at 0, so the first left press gives -1; no bounds are applied here,
     * and the message is rebuilt by UrlUtils.setCarouselDeeplink and reposted through
     * generateNotification.
     */
    public void carouselLeft(Message message) {
        if (UrlUtils.currentIndexes.get(message.id) == null) {
            UrlUtils.currentIndexes.put(message.id, 0);
        }

        UrlUtils.currentIndexes.put(message.id, (UrlUtils.currentIndexes.get(message.id) - 1));

        Message rebuiltMessage = UrlUtils.setCarouselDeeplink(message);

        UrlUtils.generateNotification(getApplicationContext(), rebuiltMessage, null, true);
    }

    /**
     * Same as carouselLeft but adds 1, so the first right press from an unset index gives 1.
     */
    public void carouselRight(Message message) {
        if (UrlUtils.currentIndexes.get(message.id) == null) {
            UrlUtils.currentIndexes.put(message.id, 0);
        }

        UrlUtils.currentIndexes.put(message.id, (UrlUtils.currentIndexes.get(message.id) + 1));

        Message rebuiltMessage = UrlUtils.setCarouselDeeplink(message);

        UrlUtils.generateNotification(getApplicationContext(), rebuiltMessage, null, true);
    }

    /**
     * Binding is not supported; only started commands are handled.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
