/*
 * Declares factory-reset operations on products, by serial number for one or many, or for chosen
 * channels, plus a reset check; each can throw MasterResetException.
 */
package com.welvera.easy.services.reset;

import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.product.Product;

import java.util.List;

public interface ResetProductKnxService {

    void factoryResetBySn(Product product) throws MasterResetException;

    void factoryReset(Product product, boolean resetNotRelearnedInputs, int... channels) throws MasterResetException;

    void checkFactoryReset(Product product) throws MasterResetException;

    void factoryResetBySn(List<Product> products) throws MasterResetException;
}
