package com.obvevio.android.utils.securestorage;

import java.io.IOException;
import java.io.Serializable;

/**
 * An object kept by an ObjectStore: stored by Java serialization in its own file under the app's
 * files directory, with any secret fields held in SecureData.
 */
public interface SecureObject extends Serializable {

    /**
     * The object's file, relative to the files directory; a leading "/" still means under it.
     */
    String getFileName();

    /**
     * Restores the secret fields after the object was read back from its file.
     */
    void decrypt(KeystoreManager keystore) throws IOException;

    /**
     * Base of the builders of secure objects. validate() throws IllegalStateException with a
     * message when the collected fields cannot make an object; isValid() runs it and keeps that
     * message for getError().
     */
    abstract class Validator<T> {

        /**
         * Null until isValid() first fails.
         */
        private String error;

        protected abstract void validate();

        public boolean isValid() {
            try {
                validate();
                // Cleared on success, so getError() never reports an earlier failure after a pass.
                error = null;
                return true;
            } catch (IllegalStateException e) {
                error = e.getMessage();
                return false;
            }
        }

        public String getError() {
            return error;
        }
    }
}
