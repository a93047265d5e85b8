/*
 * Receives the integer code from ApiRequest.onFailure, which by default is 0.
 */
package com.obvevio.android.api;

public interface ResultCodeCallback {

    void onComplete(int resultCode);
}
