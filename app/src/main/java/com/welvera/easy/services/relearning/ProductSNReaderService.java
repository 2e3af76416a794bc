package com.welvera.easy.services.relearning;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.SerialNumberReaderException;
import com.welvera.easy.common.SerialNumber;

import java.util.Collection;

/**
 * This service reads the serial number of products
 */
public interface ProductSNReaderService {

    /**
     * Reads the KNX product serial number
     *
     * @param productIa IA of the product
     * @return serial number of the product
     * @throws SerialNumberReaderException exception reading the serial number
     */
    SerialNumber readProductSerialNumber(IndividualAddress productIa) throws SerialNumberReaderException;

    /**
     * Reads all KNX products serial numbers
     *
     * @param linkIa IA of the product link
     * @return all serial numbers of the product
     * @throws SerialNumberReaderException exception reading the serial numbers
     */
    Collection<SerialNumber> readProductSerialNumbers(IndividualAddress linkIa) throws SerialNumberReaderException;

}
