/*
 * Implementers report a linked class, typed as an unbounded Class reference.
 */
package com.welvera.knxng.common;

public interface HasLinkedMappableEntity {
    Class<?> getMappableEntityClass();
}
