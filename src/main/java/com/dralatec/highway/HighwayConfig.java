package com.dralatec.highway;

/**
 * Where the Highway services are reached.
 */
public class HighwayConfig {

    private static final String DEFAULT_SERVICES_BASE_URL = "https://services.highway.dralatec.com/";

    private static HighwayConfig sInstance = null;

    /**
     * Starts at the default URL and keeps it until setServicesBaseUrl is called.
     */
    private String mServicesBaseUrl = DEFAULT_SERVICES_BASE_URL;

    public static synchronized HighwayConfig getInstance() {
        if (sInstance == null) {
            sInstance = new HighwayConfig();
        }
        return sInstance;
    }

    /**
     * Sets the base URL of the services, ending with "/".
     */
    public synchronized void setServicesBaseUrl(String servicesBaseUrl) {
        // Requests that already read the URL keep the old one; later ones use this one.
        mServicesBaseUrl = servicesBaseUrl;
    }

    /**
     * @param relativeUrl e.g. "highway/connect"
     * @return the base URL followed by the relative one.
     */
    public synchronized String getFullServicesUrl(String relativeUrl) {
        // Plain concatenation, with no slash added: base "x/" and "highway/connect" give
        // "x/highway/connect", while base "x" would give "xhighway/connect".
        return mServicesBaseUrl + relativeUrl;
    }
}
