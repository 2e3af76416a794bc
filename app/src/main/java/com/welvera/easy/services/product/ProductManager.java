/*
 * Adds nothing to ProductManagerExposed and only inherits its methods.
 */
package com.welvera.easy.services.product;

public interface ProductManager extends ProductManagerExposed {

}
