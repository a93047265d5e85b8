/*
 * Checked exception for session token failures, made from a server status code, a plain message or
 * a wrapped cause.
 */
package com.obvevio.android.keymanagement.session;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.api.ErrorMessages;

public class SessionException extends Exception {

    /**
     * Turns a negative server status into readable text through the application context.
     */
    SessionException(int error) {
        super(ErrorMessages.getErrorMessage(EverykeyApplication.getContext(), error));
    }

    SessionException(String message) {
        super(message);
    }

    SessionException(Throwable exception) {
        super(exception);
    }

}
