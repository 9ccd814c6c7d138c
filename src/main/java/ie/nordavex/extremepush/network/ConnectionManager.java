/*
 * Reports notification action taps to the push server. getInstance lazily creates one shared
 * instance under the class lock, and hitAction posts a JSON body to the server's /action path on a
 * new thread, logging refusals and exceptions instead of passing them to the caller. The server
 * address comes from PushConnector.mPushConnector, so a PushConnector must be constructed first.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    private static ConnectionManager sInstance;

    public static synchronized ConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionManager();
        }
        return sInstance;
    }

    /**
     * Reports a tap on a notification's action to the push server, off the main thread.
     */
    public void hitAction(Context context, String messageId, String actionId, Integer dismiss, Integer error) {
        // Read on the caller's thread, before the new thread starts.
        final String serverUrl = PushConnector.mPushConnector.getServerUrl();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("message_id", messageId);
                // JSONObject.put removes a key whose value is null, so JSONObject.NULL keeps every
                // key in the body; for example a null error is sent as "error":null.
                body.put("action_id", actionId == null ? JSONObject.NULL : actionId);
                body.put("dismiss", dismiss == null ? JSONObject.NULL : dismiss);
                body.put("error", error == null ? JSONObject.NULL : error);

                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/action").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than 200 counts as refused, including other 2xx codes.
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status != HttpURLConnection.HTTP_OK) {
                    LogEventsUtils.sendLogErrorMessage(TAG, "Action hit refused: HTTP " + status);
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e);
            }
        }).start();
    }
}
