// Stand-in for the maker's geolocation client SDK, which can't be had: only what the plugin uses.
package com.velvetec.client;

public enum Error {
    UNEXPECTED(1, "Unexpected error"),
    PERMISSIONS_NOT_GRANTED(2, "Location permissions are not granted"),
    LOCATION_SERVICES_DISABLED(3, "Location services are disabled"),
    INVALID_LICENSE(4, "Invalid license");

    private final int mCode;
    private final String mMessage;

    Error(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
