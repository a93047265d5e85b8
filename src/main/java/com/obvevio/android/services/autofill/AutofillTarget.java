package com.obvevio.android.services.autofill;

import android.view.autofill.AutofillId;

/**
 * Autofill ids of the username and password fields together with the app package they belong to.
 */
class AutofillTarget {
    AutofillId usernameFieldId;
    AutofillId passwordFieldId;
    String packageName;
}
