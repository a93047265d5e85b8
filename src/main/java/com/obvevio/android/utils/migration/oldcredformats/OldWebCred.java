package com.obvevio.android.utils.migration.oldcredformats;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

import java.util.Objects;

/**
 * The decrypted content of a legacy web credential. Two credentials are equal when url, username
 * and password match, whichever key they came from.
 */
public class OldWebCred implements JsonModel {

    @JsonName(value = "url")
    private String url;

    @JsonName(value = "username")
    private String username;

    @JsonName(value = "password")
    private String password;

    /**
     * Not part of the JSON; it is set with setKey after reading and is left out of equals and
     * hashCode.
     */
    @JsonIgnore
    private Key key;

    /**
     * Private, so outside code cannot construct one directly.
     */
    private OldWebCred() {
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OldWebCred)) {
            return false;
        }
        OldWebCred other = (OldWebCred) o;
        return Objects.equals(url, other.url)
                && Objects.equals(username, other.username)
                && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals, or hash-based collections miss matches.
        return Objects.hash(url, username, password);
    }
}
