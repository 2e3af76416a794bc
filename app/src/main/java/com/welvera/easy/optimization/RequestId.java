/*
 * Marker interface with no methods, implemented by the link and translation key classes.
 */
package com.welvera.easy.optimization;

public interface RequestId {

}
