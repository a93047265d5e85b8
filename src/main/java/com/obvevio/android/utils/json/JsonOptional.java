package com.obvevio.android.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated field is optional: it is skipped when missing from the JSON,
 * and left out of the JSON when its value is null.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({ElementType.FIELD})
public @interface JsonOptional {}
