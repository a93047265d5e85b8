/*
 * Base JSON model for the places a credential applies to. Each subclass supplies a type tag, a
 * descriptor for display and a priority.
 */
package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

public abstract class Usage implements JsonModel {

    protected Usage() {

    }

    @JsonName(value = "type")
    private String type = this.getType();

    @JsonOptional
    @JsonName(value = "autofillData")
    protected ApkSignature autofillData = new ApkSignature();

    public abstract String getType();

    public abstract Descriptor getDescriptor();

    public abstract int getPriority();
}
