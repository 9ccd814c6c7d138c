/*
 * Keeps the push server address and the application context for the library, reachable through the
 * static mPushConnector, which each constructor call replaces; deeplinks open as ACTION_VIEW
 * intents in a new task.
 */
package ie.nordavex.extremepush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PushConnector {
    public static PushConnector mPushConnector;

    private final Context mContext;
    private final String mServerUrl;

    /**
     * Created once by the app.
     *
     * @param serverUrl the push server's address
     */
    public PushConnector(Context context, String serverUrl) {
        mContext = context.getApplicationContext();
        mServerUrl = serverUrl;
        mPushConnector = this;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void handleDeeplink(String deeplink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        // Needed because mContext is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
