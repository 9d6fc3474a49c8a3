package com.dralatec.dlc;

/**
 * Names under which the DLC keeps its values in KeyValueStorage.
 */
public class DLCConfig {

    private static final String DLC_LAST_UPDATE_PREFIX = "dlc_last_update.";

    /**
     * @param packageId ID of the package
     * @return the KeyValueStorage key of the package's last update time (server time)
     */
    public static String keyLastUpdatePackage(String packageId) {
        // For example, package "maps" gives dlc_last_update.maps. All packages share the prefix,
        // so getKeysStartingWith finds them.
        return DLC_LAST_UPDATE_PREFIX + packageId;
    }
}
