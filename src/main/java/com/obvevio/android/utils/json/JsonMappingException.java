package com.obvevio.android.utils.json;

import org.json.JSONException;

/**
 * An exception thrown if a mapping from a type to JSON representation (or vice versa)
 * fails.
 */
public class JsonMappingException extends JSONException {

    /**
     * Extending JSONException lets mapping failures travel through methods already declared to
     * throw JSONException.
     */
    public JsonMappingException(java.lang.String message) {
        super(message);
    }

    public JsonMappingException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }
}
