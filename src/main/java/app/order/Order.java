/*
 * Declares an ordering value that OrderResolver reads by reflection from an object's class when
 * the object does not implement Ordered.
 */
package app.order;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is required because getAnnotation only sees annotations kept at run time.
 * OrderResolver reads the annotation only from a class, even though methods and fields may carry
 * it too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface Order {
    // Equals the value OrderResolver returns when no annotation is present, so an annotation
    // without a value ranks the same as no annotation at all.
    int value() default Integer.MAX_VALUE;
}
