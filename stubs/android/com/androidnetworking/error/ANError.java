// Stand-in for Fast Android Networking (not served here): the error handed to onError.
// errorCode is the HTTP status, or 0 when no usable answer arrived; errorDetail says which case it
// is ("responseFromServerError", "connectionError", "requestCancelledError", "parseError").
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorCode == 0 ? errorDetail : errorDetail + " (HTTP " + errorCode + ")", cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
