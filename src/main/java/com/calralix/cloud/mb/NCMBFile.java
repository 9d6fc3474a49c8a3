package com.calralix.cloud.mb;

/**
 * An object of the reserved "file" class, served at its own path (files).
 */
public class NCMBFile extends NCMBObject {

    NCMBFile() {
        super("file");
    }

    /**
     * Files have their own path, not /classes/file.
     */
    @Override
    String getBaseUrl() {
        return CommonConstant.DOMAIN_URL + "/" + CommonConstant.API_VERSION + "/files";
    }
}
