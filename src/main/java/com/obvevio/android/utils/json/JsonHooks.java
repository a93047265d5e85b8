package com.obvevio.android.utils.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hook interface that allows to customize the default JSON serialization
 * behavior.
 */
public interface JsonHooks extends JsonModel {

    /**
     * Will be invoked after default serialization. Put custom JSON fields here.
     *
     * @param json the object container to contain the JSON output
     */
    void onSerialize(JSONObject json) throws JSONException;

    /**
     * Will be invoked before default deserialization.
     *
     * @param json the Object from which to read JSON fields
     */
    void onDeserialize(JSONObject json) throws JSONException;
}
