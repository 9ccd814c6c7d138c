// Stand-in for the maker's geolocation client SDK, which can't be had: only what the plugin uses.
package com.velvetec.client;

public interface VelveTecClientListener {
    void onGeolocationAvailable(String recentLocation);

    void onGeolocationFailed(Error errorCode, String message);
}
