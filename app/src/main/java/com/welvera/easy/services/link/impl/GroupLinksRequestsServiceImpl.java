/*
 * Groups link requests by product. Each Request is wrapped in a LinkRequest, its product is looked
 * up by id, and its datapoint id, group address and add/remove flags are fed into one
 * ProductTablesWithCounters per product. Requests with no product id, or whose product the DAO
 * does not return, are skipped. A null collection yields an empty map.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.link.LinkRequest;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.link.GroupLinksRequestsService;
import com.welvera.easy.services.link.ProductTablesWithCounters;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(GroupLinksRequestsService.class)
public class GroupLinksRequestsServiceImpl implements GroupLinksRequestsService {
	@Reference
	ProductDAO productDAO;

	@Override
	public Map<Product, ProductTablesWithCounters> getProductsAndTheirAddedSize(Collection<Request> requests) {

		// Keyed by Product, so requests for equal products accumulate in the same table.
		Map<Product, ProductTablesWithCounters> productsWithTheirTables = new HashMap<Product, ProductTablesWithCounters>();
		// fill the products with required tables and counters
		if (requests != null) {

			for (Request request : requests) {

				LinkRequest linkRequest = new LinkRequest(request);

				Product product = getProduct(linkRequest);

				// if product is null, we do not handle links for this product/
				// do not need products tables for them
				if (product == null) {
					continue;
				}

				GroupAddress groupAddress = linkRequest.getGroupAddress();

				Long datapointId = linkRequest.getDatapointId();

				boolean addRequest = linkRequest.isAddRequest();
				boolean removeRequest = linkRequest.isRemoveRequest();

				// The first request for a product creates its table and later requests add to it.
				// Both branches pass the same four values to addInfos.
				ProductTablesWithCounters productTables = productsWithTheirTables.get(product);

				if (productTables != null) {

					// fill the info
					productTables.addInfos(datapointId, groupAddress, addRequest, removeRequest);
				} else {
					// create and add it to the Map
					ProductTablesWithCounters newProductTables = new ProductTablesWithCounters();
					newProductTables.addInfos(datapointId, groupAddress, addRequest, removeRequest);

					// add the newly created datastructure
					productsWithTheirTables.put(product, newProductTables);
				}
			}
		}

		return productsWithTheirTables;
	}

	/**
	 * Returns null without a DAO call when the request carries no product id; otherwise returns
	 * whatever findById gives, which the caller also treats as skippable when null.
	 */
	private Product getProduct(LinkRequest linkRequest) {

		Long productId = linkRequest.getProductId();

		if (productId == null)
			return null;

		return productDAO.findById(productId);
	}

	/**
	 * Bind and unbind manage the DAO reference; unbind clears it only if it matches the current
	 * one.
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}
}
