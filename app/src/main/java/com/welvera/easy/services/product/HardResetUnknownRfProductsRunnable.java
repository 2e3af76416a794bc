package com.welvera.easy.services.product;

/**
 * Interface du remise à l'état factory des produits rf inconnus.
 */
public interface HardResetUnknownRfProductsRunnable extends HardReset {

}
