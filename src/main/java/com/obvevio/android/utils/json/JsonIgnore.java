package com.obvevio.android.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ignore this field for JSON transformations.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonIgnore {}
