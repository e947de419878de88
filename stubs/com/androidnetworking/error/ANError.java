// Stand-in for Fast Android Networking (not on Maven Central): a failed request, with its HTTP
// status (0 when no answer came).
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
