package com.welvera.easy.services.product;

/**
 * Interface du remise à l'état factory des produits tp inconnus.
 */
public interface HardResetUnknownTpProductsRunnable extends HardReset {

}
