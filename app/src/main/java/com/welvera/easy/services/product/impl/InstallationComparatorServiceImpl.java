package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.requestresponse.ProductRequestFactory;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.product.InstallationComparatorService;
import com.welvera.easy.services.product.ProductStatusOnBus;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link InstallationComparatorService}
 * 
 */
@Component(immediate=true)
@Service(InstallationComparatorService.class)
public class InstallationComparatorServiceImpl implements InstallationComparatorService
{

	/** the slf4j logger */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Number of matching products to determinate compatibility between current bus configuration and installation */
	private static int COUNT_OF_MATCHING_PRODUCTS_FOR_COMPATIBILITY = 2;

	/** Number of unmatching products to determinate incompatibility between current bus configuration and installation */
	private static int COUNT_OF_UNMATCHING_PRODUCTS_FOR_INCOMPATIBILITY = 2;

	/** Number of products without response to determinate incompatibility between current bus configuration and installation */
	private static final int COUNT_OF_WITHOUT_RESPONSE_PRODUCTS_LIMIT = 6;

	///////////////////
	// references

	/** the {@link EventAdmin} reference */
	@Reference
	private EventAdmin eventAdmin;

	/** the {@link RequestManager} reference */
	@Reference
	private RequestManager requestManager;

	///////////////////////////////////////////////////////////////////
	//# attributes below this line will be reset at activation

	/** number of matching products */
	private int countOfMatchingProducts;

	/** number of unmatching products */
	private int countOfUnmatchingProducts;

	/** number of products declared in bus configuration */
	private int countOfProductsInConfiguration;

	/** number of products without response */
	private int countOfWithoutResponseProducts;

	/** true while the comparison waits for the RF products to be checked */
	private volatile boolean isWaitingForCoupler;

	/** true when the service must NOT process anything - shutting down status of the current app */
	private volatile boolean isStopping;

	///////////////////////////////////////////////////////////////////


	///////////////
	// Service life cycle

	/**
	 * OSGi DS activation of this service
	 */
	@Activate
	protected void activate()
	{
		this.initComparator();
	}

	/**
	 * Initialize all necessary attributes
	 * 
	 */
	private void initComparator()
	{
		this.countOfMatchingProducts = 0;
		this.countOfUnmatchingProducts = 0;
		this.countOfProductsInConfiguration = 0;
		this.countOfWithoutResponseProducts = 0;
		this.isWaitingForCoupler = false;
		this.isStopping = false;
	}


	////////////////////////////
	// InstallationComparatorService interface

	@Override
	public void compareProducts(List<Product> tpProducts, List<Product> rfProducts)
	{
		// Each comparison starts from zeroed counters. This also clears a previous stop() request.
		this.initComparator();

		this.checkProducts(tpProducts);
		// RF products are queried only when the wired products left the outcome open. Otherwise
		// the result is posted at once, and any RF list is ignored.
		if (this.isCompatibilityDefined() || CollectionUtils.isNullOrEmpty(rfProducts))
		{
			this.sendComparisonResult();
		}
		else
		{
			// The result is posted later, by compareRfProducts or stopWaitingForCoupler.
			this.isWaitingForCoupler = true;
		}
	}

	@Override
	public void stopWaitingForCoupler()
	{
		this.isWaitingForCoupler = false;
		// Posts a result from whatever counts exist at this point, even if the RF products were
		// never checked.
		this.sendComparisonResult();
	}

	@Override
	public boolean isWaitingForCoupler()
	{
		return this.isWaitingForCoupler;
	}

	@Override
	public void compareRfProducts(List<Product> rfProducts)
	{
		// RF results add to the counts from the wired products. They are not reset here.
		this.checkProducts(rfProducts);
		this.stopWaitingForCoupler();
	}

	private void sendComparisonResult()
	{
		if (this.checkInstallationCompatibility())
		{
			this.eventAdmin.postEvent(new Event("productsFoundOnBus", new HashMap<String, Object>()));
		}
		else
		{
			this.eventAdmin.postEvent(new Event("productsNotFoundOnBus", new HashMap<String, Object>()));
			this.logger.warn("installation is not compatible with bus");
		}
	}

