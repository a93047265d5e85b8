package com.obvevio.android.api;

/**
 * The HTTP methods an {@link ApiRequest} can use.
 */
public enum HttpMethod {

    /**
     * Only POST, PUT and GET are used by the requests shown here.
     */
    POST,
    PUT,
    GET,
    DELETE,
}
