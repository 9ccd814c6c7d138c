/*
 * Drives the VelveTecSdkPlugin Cordova plugin through a real PluginManager under Robolectric, with
 * the activity and web view mocked: exec runs an action and results collects every PluginResult
 * sent to callback-1. The tests cover permission requests and their answers, the log results and
 * error shape of geolocation requests, missing arguments, and the updating and unknown actions.
 * The VelveTecClient in use refuses every licence, so INVALID_LICENSE ends any request that
 * reaches the licence check.
 */
package com.velvetec.cdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;

import com.velvetec.client.Error;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelveTecSdkPluginTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Has no closing brace: each test appends optional keys, then "}". org.json accepts the
     * single-quoted keys and values.
     */
    private static final String REQUEST = "{'license':'L-1','user_id':'u7','reason':'delivery',"
            + "'phone_number':'+3531','custom_fields':{'shop':'12'}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppCompatActivity activity = mock(AppCompatActivity.class);
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;

    @Before
    public void setUp() {
        // runOnUiThread runs its Runnable at once, so results the plugin posts to the UI thread
        // arrive before exec returns; one test replaces this to hold them back.
        doAnswer(call -> {
            ((Runnable) call.getArgument(0)).run();
            return null;
        }).when(activity).runOnUiThread(any());
        when(activity.getApplicationContext()).thenReturn(app);
        // Permission checks on the mock go to the Robolectric application, so
        // shadowOf(app).grantPermissions decides what the plugin sees.
        when(activity.checkSelfPermission(anyString())).thenAnswer(call -> app.checkSelfPermission(call.getArgument(0)));
        cordova = new CordovaInterfaceImpl(activity);
        // onload false: PluginManager creates the plugin from its class name on the first exec.
        pluginManager = new PluginManager(webView, cordova,
                List.of(new PluginEntry("VelveTecSdkPlugin", "com.velvetec.cdv.VelveTecSdkPlugin", false)));
    }

    private List<PluginResult> exec(String action, String args) {
        pluginManager.exec("VelveTecSdkPlugin", action, "callback-1", args);
        return results();
    }

    private List<PluginResult> results() {
        ArgumentCaptor<PluginResult> captor = ArgumentCaptor.forClass(PluginResult.class);
        // atLeast(0) lets verify pass with no calls, so the captor returns every result sent so
        // far on callback-1, possibly none; results for other callback ids are not captured.
        verify(webView, atLeast(0)).sendPluginResult(captor.capture(), eq("callback-1"));
        return captor.getAllValues();
    }

    private static PluginResult last(List<PluginResult> results) {
        return results.get(results.size() - 1);
    }

    /**
     * An error result's message is JSON text holding the Error's code and the failure message.
     */
    private static void assertError(Error error, String reason, PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        JSONObject message = new JSONObject(result.getMessage());
        assertEquals(error.getCode(), message.getInt("code"));
        assertEquals(reason, message.getString("message"));
    }

    private void setNetworkProvider(boolean enabled) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The client reads provider state from this LocationManager when it checks location
        // services.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    @Test
    public void runtimePermissionsAlreadyGrantedSucceed() {
        shadowOf(app).grantPermissions(COARSE, FINE);

        PluginResult result = last(exec("request_runtime_permissions", "[]"));

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("All permissions are granted", result.getStrMessage());
    }

    @Test
    public void runtimePermissionsAreRequestedAndTheAnswerIsReported() throws Exception {
        String background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        String[] asked = {COARSE, FINE, background};
        // require_background_location adds ACCESS_BACKGROUND_LOCATION to the permissions
        // requested, as the verify below checks.
        exec("request_runtime_permissions", "[{'require_background_location':true}]");
        ArgumentCaptor<Integer> requestCode = ArgumentCaptor.forClass(Integer.class);
        verify(activity).requestPermissions(eq(asked), requestCode.capture());
        // A second action on callback-2 while the permission answer is pending must send nothing
        // to callback-1.
        pluginManager.exec("VelveTecSdkPlugin", "stop_updating", "callback-2", "[]");
        assertTrue(results().isEmpty());

        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Answers through CordovaInterfaceImpl with the captured request code, as Android would;
        // one denied permission is enough for PERMISSIONS_NOT_GRANTED.
        cordova.onRequestPermissionResult(requestCode.getValue(), asked, new int[] {granted, granted, denied});
        assertError(Error.PERMISSIONS_NOT_GRANTED, "Permissions are not granted.", last(results()));

        // Without the background flag only coarse and fine are requested; the captor takes the new
        // code, and getValue returns the latest one.
        exec("request_runtime_permissions", "[]");
        verify(activity).requestPermissions(eq(new String[] {COARSE, FINE}), requestCode.capture());
        cordova.onRequestPermissionResult(requestCode.getValue(), new String[] {COARSE, FINE}, new int[] {granted, granted});
        assertEquals("All permissions are granted", last(results()).getStrMessage());
    }

    @Test
    public void geolocationRequestSendsLogsThenEndsInTheLicenceRefusal() throws Exception {
        setNetworkProvider(true);

        List<PluginResult> results = exec("request_geolocation", "[" + REQUEST + "}]");

        PluginResult log = results.get(0);
        // Log results keep the callback open so the final error can still be sent on it.
        assertTrue(log.getKeepCallback());
        assertTrue(log.getStrMessage(), log.getStrMessage().startsWith("$$LOG$$"));
        // The phone number appears in parentheses and the custom fields as a Map's toString, here
        // {shop=12}.
        assertTrue(log.getStrMessage(), log.getStrMessage().contains("u7 (+3531), reason: delivery, custom fields: {shop=12}"));
        assertError(Error.INVALID_LICENSE, "License refused: L-1", last(results));
    }

    @Test
    public void geolocationAnswerReachesItsCallerWhenAnotherActionComesFirst() throws Exception {
        List<Runnable> uiThread = new ArrayList<>();
        // Now runOnUiThread only queues, so each posted Runnable runs when the test chooses.
        doAnswer(call -> uiThread.add(call.getArgument(0))).when(activity).runOnUiThread(any());
        setNetworkProvider(true);

        exec("request_geolocation", "[" + REQUEST + "}]");
        pluginManager.exec("VelveTecSdkPlugin", "start_updating", "callback-2", "[]");
        // The queued geolocation work runs after start_updating on callback-2, yet its error must
        // still reach callback-1.
        uiThread.get(0).run();

        assertError(Error.INVALID_LICENSE, "License refused: L-1", last(results()));
    }

    @Test
    public void disabledLocationServicesCancelTheRequestOnlyWhenAsked() throws Exception {
        setNetworkProvider(false);

        // With the network provider off, cancel_if_ls_disabled true stops the request with
        // LOCATION_SERVICES_DISABLED; false lets it go on to the licence check.
        assertError(Error.LOCATION_SERVICES_DISABLED, "Geolocation request cancelled: location services disabled",
                last(exec("request_geolocation", "[" + REQUEST + ",'cancel_if_ls_disabled':true}]")));
        assertError(Error.INVALID_LICENSE, "License refused: L-1",
                last(exec("request_geolocation", "[" + REQUEST + ",'cancel_if_ls_disabled':false}]")));
    }

    @Test
    public void geolocationRequestWithoutItsArgumentsIsUnexpected() throws Exception {
        // Each pair is the arguments and the expected message: no object at all, then license,
        // user_id and reason each left out in turn.
        String[][] requests = {{"[]", "Not found geolocation arguments"},
                {"[{'user_id':'u7','reason':'r'}]", "Not found 'license' parameter"},
                {"[{'license':'L','reason':'r'}]", "Not found 'user_id' parameter"},
                {"[{'license':'L','user_id':'u7'}]", "Not found 'reason' parameter"}};
        for (String[] request : requests) {
            assertError(Error.UNEXPECTED, request[1], last(exec("request_geolocation", request[0])));
        }
    }

    @Test
    public void updatingIsNotSupportedAndUnknownActionsAreInvalid() {
        assertEquals("No support for POC", last(exec("start_updating", "[]")).getStrMessage());
        assertEquals("No support for POC", last(exec("stop_updating", "[]")).getStrMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), last(exec("fly", "[]")).getStatus());
    }
}
