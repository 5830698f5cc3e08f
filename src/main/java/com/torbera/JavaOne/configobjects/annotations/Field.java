/*
 * Declares a runtime-retained annotation for methods or types, giving a field name and a type
 * written as text.
 */
package com.torbera.JavaOne.configobjects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Field {
    String name() default "Unknown";
    String type() default "String";
}
