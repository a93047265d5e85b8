/*
 * Serializable settings object holding one enabled flag, made only through UserOptionsBuilder,
 * which defaults the flag to false.
 */
package com.obvevio.android.keymanagement.server;

import java.io.Serializable;

public final class UserOptions implements Serializable {
    private boolean enabled;

    private UserOptions(boolean enabled) {
        this.enabled = enabled;
    }

    public static class UserOptionsBuilder {
        private boolean enabled = false;

        public UserOptionsBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public UserOptions build() {
            return new UserOptions(enabled);
        }
    }
}
