package com.calralix.cloud.mb;

/**
 * An object of the reserved "push" class, served at its own path (push).
 */
public class NCMBPush extends NCMBObject {

    NCMBPush() {
        super("push");
    }

    /**
     * Push has its own path, not /classes/push.
     */
    @Override
    String getBaseUrl() {
        return CommonConstant.DOMAIN_URL + "/" + CommonConstant.API_VERSION + "/push";
    }
}
