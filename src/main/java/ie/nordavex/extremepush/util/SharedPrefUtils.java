/*
 * Reads the library's notification settings from a private SharedPreferences file named
 * PREFS_NAME, finds the app's launcher activity through the package manager, and keeps one Intent
 * in a static field. The whitelist and default activity keys are written by the tests under these
 * same names, so the constants and the stored keys must match.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPrefUtils {
    public static final String PREFS_NAME = "ie.nordavex.extremepush.prefs";
    public static final String NOTIFICATION_WHITELIST = "notification_whitelist";
    public static final String NOTIFICATION_DEFAULT_ACTIVITY = "notification_default_activity";

    private static Intent sNewIntent;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the class name of the app's launcher activity, or null when it has none
     */
    public static String getMainActivityName(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launchable activity.
        return launchIntent == null ? null : launchIntent.getComponent().getClassName();
    }

    public static Set<String> getNotificationWhitelist(Context context) {
        return getPrefs(context).getStringSet(NOTIFICATION_WHITELIST, null);
    }

    public static String getNotificationDefaultActivity(Context context) {
        return getPrefs(context).getString(NOTIFICATION_DEFAULT_ACTIVITY, null);
    }

    public static void setNewIntent(Intent intent) {
        sNewIntent = intent;
    }
}