	/**
	 * Method determining if the product installation match the bus configuration
	 * 
	 * @return true if bus configuration and products installation are compatible
	 */
	private boolean checkInstallationCompatibility()
	{
		// Branch order decides the outcome: six silent products give incompatibility even with two
		// matches, and any unmatched product outweighs a single match. With no product configured
		// at all (all counters zero) the result is compatible.
		boolean isInstallationCompatibleWithBus = false;
		if (this.countOfWithoutResponseProducts >= COUNT_OF_WITHOUT_RESPONSE_PRODUCTS_LIMIT)
		{
			// 1 - products without response
			// -> impossible to reach a good conclusion for the installation comparison
			isInstallationCompatibleWithBus = false;
		}
		else if (this.countOfMatchingProducts >= COUNT_OF_MATCHING_PRODUCTS_FOR_COMPATIBILITY)
		{
			// 1 - matching products number is superior or equal the limit
			// -> compatibility
			isInstallationCompatibleWithBus = true;
		}
		else if (this.countOfUnmatchingProducts >= COUNT_OF_UNMATCHING_PRODUCTS_FOR_INCOMPATIBILITY)
		{
			// 1 - incompatibility is not already determined entirely
			// 2 - unmatching products number is superior or equal to the limit
			// -> incompatibility
			isInstallationCompatibleWithBus = false;
		}
		else if (this.countOfUnmatchingProducts > 0)
		{
			// 1 - one unmatching product
			// -> incompatibility
			isInstallationCompatibleWithBus = false;
		}
		else if (this.countOfMatchingProducts > 0)
		{
			// 1 - no unmatching product
			// 2 - one matching product
			// -> compatibility
			isInstallationCompatibleWithBus = true;
		}
		else if (this.countOfProductsInConfiguration > 0)
		{
			// 1 - no unmatching and matching product
			// 2 - a product is configured in current bus configuration
			// -> incompatibility
			isInstallationCompatibleWithBus = false;
		}
		else
		{
			// 1 - no unmatching and matching product
			// 2 - no product configured in current bus configuration
			// -> compatibility
			isInstallationCompatibleWithBus = true;
		}
		return isInstallationCompatibleWithBus;
	}


	/**
	 * Method determining if there is enough products to define bus compatibility
	 * 
	 * @return true if bus and products installation is determined
	 */
	private boolean isCompatibilityDefined()
	{
		// Mirrors the threshold branches of checkInstallationCompatibility. With two matches, two
		// mismatches or six silent products, further answers cannot change the result.
		return (this.countOfMatchingProducts >= COUNT_OF_MATCHING_PRODUCTS_FOR_COMPATIBILITY
						|| this.countOfUnmatchingProducts >= COUNT_OF_UNMATCHING_PRODUCTS_FOR_INCOMPATIBILITY || this.countOfWithoutResponseProducts >= COUNT_OF_WITHOUT_RESPONSE_PRODUCTS_LIMIT);
	}

	private void checkProducts(List<Product> products)
	{
		if (!CollectionUtils.isNullOrEmpty(products))
		{
			// sort products by individual address -> no selection of products from end
			Collections.sort(products, new ProductIndividualAddressComparator());
			// Counts every product in the list, including those the loop never reaches. This count
			// only matters when nothing matched or mismatched.
			this.countOfProductsInConfiguration += products.size();
			// The loop stops once the outcome is decided or stop() was called, so the remaining
			// products are never queried. stop() is seen only between products, so a request
			// already in progress still completes.
			for (final Iterator<Product> productIterator = products.iterator(); productIterator.hasNext() && !this.isCompatibilityDefined() && !this.isStopping;)
			{
				Product product = productIterator.next();
				// request of each product
				switch (this.checkExistenceOnBus(product))
				{
					case NOT_RESPONDING:
						this.countOfWithoutResponseProducts++;
						break;
					case MATCHED:
						this.countOfMatchingProducts++;
						break;
					case UNMATCHED:
						this.countOfUnmatchingProducts++;
						break;
					default:
						this.logger.debug("product with id {} is not responding", (product == null ? null : product.getId()));
						break;
				}
			}
		}
	}

