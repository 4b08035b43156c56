package com.talrovel.requestsgson.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a model attribute as required in the json response.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}
