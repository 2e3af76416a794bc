/*
 * Updates products when topology locations change, working from a list of location ids. Both
 * update and remove first load the products whose "product.location" matches those ids. update
 * pushes the location label to the bus, but only for products with the FEC profile. remove moves
 * each matching product back to the topology root through the product manager. The three
 * dependencies are injected through bind/unbind pairs.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.osgi.fw.services.topology.TopologyConstants;
import com.welvera.osgi.fw.services.topology.TopologyUpdateService;
import com.welvera.osgi.fw.services.topology.exception.TopologyException;
import com.welvera.osgi.fw.services.topology.exception.TopologyExceptionCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Immediate component registered as a TopologyUpdateService.
 */
@Component(immediate = true)
@Service
public class ProductsTopologyServiceImpl implements TopologyUpdateService {

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ProductKnxService productKnxService;

	@Reference
	ProductManagerExposed productManager;

	/**
	 * The id list is passed unchanged as the value of the "product.location" filter.
	 */
	private List<Product> filterProducts(List<String> listId) {
		Map<String, Object> productFilter = new HashMap<String, Object>();
		productFilter.put("product.location", listId);
		return productDAO.find(productFilter);

	}

	public void update(List<String> listId) throws TopologyException {
		List<Product> products = filterProducts(listId);
		for (Product p : products) {
			// Products with any other profile are skipped. For FEC products, the location is sent
			// with the product's eMode object index.
			if (ProductProfile.FEC.equals(p.getProfile())) {
				productKnxService.updateProductLabelOnBus(p, "product.location", p.getLocation(),
						p.geteModeObjectIndex());
			}
		}
	}

	public void remove(List<String> listId) throws TopologyException {
		List<Product> products = filterProducts(listId);
		for (Product p : products) {
			Map<String, Object> productProperties = new HashMap<String, Object>();
			// The root id is stored as a string, matching the string location ids used in the
			// filter.
			productProperties.put("product.location", TopologyConstants.ROOT_ID.toString());
			try {
				// The first ProductException ends the loop and is rethrown as a TopologyException
				// with PERSISTENCE_ERROR. Products moved before that stay moved.
				productManager.updateProductLight(p.getId(), productProperties, false);
			} catch (ProductException e) {
				throw new TopologyException("Impossible to update a product", e,
						TopologyExceptionCode.PERSISTENCE_ERROR);
			}
		}
	}

	/**
	 * Each unbind clears its field only if the given instance is the one currently held.
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	protected void unbindProductKnxService(ProductKnxService service) {
		if (this.productKnxService == service) {
			this.productKnxService = null;
		}
	}

	protected void bindProductManager(ProductManagerExposed productManager) {
		this.productManager = productManager;
	}

	protected void unbindProductManager(ProductManagerExposed exposed) {
		if (this.productManager == exposed) {
			this.productManager = null;
		}
	}

}
