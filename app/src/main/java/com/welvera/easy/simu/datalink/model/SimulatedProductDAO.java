package com.welvera.easy.simu.datalink.model;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.product.Product;

import java.util.Collection;
import java.util.List;

/**
 * SimulatedProduct DAO. To manipulate the simulated product data.
 *
 */
public interface SimulatedProductDAO {

    /**
     * Finds the product with the specified serial number.
     * 
     * @param serialNumber
     *            the serial number
     * @return the product with the specified serial number
     */
    SimulatedProduct findBySerialNumber(SerialNumber serialNumber);

    /**
     * Finds the product with the specified individual address.
     * 
     * @param individualAddress
     *            the individual address
     * @return the product with the specified individual address
     */
    SimulatedProduct findByIndividualAddress(IndividualAddress individualAddress);

    /**
     * Returns the products which are in factory state with the specified DD2 prefixe.
     * 
     * @param factoryDD2Prefix
     *            the DD2 prefix which is used to search factory products
     * @return the products which are in factory state with the specified DD2 prefixe
     */
    List<SimulatedProduct> findFactoryProducts(IndividualAddress factoryDD2Prefix);

    /**
     * Returns all the products.
     * 
     * @return all the products
     */
    Collection<SimulatedProduct> getAll();

    /**
     * Creates a new product in the persistence storage.
     * 
     * @param product
     *            the product to be created
     * @throws DAOException
     *             if the product already exists
     * @return the created product
     */
    SimulatedProduct create(SimulatedProduct product) throws DAOException;

    /**
     * Updates an existing product in the persistence storage. The product must already exist, otherwise a DaoException
     * will be thrown.
     * 
     * @param product
     *            the product to be updated
     * @throws DAOException
     *             if the product does not exists
     * @return the updated product
     */
    SimulatedProduct update(SimulatedProduct product) throws DAOException;

    /**
     * Deletes a product from the persistence storage.
     * 
     * @param product
     *            the product to be deleted
     * @throws DAOException
     *             if the product does not exist.
     */
    void delete(SimulatedProduct product) throws DAOException;

    /**
     * Clears the products and set the specified serial number.
     * 
     * @param products
     *            the products
     * @param serialNumber
     *            the serial number of the product to set
     */
    void init(Collection<Product> products, SerialNumber serialNumber);

    /**
     * Resets the product.
     * 
     * @param serialNumber
     *            the serial number of the product to reset
     */
    void resetProduct(SerialNumber serialNumber, DD2 dd2Prefix);

    /**
     * Returns the simulation file name.
     * 
     * @return the simulation file name
     */
    String getSimulationFileName();

    /**
     * Sets simulation file name.
     * 
     * @param simulationFileName
     *            the simulation file name
     */
    void setSimulationFileName(String simulationFileName);
    
    /**
     * Looks up the product treated as the coupler.
     */
    SimulatedProduct findCoupler();
    
    /**
     * May return several products for one connectionKey.
     */
    Collection<SimulatedProduct> findByPinCode(byte[] connectionKey);
    
    /**
     * Counterpart of disconnectProduct for the product with this serial number.
     */
    void connectProduct(SerialNumber serialNumber);

    void disconnectProduct(SerialNumber serialNumber);

}
