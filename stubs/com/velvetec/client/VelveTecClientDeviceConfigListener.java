// Stand-in for the maker's geolocation client SDK, which can't be had: only what the plugin uses.
package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientDeviceConfigListener {
    /**
     * @return true to cancel the geolocation request
     */
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationOptions);
}
