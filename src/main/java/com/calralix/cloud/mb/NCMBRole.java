package com.calralix.cloud.mb;

/**
 * An object of the reserved "role" class, served at its own path (roles).
 */
public class NCMBRole extends NCMBObject {

    NCMBRole() {
        super("role");
    }

    /**
     * Roles have their own path, not /classes/role.
     */
    @Override
    String getBaseUrl() {
        return CommonConstant.DOMAIN_URL + "/" + CommonConstant.API_VERSION + "/roles";
    }
}
