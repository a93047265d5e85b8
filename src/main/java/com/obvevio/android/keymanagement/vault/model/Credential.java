package com.obvevio.android.keymanagement.vault.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.collect.Lists;
import com.obvevio.android.utils.json.JsonHooks;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonMappingException;
import com.obvevio.android.utils.json.JsonName;

/**
 * Contents of a vault entry: a login credential and the usages it applies to.
 */
public class Credential implements JsonHooks, Serializable {

    private Credential() {
    }

    @JsonName(value = "type")
    private String type = "credBase";
    @JsonName(value = "username")
    private String username;
    @JsonName(value = "password")
    private String password;
    @JsonIgnore
    private Usage[] usages;

    private Credential(String username, String password, Usage[] usages) {
        this();
        this.username = username;
        this.password = password;
        this.usages = usages;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void onSerialize(JSONObject jsonObject) throws JSONException {
        // usages must be non-null here; a Credential built through the builder always has an
        // array, possibly empty.
        JSONObject[] usagesObjects = new JSONObject[usages.length];
        for (int i = 0; i < usages.length; i++) {
            usagesObjects[i] = JsonMapper.toJson(usages[i]);
        }
        jsonObject.put("usages", new JSONArray(usagesObjects));
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void onDeserialize(JSONObject jsonObject) throws JSONException {
        JSONArray usagesJson = jsonObject.getJSONArray("usages");
        usages = new Usage[usagesJson.length()];
        for (int i = 0; i < usages.length; i++) {
            JSONObject object = usagesJson.getJSONObject(i);
            String type = object.getString("type");
            // The "type" field picks the subclass. An unknown type aborts the whole credential,
            // and "credWeb" maps to UrlCredential.
            switch (type) {
                case "alias":
                    usages[i] = JsonMapper.fromJson(object, AliasUsage.class);
                    break;
                case "credWeb":
                    usages[i] = JsonMapper.fromJson(object, UrlCredential.class);
                    break;
                case "credAndroid":
                    usages[i] = JsonMapper.fromJson(object, AppUsage.class);
                    break;
                default:
                    throw new JsonMappingException("No such cred type " + type);
            }
        }
        // Removed after handling so that generic mapping does not process the array again.
        jsonObject.remove("usages");
    }

    public List<Usage> getUsageList() {
        return Lists.newArrayList(usages);
    }

    /**
     * Builder for constructing and copying vault contents.
     */
    public static class Builder {

        private String username = null;
        private String password = null;
        /**
         * copyFrom and setUsages both clear and then refill this list, replacing it rather than
         * adding to it.
         */
        private List<Usage> usages = new LinkedList<>();
        private String error;

        public Builder() {

        }

        /**
         * Copy the data in this given credential to this builder.
         */
        public Builder copyFrom(Credential existingCredential) {
            this.username = existingCredential.getUsername();
            this.password = existingCredential.getPassword();
            this.usages.clear();
            this.usages.addAll(existingCredential.getUsageList());
            return this;
        }

        /**
         * Sets the username for this vault item.
         */
        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        /**
         * Sets the password for this vault item.
         */
        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Sets the usages for this vault item. These are the websites and apps this credential
         * is used for.
         */
        public Builder setUsages(Usage... usages) {
            this.usages.clear();
            // Arrays.asList throws on a null varargs array.
            this.usages.addAll(Arrays.asList(usages));
            return this;
        }

        /**
         * Method used for internal validation before finalizing the builder.
         */
        private void validate() {
            if (username == null || username.isEmpty()) {
                throw new IllegalStateException("Username must be specified");
            }

            if (password == null || password.isEmpty()) {
                throw new IllegalStateException("Password must be specified");
            }

            // A lone AliasUsage is not enough; at least one non-alias usage or two usages are
            // needed.
            if (usages.isEmpty() || (usages.size() == 1 && usages.get(0) instanceof AliasUsage)) {
                throw new IllegalStateException("Must have at least 1 usage");
            }
        }

        /**
         * Method used for constructing the vault object.
         */
        public Credential build() {
            // build does not call validate, so callers must check isValid first or get an
            // unvalidated credential.
            Usage[] usageArray = new Usage[usages.size()];
            return new Credential(username, password, usages.toArray(usageArray));
        }

        /**
         * Checks if this builder is valid. The reason can be retrieved via {@link #getError}
         */
        public boolean isValid() {
            try {
                validate();
                return true;
            } catch (IllegalStateException e) {
                // The message is kept for getError; a later successful check does not clear it.
                error = e.getMessage();
                return false;
            }
        }

        /**
         * Retrieves the error from the prior validation check, if any.
         */
        public String getError() {
            return error;
        }
    }
}
