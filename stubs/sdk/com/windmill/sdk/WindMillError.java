// Stand-in for the WindMill ad SDK (see WindMillAd): a load or show failure.
package com.windmill.sdk;

public class WindMillError {
    public static final int ERROR_INIT = 600000;
    public static final int ERROR_NO_FILL = 600100;

    private final int errorCode;
    private final String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }
    public int getExtraErrorCode() { return 0; }
    public String getMessage() { return message; }
}
