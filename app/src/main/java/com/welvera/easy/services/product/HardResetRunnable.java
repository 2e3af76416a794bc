package com.welvera.easy.services.product;

/**
 * Interface du remise à l'état factory des produits configurés.
 */
public interface HardResetRunnable extends HardReset {

}
