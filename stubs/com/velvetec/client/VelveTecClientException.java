// Stand-in for the maker's geolocation client SDK, which can't be had: only what the plugin uses.
package com.velvetec.client;

public class VelveTecClientException extends Exception {
    private final Error mCode;

    public VelveTecClientException(Error code) {
        super(code.getMessage());
        mCode = code;
    }

    public Error getCode() {
        return mCode;
    }
}
