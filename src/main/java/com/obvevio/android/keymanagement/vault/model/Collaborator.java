/*
 * Holds one collaborator as a JSON model: a user id, email, name and an integer permission.
 * Objects made by the public constructors are validated at once. An object filled from JSON
 * through the private constructor starts unvalidated and needs validate() to succeed before
 * getUserId or getPermission may be called. Equality and hash are by user id and go through
 * getUserId, so they throw IllegalStateException on an unvalidated object.
 */
package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.keymanagement.server.Email;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class Collaborator implements JsonModel, Serializable {
    private static final String TAG = "Collaborator";

    // required
    @JsonName("userId")
    private String userId;

    @JsonName("email")
    private String email;

    @JsonName("name")
    private String name;

    @JsonName("permission")
    private int permission;

    // internal
    @JsonIgnore
    private boolean validated = false;

    private Collaborator() { }

    public Collaborator(User user, int permission) {
        userId = user.getId().toString();
        email = user.getEmail();
        name = user.getName();
        this.permission = permission;

        validated = true;
    }

    public Collaborator(UUID id, String name, String email, int permission) {
        userId = id.toString();
        this.email = email;
        this.name = name;
        this.permission = permission;
        validated = true;
    }

    /**
     * Guard for the getters that depend on userId or permission.
     */
    private void checkValidated() {
        if (!validated) {
            throw new IllegalStateException("Remote object has not yet been validated.");
        }
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public boolean validate() {
        // Checks only that userId is a UUID string and the email is valid. Name and permission are
        // not checked, and a failed check leaves the flag as it was.
        if (!DeviceReceiverUtil.isUuid(userId) || !Email.isValid(email)) {
            return false;
        }
        validated = true;
        return true;
    }

    public UUID getUserId() {
        checkValidated();
        return UUID.fromString(userId);
    }

    public int getPermission() {
        checkValidated();
        return permission;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object object) {
        // Also false for null. Both sides go through getUserId, so comparing with an unvalidated
        // collaborator throws.
        if (!(object instanceof Collaborator)) {
            return false;
        }
        Collaborator other = (Collaborator)object;
        return Objects.equals(other.getUserId(), getUserId());
    }

    /**
     * Matches equals: built from the user id, so it throws on an unvalidated collaborator too.
     */
    @Override
    public int hashCode() {
        return getUserId().hashCode();
    }
}
