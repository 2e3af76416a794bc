package com.welvera.easy.services.product;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.RestartType;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.SecProduct;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Bus read and write operations on products. Failures surface only through the checked exceptions
 * each method declares, and readLabel and the label and repeater updates declare none.
 */
public interface ProductKnxService {

    /**
     * Lit le nom du produit sur le bus
     */
    String readLabel(final Product product, final String type, final int numberOfChannels);

    /**
     * May throw ProductException, unlike readLabel.
     */
    SerialNumber readSerialNumber(final Product product) throws ProductException;

    /**
     * Ordonne au produit de faire office de Repeter d'adressage
     *
     * @param aimIsBelowLine
     *            si on veux que ce repeater soit sous la ligne ou au dessus
     */
    void updateProductRepeaterOnBus(final Product product, final boolean aimIsBelowLine);

    /**
     * Nommer le produit
     *
     * @param value
     *            le nom
     */
    void updateProductLabelOnBus(final Product product, final String value, final String type, final int expectedLength);

    void writeAddress(final Product product) throws AddressingException;

    /**
     * Lit les adresses individuelles des produits en mode adressage.
     *
     * @return les adresses individuelles.
     */
    Set<IndividualAddress> readIndividualAddressesOfProductsInAddressingMode() throws RequestResponseException;

    Collection<? extends SerialNumber> readSerialNumbersByAddress(final IndividualAddress individualAddress) throws RequestResponseException;

    void writeLocalizationGroupAddresses(SecProduct nextIAowner) throws ProductException;

    void writeTpAddress(final Product tpCoupler, final IndividualAddress ia, final boolean rightJob) throws AddressingException;

    DD2 readDD2(final Product product) throws DDReaderException;

    void readVersion(final Product product) throws ProductException;

    void readVersion(final Product product, final boolean simpleRead) throws ProductException;

    /**
     * Restart exists for a single channel and for a whole product; they throw ChannelException and
     * ProductException respectively.
     */
    void restartProduct(final Channel channel, RestartType restartType) throws ChannelException;

    void restartProduct(final Product product, final RestartType restartType) throws ProductException;

    /**
     * Batch overload of writeAddress; it throws the same AddressingException as the single-product
     * one.
     */
    void writeAddress(final List<Product> productsToAddress)throws AddressingException;
}
