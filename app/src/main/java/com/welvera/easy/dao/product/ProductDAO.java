package com.welvera.easy.dao.product;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.entity.ProductState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the products of the installation: a cache in memory in front of the persisted
 * products.
 */
public interface ProductDAO {

	Product findById(Long productId);

	List<Product> findAll();

	/**
	 * Reloads the products from persistence before returning them all.
	 */
	List<Product> findAllWithReload();

	/**
	 * @return the products matching the filters (every product for a null filter)
	 */
	List<Product> find(Map<String, Object> filters);

	Product create(Product product) throws DAOException;

	/**
	 * @return the updated product
	 */
	Product update(Product product) throws DAOException;

	/**
	 * @return the updated product, or null when it is unknown or already in that state
	 */
	Product updateState(Long productId, ProductState newState) throws DAOException;

	void updateVersion(Product product, Integer version);

	/**
	 * @return whether the location was written
	 */
	boolean updateLocation(Long productId, String location);

	void delete(Product product) throws DAOException;

	void deleteAll() throws DAOException;

	boolean idExists(Long id);

	/**
	 * @return the group addresses of every datapoint of the product's channels
	 */
	Set<GroupAddress> getGroupAddresses(long productId);
}
