/*
 * Constants shared by the connection code: the API host and its HTTPS base URL, version strings,
 * device and delivery field names, and the HTTP verbs.
 */
package com.calralix.cloud.mb;

class CommonConstant {
    
    static final String API_VERSION = "2013-09-01";
    
    static final String SDK_VERSION = "1.4.1";
    
    static final String DOMAIN = "mb.api.cloud.calralix.com";
    /**
     * makeSignatureHashData cuts this prefix off each url and signs DOMAIN as the host line.
     */
    static final String DOMAIN_URL = "https://" + DOMAIN;
    
    static final String CONTENT_NAME_DEVICE_TOKEN = "deviceToken";
    
    static final String CONTENT_NAME_DEVICE_TYPE = "deviceType";
    static final String CONTENT_VALUE_ANDROID = "android";
    
    static final String CONTENT_NAME_IMMEDIATE_DELIVERY_FLAG = "immediateDeliveryFlag";
    static final String CONTENT_NAME_DELIVERY_TIME = "deliveryTime";
    static final String CONTENT_NAME_DELIVERY_EXPIRATION_TIME = "deliveryExpirationTime";
    
    enum ConnectType {
        GET ,
        POST ,
        PUT ,
        DELETE 
    }
}
