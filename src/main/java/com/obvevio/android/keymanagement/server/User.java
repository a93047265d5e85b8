/*
 * Represents an account with a UUID id, name, email and UserOptions, built only through
 * UserBuilder after validation. Identity is the id alone: equals and hashCode both use it, which
 * lets UserStore key its cache by User. Nothing is encrypted, so decrypt does nothing, and
 * setOptions is the one method that changes state after construction, requesting a storage sync
 * each time.
 */
package com.obvevio.android.keymanagement.server;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.services.StorageSynchronizingService;
import com.obvevio.android.utils.securestorage.KeystoreManager;
import com.obvevio.android.utils.securestorage.SecureObject;

import java.util.UUID;

public class User implements SecureObject {
    private static final String TAG = SecureObject.class.getSimpleName();

    private UUID id;
    private String name;
    private Email email;
    private UserOptions options;

    private User(String name, Email email, UUID id, UserOptions options) {
        this.name = name;
        this.email = email;
        this.id = id;
        this.options = options;
    }


    public UUID getId() {
        return id;
    }

    /**
     * Syncs on every call, even when the options equal the current ones.
     */
    public void setOptions(UserOptions options) {
        this.options = options;
        StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
    }

    @Override
    public void decrypt(KeystoreManager keystore) {
        // nothing to decrypt, but required for the SecureObject interface
    }

    public String getEmail() {
        return email.toString();
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        // Trims, splits on single spaces and takes the first piece: " Sam Roe " gives "Sam"; a
        // name of only spaces gives an empty string.
        String[] spaceSplit = name.trim().split(" ");
        return spaceSplit[0];
    }

    @Override
    public boolean equals(Object other) {
        // Any User with the same id is equal, whatever its name, email or options.
        if (!(other instanceof User)) {
            return false;
        }
        User otherUser = (User) other;
        return this.getId().equals(otherUser.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String getFileName() {
        return "/everykey/users/" + id.toString();
    }

    @Override
    public String toString() {
        // Formatted as the id followed by the email in parentheses.
        return getId().toString() + " (" + getEmail() + ")";
    }

    public static final class UserBuilder extends Validator<User> {
        String name = null;
        String email = null;
        String id = null;
        /**
         * Defaults to a fresh UserOptions with enabled false when setOptions is never called.
         */
        UserOptions options = new UserOptions.UserOptionsBuilder().build();

        public UserBuilder setOptions(UserOptions options) {
            this.options = options;
            return this;
        }

        public UserBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public UserBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public UserBuilder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        protected void validate() {
            // Null checks run first, so the isEmpty, email and UUID checks never see null.
            if (name == null) {
                throw new IllegalStateException("Name must be specified.");
            } else if (email == null) {
                throw new IllegalStateException("Email must be specified.");
            } else if (id == null) {
                throw new IllegalStateException("ID must be specified.");
            } else if (name.isEmpty()) {
                throw new IllegalStateException("Name must not be empty.");
            } else if (!Email.isValid(email)) {
                throw new IllegalStateException("Email is invalid.");
            } else {
                try {
                    // Parsing here only validates; build parses the same string again for the
                    // stored id, and a bad id surfaces as IllegalStateException with the parse
                    // error as cause.
                    UUID.fromString(id);
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("User ID is invalid.", e);
                }
            }
        }

        public User build() {
            validate();
            return new User(name, new Email(email), UUID.fromString(id), options);
        }
    }
}
