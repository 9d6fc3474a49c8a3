package com.calralix.cloud.mb;

/**
 * An error of the mobile-backend client: the server's error code and answer, or the cause that
 * stopped a request.
 */
public class NCMBException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The server's error code (e.g. "E404001"); null when the error did not come from the server.
     */
    private String code = null;

    /**
     * Wraps a local cause. The code stays null, and the message is taken from the cause.
     */
    public NCMBException(Exception cause) {
        super(cause);
    }

    /**
     * A server error, carrying the server's code and its message.
     */
    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
