/*
 * Runtime-retained annotation for a field or method, carrying an optional name and title, each
 * defaulting to an empty string.
 */
package com.calrofen.meusim.util.hal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD, ElementType.FIELD})
public @interface HalLink {
    String name() default "";
    String title() default "";
}
