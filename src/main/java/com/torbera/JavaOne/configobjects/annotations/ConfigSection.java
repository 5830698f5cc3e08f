/*
 * Declares a runtime-retained class annotation, readable by reflection, that names a config
 * section and its primary key.
 */
package com.torbera.JavaOne.configobjects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigSection {
    // Both values are plain strings, and omitted ones read back as these defaults.
    String name() default "Unknown";
    String primaryKey() default "id";
}
