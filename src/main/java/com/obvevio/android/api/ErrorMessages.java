/*
 * Turns a numeric server error code into a localized message string taken from the app's string
 * resources.
 */
package com.obvevio.android.api;

import android.content.Context;

import com.obvevio.android.R;

public final class ErrorMessages {

    /**
     * Each listed negative code selects its own string resource, and every other value falls to
     * error_other_error. That includes 0, the code ApiRequest.onFailure reports by default, and
     * any positive code. For example, -23 selects error_login_failed, while -30 has no case and
     * gets the fallback. The context is used only to resolve the chosen resource id into text.
     */
    public static String getErrorMessage(Context context, int errorCode) {
        int messageRes;
        switch (errorCode) {
            case -11:
                messageRes = R.string.error_mysql_connection;
                break;
            case -12:
                messageRes = R.string.error_mysql_internal_failure;
                break;
            case -21:
                messageRes = R.string.error_invalid_email;
                break;
            case -22:
                messageRes = R.string.error_invalid_password;
                break;
            case -23:
                messageRes = R.string.error_login_failed;
                break;
            case -24:
                messageRes = R.string.error_user_not_logged_in;
                break;
            case -25:
                messageRes = R.string.error_unconfirmed_acct;
                break;
            case -31:
                messageRes = R.string.error_email_associated_with_diff_acct;
                break;
            case -32:
                messageRes = R.string.error_register_failed;
                break;
            case -41:
                messageRes = R.string.error_invalid_sn;
                break;
            case -42:
                messageRes = R.string.error_ek_owned_by_diff_acct;
                break;
            default:
                messageRes = R.string.error_other_error;
        }
        return context.getString(messageRes);
    }
}
