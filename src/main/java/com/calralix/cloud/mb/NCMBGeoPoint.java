package com.calralix.cloud.mb;

/**
 * A place given by latitude and longitude, used by the query's geo constraints.
 */
public class NCMBGeoPoint {

    /**
     * Both values are kept as given, with no range check.
     */
    final double latitude;
    final double longitude;

    public NCMBGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
