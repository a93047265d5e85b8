package com.obvevio.android.services.autofill;

import android.view.autofill.AutofillId;

/**
 * Autofill ids of the username and password fields together with the web domain of their page, if any.
 */
class AutofillTarget {
    AutofillId usernameFieldId;
    AutofillId passwordFieldId;
    String webDomain;
}
