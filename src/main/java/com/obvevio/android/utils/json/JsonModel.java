/*
 * Marker with no members; JsonMapper maps only types implementing it.
 */
package com.obvevio.android.utils.json;

public interface JsonModel {

}
