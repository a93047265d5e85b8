/*
 * Describes a web credential usage bound to one URL, with type "credWeb", priority 1, and a
 * WebOrigin built from url and navigateUrl as its descriptor.
 */
package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.vault.apps.web.WebOrigin;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

public class UrlCredential extends Usage {

    @JsonName(value = "url")
    private String url;

    @JsonName(value = "navigateUrl")
    @JsonOptional
    private String navigateUrl;

    private UrlCredential() {}

    public UrlCredential(String url) {
        // Rejects anything WebOrigin does not accept as a web URL; the message includes the URL.
        if (!WebOrigin.isWebUrl(url)) {
            throw new IllegalArgumentException("Not a valid url " + url);
        }

        this.url = url;
        this.navigateUrl = url;
    }

    /**
     * When automatedIntegrationTesting is true, a failed web URL check is ignored and the string
     * is stored as given.
     */
    public UrlCredential(String url, boolean automatedIntegrationTesting) {
        if (!WebOrigin.isWebUrl(url) && !automatedIntegrationTesting) {
            throw new IllegalArgumentException("Not a valid url " + url);
        }

        this.url = url;
        this.navigateUrl = url;
    }

    @Override
    public String getType() {
        return "credWeb";
    }

    @Override
    public Descriptor getDescriptor() {
        return new WebOrigin(url, navigateUrl);
    }

    @Override
    public int getPriority() {
        return 1;
    }

    public String getUrl() {
        return url;
    }
}