	private ProductStatusOnBus checkExistenceOnBus(Product product)
	{
		if (product == null)
		{
			// A null entry counts toward the no-response limit.
			return ProductStatusOnBus.NOT_RESPONDING;
		}
		else
		{
			Request request = null;
			String key = null;
			// RF and wired products use different request factories and different response keys
			// for the serial number.
			switch (product.getMedia())
			{
				case RF:
					request = RfRequestFactory.createReadSerialNumberRequest(product.getIndividualAddress(), false);
					key = "SerialNumber";
					break;
				default:
					request = ProductRequestFactory.createReadSerialNumberRequest(product.getIndividualAddress());
					key = "product.serialNumber";
					break;
			}

			SerialNumber serialNumber = null;
			try
			{
				serialNumber = this.readSerialNumber(request, key);
			}
			catch (ProductException e)
			{
				this.logger.error("error while reading serial number of product id {}", product.getId(), e);
				// Any failed request counts as a silent product, not as a mismatch.
				return ProductStatusOnBus.NOT_RESPONDING;
			}
			return this.getProductStatusOnBus(product, serialNumber);
		}
	}

	private ProductStatusOnBus getProductStatusOnBus(Product product, SerialNumber serialNumber)
	{
		ProductStatusOnBus productStatusOnBus;
		// An empty or missing serial number counts as no response. It is never compared with the
		// configured one.
		if (serialNumber == null || serialNumber.getBytes() == null || serialNumber.getBytes().length == 0)
		{
			productStatusOnBus = ProductStatusOnBus.NOT_RESPONDING;
		}
		else
		{
			// Any differing serial number means another device answers at this address.
			if (serialNumber.equals(product.getSerialNumber()))
			{
				productStatusOnBus = ProductStatusOnBus.MATCHED;
			}
			else
			{
				productStatusOnBus = ProductStatusOnBus.UNMATCHED;
			}
		}
		return productStatusOnBus;
	}

	private SerialNumber readSerialNumber(Request request, String serialNumberKey) throws ProductException
	{
		SerialNumber serialNumber = null;
		Map<String, Object> properties = new HashMap<String, Object>();
		try
		{
			Event event = this.requestManager.processRequestSynchronously(request);
			// An ERROR topic is turned into a ProductException, so the caller counts it as no
			// response.
			if ("com/welvera/knxng/services/requestEvent/Request/ERROR".equals(event.getTopic()))
			{
				this.logger.error("The request {} came back in error", request);
				throw new ProductException("Impossible to get serialNumber of the product", ProductExceptionCode.REQUEST_ERROR);
			}
			properties = (Map<String, Object>) event.getProperty("responseProperties");
		}
		catch (RequestResponseException e)
		{
			this.logger.error("Could not process the request {}", request, e);
			throw new ProductException("Impossible to get serialNumber of the product", e, ProductExceptionCode.REQUEST_ERROR);
		}

		// With no response properties, or the key absent, null is returned. The caller treats that
		// as no response.
		if (!CollectionUtils.isMapNullOrEmpty(properties))
		{
			serialNumber = (SerialNumber) properties.get(serialNumberKey);
		}

		return serialNumber;
	}
	
	///////////////
	// stopping

	@Override
	public void stop()
	{
		this.isStopping = true;
	}

	
	///////////////
	// OSGi DS references

	protected void bindEventAdmin(EventAdmin eventAdmin)
	{
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin)
	{
		// Clears the field only if the unbound instance is the current one, so a late unbind
		// cannot null a replacement that was already bound.
		if (this.eventAdmin == eventAdmin)
		{
			this.eventAdmin = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager)
	{
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager requestManager)
	{
		// Same identity check as for EventAdmin.
		if (this.requestManager == requestManager)
		{
			this.requestManager = null;
		}
	}

}
