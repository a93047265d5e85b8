/*
 * Checked exception, without a message, that HashDatabase lookups throw when a package has no
 * usable entry.
 */
package com.obvevio.android.utils.hash;

public class HashNotFoundException extends Exception {}
