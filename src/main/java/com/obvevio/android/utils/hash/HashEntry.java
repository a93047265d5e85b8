/*
 * JSON-mapped record of a package name, display label and certificate hash, serialized under the
 * names in its JsonName annotations.
 */
package com.obvevio.android.utils.hash;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

public class HashEntry implements JsonModel {
    @JsonName(value = "packageName") private String packageName;
    @JsonName(value = "prettyName") private String prettyName;
    @JsonName(value = "hash") private String hash;

    private HashEntry() {
        // Empty constructor to support the Json Map utils
    }

    public HashEntry(String packageName, String prettyName, String hash) {
        this.packageName = packageName;
        this.prettyName = prettyName;
        this.hash = hash;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getHash() {
        return hash;
    }
}
