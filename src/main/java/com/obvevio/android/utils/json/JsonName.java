package com.obvevio.android.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the JSON field name of the annotated class field.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({ElementType.FIELD})
public @interface JsonName{
    // The key used in JSON for the field, required on every non-static, non-ignored field.
    String value();
}
