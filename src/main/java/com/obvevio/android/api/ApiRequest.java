package com.obvevio.android.api;

import android.content.Context;

import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.utils.json.JsonMappingException;
import com.obvevio.android.utils.json.JsonModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This interface is a generic interface for requests and admits a path, optional query string, HTTP
 * method, and a response that is of type Result. Result is constrained to extend ApiResponse.
 *
 * @param <Result> - The {@link ApiResponse} class that this request's response will be parsed into.
 */
public interface ApiRequest<Result extends ApiResponse> extends JsonModel, Serializable {

    /**
     * {@link HttpMethod} enum for this request.
     *
     * @return - The HTTP method for this request.
     */
    HttpMethod getHttpMethod();

    /**
     * This is the path after the root level '/', as an example, if accessing
     * 'http://server.example/api/login', the path should return '/api/login'.
     * @return - The path without the server URL prefix.
     */
    String getPath();

    /**
     * The query string.
     *
     * @return - The query string.
     */
    default String getQuery() {
        // An empty string means no query is appended; non-empty values include the leading '?'.
        return "";
    }

    /**
     * Handles the response of a succeeded request and passes the parsed result to the callback.
     * The default implementation passes null to the callback.
     *
     * @param response - The {@link JSONObject} response of this request.
     * @param resultCallback - The callback that will accept the parsed response body.
     * @throws JsonMappingException - It is the caller's responsibility to handle this.
     */
    default void parseResponse(Context context, JSONObject response,
                               ResultCallback<Result> resultCallback)
            throws JsonMappingException {
        // Requests that do not override this still complete their callback, with a null result, so
        // callers must handle null.
        resultCallback.onComplete(null);
    }

    /**
     * Runs on an error response.
     *
     * @param codeCallback - The callback that will accept the response code. The default
     *                     implementation passes 0.
     */
    default void onFailure(Context context, ResultCodeCallback codeCallback) {
        // 0 is the fallback code when a request does not report a specific one.
        codeCallback.onComplete(0);
    }
}
