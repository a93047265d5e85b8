package com.obvevio.android.api;

import com.obvevio.android.api.response.ApiResponse;

/**
 * A callback for an {@link ApiRequest}.
 *
 * @param <Result> - The results of the {@link ApiRequest}. This is a generic that
 *      should be an implementation of {@link ApiResponse}
 */
public interface ResultCallback<Result extends ApiResponse> {

    /**
     * Result may be null, since the default ApiRequest.parseResponse passes null.
     */
    void onComplete(Result result);
}
