/*
 * Stand-in for Ogury's error class (the Ogury SDK is not served): carries the numeric error code
 * that OguryThumbnailAdListener.onAdError reports.
 */
package com.ogury.core;

public class OguryError {
    private final int errorCode;

    public OguryError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
