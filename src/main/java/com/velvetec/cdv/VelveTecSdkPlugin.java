/*
 * Bridges Cordova JavaScript calls to a VelveTecClient. execute dispatches an action string to a
 * handler, and the plugin registers itself as the client's event, log and device-config listener,
 * so results flow back through stored callback contexts. Runtime location permissions are checked
 * and, when missing, requested through Cordova; the answer arrives in onRequestPermissionResult
 * and is reported on the permissions context. A geolocation request is parsed from the first JSON
 * argument on the UI thread and configures one lazily created client. It ends on the geolocation
 * context through onGeolocationAvailable or onGeolocationFailed, and log lines stream to that same
 * context in the meantime.
 */
package com.velvetec.cdv;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velvetec.client.Error;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.VelveTecClientLogListener;
import com.velvetec.client.VelveTecClientStopUpdatingListener;
import com.velvetec.client.IVelveTecClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates Cordova plugin wrapper for {@link com.velvetec.client.VelveTecClient}.
 */
public class VelveTecSdkPlugin extends CordovaPlugin implements VelveTecClientListener,
        VelveTecClientDeviceConfigListener, VelveTecClientStopUpdatingListener, VelveTecClientLogListener {
    /**
     * Action names that JavaScript passes to execute; any other name makes execute return false.
     */
    public static final String ACTION_REQUEST_RUNTIME_PERMISSIONS = "request_runtime_permissions";
    public static final String ACTION_REQUEST_GEOLOCATION = "request_geolocation";
    public static final String ACTION_START_UPDATING = "start_updating";
    public static final String ACTION_STOP_UPDATING = "stop_updating";

    private static final boolean DEBUG = false;
    /**
     * Request code passed to cordova.requestPermissions.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1;
    private static final String TAG = "VelveTecSdkPlugin";

    /**
     * Permissions asked for by the last requestRuntimePermissions call, rebuilt on each call;
     * checkPermissions and onRequestPermissionResult both read it, and the latter ignores results
     * for permissions not in this list.
     */
    private List<String> required_permissions = new ArrayList<>();

    /**
     * Created on the first geolocation request and reused for every later one.
     */
    private VelveTecClient mVelveTecClient;

    /**
     * Result of the most recent permission check or permission answer; true before any check has
     * run.
     */
    private boolean mIsRuntimePermissionGranted = true;
    /**
     * Context of the most recent execute call of any action; used for start and stop replies, the
     * already-granted permission reply and onStopUpdating.
     */
    private CallbackContext mCallbackContext;
    /**
     * Kept apart from mCallbackContext so the asynchronous permission answer reaches the call that
     * asked, even if another action has run since.
     */
    private CallbackContext mPermissionsCallbackContext;
    /**
     * Receives the geolocation result, its errors and every log line; log lines keep the callback
     * open so the final success or error can still follow.
     */
    private CallbackContext mGeolocationCallbackContext;
    /**
     * Set from cancel_if_ls_disabled on each geolocation request and returned by
     * onLocationServicesDisabled; false when the key is missing.
     */
    private boolean mDisallowGeolocation = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * @see CordovaPlugin#pluginInitialize()
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * @see CordovaPlugin#execute(String, JSONArray, CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so the handlers and later client callbacks can reply to this
        // call.
        mCallbackContext = callbackContext;

        if (ACTION_REQUEST_RUNTIME_PERMISSIONS.equals(action)) {
            mPermissionsCallbackContext = callbackContext;
            requestRuntimePermissions(args);
            return true;
        } else if (ACTION_REQUEST_GEOLOCATION.equals(action)) {
            mGeolocationCallbackContext = callbackContext;
            requestGeolocation(args);
            return true;
        } else if (ACTION_START_UPDATING.equals(action)) {
            startUpdating(args);
            return true;
        } else if (ACTION_STOP_UPDATING.equals(action)) {
            stopUpdating(args);
            return true;
        }

        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Walks the arrays pairwise by index; the first denied permission that is in
        // required_permissions sends one error and stops. Example: coarse granted, then fine
        // denied gives PERMISSIONS_NOT_GRANTED without looking at any later entry.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if (required_permissions.contains(permission)) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    mIsRuntimePermissionGranted = false;

                    String message = "Permissions are not granted.";
                    mPermissionsCallbackContext.error(buildMessageForErrorCallback(Error.PERMISSIONS_NOT_GRANTED, message));
                    return;
                }
            }
        }

        // Reached only when no listed permission was denied, which includes empty arrays.
        mIsRuntimePermissionGranted = true;
        mPermissionsCallbackContext.success("All permissions are granted");
    }

    /**
     * Checks each required permission in order and stops at the first missing one; an empty list
     * counts as granted, and the result is also kept in mIsRuntimePermissionGranted.
     */
    private boolean checkPermissions() {
        mIsRuntimePermissionGranted = true;

        for (String permission : required_permissions) {
            if (!cordova.hasPermission(permission)) {
                mIsRuntimePermissionGranted = false;
                break;
            }
        }

        return mIsRuntimePermissionGranted;
    }

    private void requestRuntimePermissions(JSONArray args) {
        // Cleared first so a background permission added by an earlier call is not requested again
        // unless this call asks for it.
        required_permissions.clear();
        required_permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        required_permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Background location is a separate permission from API 29 (Q) on; it is added only
            // when the first argument's require_background_location is true.
            if (args != null && args.length() > 0) {
                try {
                    JSONObject request = args.getJSONObject(0);
                    boolean isRequireBackgroundLocation = request.getBoolean("require_background_location");
                    if (isRequireBackgroundLocation) {
                        required_permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                } catch (Exception exception) {
                    // A missing or non-boolean flag, or a first argument that is not an object, is
                    // only logged, and the request goes on with the two location permissions.
                    Log.e(TAG, exception.getMessage());
                }
            }
        }

        // Prompts only when something is missing; the answer comes later in
        // onRequestPermissionResult. When everything is already held, the reply goes at once to
        // the current call's context.
        if (!checkPermissions()) {
            String[] permissions = required_permissions.toArray(new String[0]);
            cordova.requestPermissions(this, REQUEST_PERMISSIONS_CODE, permissions);
        } else {
            mCallbackContext.success("All permissions are granted");
        }
    }

    /**
     * Rethrows with a message that names the key; requestGeolocation turns it into an UNEXPECTED
     * error carrying that message.
     */
    private String extractLicenseForRequestGeolocation(JSONObject request) throws JSONException {
        try {
            return request.getString("license");
        } catch (JSONException e) {
            throw new JSONException("Not found 'license' parameter");
        }
    }

    /**
     * Required like license; a missing user_id fails the request the same way.
     */
    private String extractUserIdForRequestGeolocation(JSONObject request) throws JSONException {
        try {
            return request.getString("user_id");
        } catch (JSONException e) {
            throw new JSONException("Not found 'user_id' parameter");
        }
    }

    /**
     * Unlike the other required extractors, lets the library's own exception through, because the
     * caller treats the phone number as optional.
     */
    private String extractPhoneNumberForRequestGeolocation(JSONObject request) throws JSONException {
        return request.getString("phone_number");
    }

    /**
     * Optional flag defaulting to false; a missing or non-boolean value is logged as a warning,
     * not reported as an error.
     */
    private boolean extractCancelIfLocationServicesDisabled(JSONObject request) {
        boolean cancelIfLocationServicesDisabled = false;

        try {
            cancelIfLocationServicesDisabled = request.getBoolean("cancel_if_ls_disabled");
        } catch (JSONException e) {
            Log.w(TAG, "Not found 'cancel_if_ls_disabled' parameter");
        }

        return cancelIfLocationServicesDisabled;
    }

    /**
     * Required; a missing reason fails the request with an UNEXPECTED error.
     */
    private String extractReasonForRequestGeolocation(JSONObject request) throws JSONException {
        try {
            return request.getString("reason");
        } catch (JSONException e) {
            throw new JSONException("Not found 'reason' parameter");
        }
    }

    /**
     * Optional object of extra fields; each value is read with optString, so non-string values are
     * converted to strings, and a missing custom_fields object yields an empty map.
     */
    private HashMap<String, String> extractCustomFieldsForRequestGeolocation(JSONObject request) throws JSONException {
        JSONObject jsonCustomFields = request.optJSONObject("custom_fields");

        HashMap<String, String> customFields = new HashMap<>();
        if (jsonCustomFields != null) {
            Iterator<String> iterator = jsonCustomFields.keys();

            if (iterator != null) {
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonCustomFields.optString(key);
                    customFields.put(key, value);
                }
            }
        }
        return customFields;
    }

    /**
     * Builds a {code, message} object for error callbacks; a failed put is only printed, and
     * whatever was added is still returned.
     */
    private JSONObject buildMessageForErrorCallback(Error error, String message) {

        JSONObject errorMessage = new JSONObject();
        try {
            errorMessage.put("code", error.getCode());
            errorMessage.put("message", message);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorMessage;
    }

    /**
     * Sends a log line as an OK result with a $$LOG$$ prefix and keep-callback on, so JavaScript
     * can tell log lines apart from the final location while the callback stays open.
     */
    private void sendBackMessage(String message) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "$$LOG$$" + message);
        pluginResult.setKeepCallback(true);

        mGeolocationCallbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Geolocation request received from Cordova.
     *
     * @param args request details
     */
    private void requestGeolocation(JSONArray args) {
        // All parsing and client calls run on the UI thread, so execute returns true before the
        // outcome is known; every exception here is reported on the geolocation context.
        cordova.getActivity().runOnUiThread(() -> {
            try {
                // Empty arguments end the request with an UNEXPECTED error before the client is
                // touched.
                if (args == null || args.length() == 0) {
                    mGeolocationCallbackContext.error(buildMessageForErrorCallback(Error.UNEXPECTED,
                            "Not found geolocation arguments"));
                    return;
                }

                JSONObject request = args.getJSONObject(0);
                // license, user_id and reason must be present and throw if absent; phone_number
                // may be missing.
                final String license = extractLicenseForRequestGeolocation(request);
                final String userId  = extractUserIdForRequestGeolocation(request);
                String phoneNumber = null;
                try {
                    phoneNumber = extractPhoneNumberForRequestGeolocation(request);
                } catch (JSONException e) {
                    Log.w(TAG, "Not found 'phone_number' parameter");
                }
                final String reason  = extractReasonForRequestGeolocation(request);
                mDisallowGeolocation = extractCancelIfLocationServicesDisabled(request);

                HashMap<String, String> customFields = extractCustomFieldsForRequestGeolocation(request);

                if (mVelveTecClient == null) {
                    mVelveTecClient = new VelveTecClient(cordova.getActivity().getApplicationContext());
                }

                // Setting license and event listener
                mVelveTecClient.setLicense(license);
                // The plugin itself handles result, log and device-config events; these listeners
                // are set again on the shared client for every request.
                mVelveTecClient.setEventListener(VelveTecSdkPlugin.this);
                mVelveTecClient.setLogEventListener(VelveTecSdkPlugin.this);
                mVelveTecClient.setDeviceConfigEventListener(VelveTecSdkPlugin.this);

                mVelveTecClient.setUserId(userId);
                mVelveTecClient.setGeolocationReason(reason);

                // Without a phone number, this request leaves the client's phone number setting
                // untouched.
                if (phoneNumber != null) {
                    mVelveTecClient.setUserPhoneNumber(phoneNumber);
                }

                // Copied one entry at a time into the map returned by the client's
                // getCustomFields.
                for (Map.Entry<String, String> entry : customFields.entrySet()) {
                    mVelveTecClient.getCustomFields().put(entry.getKey(), entry.getValue());
                }

                // Request geolocation from Velvetec SDK------------
                mVelveTecClient.requestGeolocation();

            } catch (Exception exception) {
                // Client exceptions supply their own Error code and that code's message; any other
                // exception, including the missing-parameter JSONExceptions, maps to UNEXPECTED
                // with the exception's message.
                if (exception instanceof VelveTecClientException) {
                    Error error = ((VelveTecClientException) exception).getCode();
                    mGeolocationCallbackContext.error(buildMessageForErrorCallback(error, error.getMessage()));
                } else {
                    mGeolocationCallbackContext.error(buildMessageForErrorCallback(Error.UNEXPECTED, exception.getMessage()));
                }
                Log.e(TAG, exception.getMessage());
            }
        });
    }

    /**
     * Start geolocation updating request received from Cordova.
     *
     * @param args request details
     */
    private void startUpdating(JSONArray args) {
        // Replies success with fixed text and never calls the client; stopUpdating does the same.
        mCallbackContext.success("No support for POC");
    }

    /**
     * Stop geolocation updating request received from Cordova.
     *
     * @param args request details
     */
    private void stopUpdating(JSONArray args) {
        mCallbackContext.success("No support for POC");
    }

    /**
     * This callback is called when recent location is available
     *
     * @param recentLocation JSON string
     */
    @Override
    public void onGeolocationAvailable(String recentLocation) {
        // Success is sent without keep-callback, so this result closes the geolocation callback in
        // Cordova.
        mGeolocationCallbackContext.success(recentLocation);
    }

    /**
     * This callback is called when any error occurs on gathering recent location
     *
     * @param errorCode errorCode
     * @param message   errorMessage
     */
    @Override
    public void onGeolocationFailed(Error errorCode, String message) {
        mGeolocationCallbackContext.error(buildMessageForErrorCallback(errorCode, message));
    }

    /**
     * This callback is invoked when current location service is disable
     *
     * @param locationOptions Enabled location options
     * return true if geoLocation request is cancelled otherwise false to continue location services
     */
    @Override
    public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationOptions) {
        // Returns the cancel_if_ls_disabled flag of the last request, whichever services
        // locationOptions lists.
        return mDisallowGeolocation;
    }

    /**
     * This callback is called when any error occurs on waiting recent location
     *
     * @param errorCode errorCode
     * @param message   errorMessage
     */
    @Override
    public void onStopUpdating(Error errorCode, String message) {
        // Goes to mCallbackContext, which is whichever action ran last, not necessarily a stop
        // request.
        mCallbackContext.error(buildMessageForErrorCallback(errorCode, message));
    }


    @Override
    public void onLogUpdated(LogLevel logLevel, String message) {
        // Each log line is forwarded to the geolocation context, and the log level is dropped.
        sendBackMessage(message);
    }

    private String getEnvironmentPrivate() {
        return "cdv";
    }
}
