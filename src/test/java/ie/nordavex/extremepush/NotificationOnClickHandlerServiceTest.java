/*
 * Checks how NotificationOnClickHandlerService handles taps on notifications built by UrlUtils,
 * under Robolectric. Each test posts a Message, takes the PendingIntent of the body or of a
 * button, starts the service with the intent it holds and inspects the next activity the
 * application started; action reports are read from PushServerStandIn.hits, filled by the local
 * server started once for the class. setUp gives the package a launcher activity and resets shared
 * static state before each test.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationOnClickHandlerServiceTest {
    private static final String EXTRA_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    private static final String MAIN_ACTIVITY = "com.example.app.MainActivity";
    /**
     * Static so the server starts only once for the whole class; its port is read back from the
     * returned address.
     */
    private static String serverUrl;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        if (serverUrl == null) {
            serverUrl = "http://127.0.0.1:" + PushServerStandIn.start(0).getAddress().getPort();
        }
        // Static state survives between tests: clearing hits and currentIndexes and making a new
        // PushConnector keeps one test's reports and carousel positions out of the next.
        PushServerStandIn.hits.clear();
        UrlUtils.currentIndexes.clear();
        new PushConnector(app, serverUrl);

        ComponentName main = new ComponentName(app.getPackageName(), MAIN_ACTIVITY);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Makes MAIN_ACTIVITY the launcher activity, which getMainActivityName finds through
        // getLaunchIntentForPackage.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static Message message(String id, MessageAction... actions) {
        Message message = new Message();
        message.id = id;
        message.title = "Sale";
        message.text = "Today only";
        message.actions = new ArrayList<>(java.util.List.of(actions));
        return message;
    }

    private static MessageAction action(String id, String url, String deeplink, String mode, JSONObject intent) {
        MessageAction action = new MessageAction();
        action.id = id;
        action.title = id;
        // Every action has dismiss "1", which the report sends back as the number 1.
        action.dismiss = "1";
        action.url = url;
        action.deeplink = deeplink;
        action.mode = mode;
        action.intent = intent;
        return action;
    }

    private Notification post(Message message) {
        UrlUtils.generateNotification(app, message, null, false);
        return posted(message.id);
    }

    private Notification posted(String id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null means no notification with that id is shown.
        return shadowOf(manager).getNotification(Integer.valueOf(id));
    }

    /** Taps: Android starts the service with the intent that the PendingIntent holds. */
    private Intent tap(PendingIntent pendingIntent) {
        // create then startCommand(0, 1) runs onCreate and onStartCommand with start id 1, as a
        // real start would.
        Robolectric.buildService(NotificationOnClickHandlerService.class, shadowOf(pendingIntent).getSavedIntent())
                .create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent opened(Intent onclickPushActivity) {
        // Body and foreground taps go through OnclickPushActivity, which carries the real target
        // under the mIntent extra.
        assertEquals(OnclickPushActivity.class.getName(), onclickPushActivity.getComponent().getClassName());
        return onclickPushActivity.getParcelableExtra("mIntent");
    }

    private static JSONObject hit() throws Exception {
        // Reports are sent on a background thread, so this waits up to 10 seconds for the next
        // one; a timeout gives null and the test fails.
        return new JSONObject(PushServerStandIn.hits.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void bodyTapOpensTheMainActivityThroughOnclickPushActivity() {
        Message message = message("5");
        Intent started = tap(post(message).contentIntent);

        Intent target = opened(started);
        assertEquals(MAIN_ACTIVITY, target.getComponent().getClassName());
        assertEquals("5", ((Message) target.getParcelableExtra(EXTRA_MESSAGE)).id);
        // Creating OnclickPushActivity with that intent must start the target and finish at once.
        OnclickPushActivity activity = Robolectric.buildActivity(OnclickPushActivity.class, started).create().get();
        assertEquals(target, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bodyTapFollowsNotifyintentAndTheWhitelist() {
        Message message = message("6");
        message.data.put("notifyintent", OnclickPushActivity.class.getName());
        assertEquals(OnclickPushActivity.class.getName(), opened(tap(post(message).contentIntent)).getComponent().getClassName());

        // A class the package does not have falls back to the launcher activity.
        message.data.put("notifyintent", "com.example.app.Missing");
        assertEquals(MAIN_ACTIVITY, opened(tap(post(message).contentIntent)).getComponent().getClassName());

        // With a whitelist that lacks the notifyintent class, the stored default activity opens
        // instead.
        app.getSharedPreferences(SharedPrefUtils.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(SharedPrefUtils.NOTIFICATION_WHITELIST, Set.of("com.example.app.Other"))
                .putString(SharedPrefUtils.NOTIFICATION_DEFAULT_ACTIVITY, "com.example.app.Default").commit();
        assertEquals("com.example.app.Default", opened(tap(post(message).contentIntent)).getComponent().getClassName());
    }

    @Test
    public void urlActionCancelsTheNotificationOpensTheUrlAndIsReported() throws Exception {
        Message message = message("7", action("a1", "https%253A%252F%252Fexample.com%252Fp%253Fq%253D1", "null", "background", null));

        Intent started = tap(post(message).actions[0].actionIntent);

        assertNull(posted("7"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/p?q=1", started.getDataString());
        JSONObject hit = hit();
        assertEquals("7", hit.getString("message_id"));
        assertEquals("a1", hit.getString("action_id"));
        assertEquals(1, hit.getInt("dismiss"));
        // error arrives as JSON null, which isNull accepts.
        assertTrue(hit.isNull("error"));
    }

    @Test
    public void deeplinkIntentAndForegroundActionsEachDoTheirWork() throws Exception {
        // Action and type, plus arrays of single-key objects for string and long extras, which the
        // built intent must carry.
        JSONObject share = new JSONObject("{'action':'android.intent.action.SEND','type':'text/plain',"
                + "'extraString':[{'android.intent.extra.TEXT':'hello'}],'extraLong':[{'count':3}]}");
        Message message = message("9", action("d", "null", "app://item/3", "background", null),
                action("s", "null", "null", "background", share), action("f", "null", "null", "foreground", null));
        Notification notification = post(message);

        Intent deeplink = tap(notification.actions[0].actionIntent);
        assertEquals(Intent.ACTION_VIEW, deeplink.getAction());
        assertEquals("app://item/3", deeplink.getDataString());
        assertEquals("d", hit().getString("action_id"));

        Intent chooser = tap(notification.actions[1].actionIntent);
        // An intent action comes wrapped in a chooser, with the built intent under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(3L, shared.getLongExtra("count", 0));
        assertEquals("9", hit().getString("message_id"));

        Intent foreground = opened(tap(notification.actions[2].actionIntent));
        assertEquals(MAIN_ACTIVITY, foreground.getComponent().getClassName());
        assertEquals("f", foreground.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked"));
        assertEquals("f", hit().getString("action_id"));
    }

    @Test
    public void carouselButtonsMoveTheItemAndWrap() {
        String carousel = "[{'deeplink':'app://c/0'},{'deeplink':'app://c/1'},{'deeplink':'app://c/2'}]";
        Message right = message("11");
        right.data.put("carousel", carousel);
        Notification.Action[] buttons = post(right).actions;
        // buttons[1] is ">" since the message has no actions; the re-posted notification's body
        // intent must then hold item 1's deeplink.
        tap(buttons[1].actionIntent);
        Message shown = shadowOf(posted("11").contentIntent).getSavedIntent().getParcelableExtra(EXTRA_MESSAGE);
        assertEquals("app://c/1", shown.deeplink);

        Message left = message("12");
        left.data.put("carousel", carousel);
        // "<" from no stored index must land on the last item: -1 wraps to ((-1 % 3) + 3) % 3 = 2.
        tap(post(left).actions[0].actionIntent);
        shown = shadowOf(posted("12").contentIntent).getSavedIntent().getParcelableExtra(EXTRA_MESSAGE);
        assertEquals("app://c/2", shown.deeplink);
        assertEquals(2, (int) UrlUtils.currentIndexes.get("12"));
    }
}
