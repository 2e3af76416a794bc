package com.welvera.osgi.fw.jaxrsconnector.header;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST GET method whose answer the client may cache with an entity tag (ETag header).
 * Kept at run time so that the REST connector can read it on the resource method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ETagCache {
}
