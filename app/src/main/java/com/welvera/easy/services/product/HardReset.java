/*
 * Groups the reset workers under one type and adds nothing to ProductWorker.
 */
package com.welvera.easy.services.product;

public interface HardReset extends ProductWorker {

}
