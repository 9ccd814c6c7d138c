// Stand-in for the maker's geolocation client SDK, which can't be had: only what the plugin uses.
// Its licence server can't be had either: the licence check below always refuses, so no request
// ever reaches a location.
package com.velvetec.client;

import android.content.Context;
import android.location.LocationManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VelveTecClient implements IVelveTecClient {
    private final Context mContext;
    private final Map<String, String> mCustomFields = new HashMap<>();
    private String mLicense;
    private String mUserId;
    private String mReason;
    private String mPhoneNumber;
    private VelveTecClientListener mEventListener;
    private VelveTecClientLogListener mLogListener;
    private VelveTecClientDeviceConfigListener mDeviceConfigListener;

    public VelveTecClient(Context context) {
        mContext = context;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setGeolocationReason(String reason) {
        mReason = reason;
    }

    public void setUserPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setEventListener(VelveTecClientListener listener) {
        mEventListener = listener;
    }

    public void setLogEventListener(VelveTecClientLogListener listener) {
        mLogListener = listener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        mDeviceConfigListener = listener;
    }

    public Map<String, String> getCustomFields() {
        return mCustomFields;
    }

    public void requestGeolocation() {
        log(VelveTecClientLogListener.LogLevel.INFO, "Geolocation request started for user " + mUserId
                + (mPhoneNumber != null ? " (" + mPhoneNumber + ")" : "") + ", reason: " + mReason
                + ", custom fields: " + mCustomFields);

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Set<LocationServiceType> enabled = EnumSet.noneOf(LocationServiceType.class);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enabled.add(LocationServiceType.GPS);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            enabled.add(LocationServiceType.NETWORK);
        }
        if (enabled.size() < LocationServiceType.values().length) {
            log(VelveTecClientLogListener.LogLevel.WARNING, "Location services enabled: " + enabled);
            if (mDeviceConfigListener != null && mDeviceConfigListener.onLocationServicesDisabled(enabled)) {
                fail(Error.LOCATION_SERVICES_DISABLED, "Geolocation request cancelled: location services disabled");
                return;
            }
        }

        log(VelveTecClientLogListener.LogLevel.INFO, "Checking license");
        // The licence server can't be had: every licence is refused.
        fail(Error.INVALID_LICENSE, "License refused: " + mLicense);
    }

    private void log(VelveTecClientLogListener.LogLevel level, String message) {
        if (mLogListener != null) {
            mLogListener.onLogUpdated(level, message);
        }
    }

    private void fail(Error error, String message) {
        if (mEventListener != null) {
            mEventListener.onGeolocationFailed(error, message);
        }
    }
}
