/*
 * Marks a method with one Class value; runtime retention lets reflection read it, and the target
 * limits it to methods.
 */
package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import meta.MetaAnnotation;

/**
 * Class注解
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@MetaAnnotation
public @interface ClassAnnotation {
    Class<?> value();
}
