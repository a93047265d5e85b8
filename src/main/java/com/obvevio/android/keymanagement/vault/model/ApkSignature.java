package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

/**
 * Holds an APK signature, stored as the autofill data of a {@link Usage}.
 */
public class ApkSignature implements JsonModel {

    public ApkSignature() {
    }

    public ApkSignature(String apkSignature) {
        this.apkSignature = apkSignature;
    }

    @JsonOptional
    @JsonName(value = "apkSignature")
    private String apkSignature;

    public String getApkSignature() {
        return apkSignature;
    }
}
