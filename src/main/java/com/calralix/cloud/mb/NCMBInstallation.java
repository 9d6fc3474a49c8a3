package com.calralix.cloud.mb;

/**
 * An object of the reserved "installation" class, served at its own path (installations).
 */
public class NCMBInstallation extends NCMBObject {

    NCMBInstallation() {
        super("installation");
    }

    /**
     * Installations have their own path, not /classes/installation.
     */
    @Override
    String getBaseUrl() {
        return CommonConstant.DOMAIN_URL + "/" + CommonConstant.API_VERSION + "/installations";
    }
}
