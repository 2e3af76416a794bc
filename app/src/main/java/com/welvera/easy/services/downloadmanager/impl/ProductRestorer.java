package com.welvera.easy.services.downloadmanager.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.osgi.fw.services.caching.AbstractEntityRestorer;
import com.welvera.osgi.fw.services.caching.EntityRestorer;
import com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ProductRestorer.
 * The entities that are being restored are always the products that have been updated
 * by the user.
 */
@Component
@Service(value = EntityRestorer.class)
public class ProductRestorer extends AbstractEntityRestorer {
	
	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	
	/** The product manager. */
	@Reference
	private ProductManagerExposed productManager;

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.AbstractEntityRestorer#updateEntity(java.util.Map)
	 */
	@Override
	protected void updateEntity(final Map<String, Object> productCached) {
		// CACHING_ID holds the product id as a String. A missing or non-numeric value throws
		// NumberFormatException, which is not caught here.
		final Long cachingId = Long.valueOf((String)productCached.get(CachingFilteringConstants.CACHING_ID.name()));
		
		try {
		    productManager.updateProductLight(cachingId, productCached, true);
		} catch (ProductException e) {
		    // The log argument is the product id. The failure is
		    // logged and not rethrown.
		    logger.error("error while updating product {}", cachingId, e);
		}
	}
	

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.AbstractEntityRestorer#createEntity(java.util.Map)
	 */
	@Override
	protected void createEntity(Map<String, Object> entityCached) {
		// Products are restored only through updateEntity. The create, list and delete callbacks
		// just log.
		loggerNotImplemented();
	}

	
	private void loggerNotImplemented() {
		logger.info("not implemented");
	}
	
	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.AbstractEntityRestorer#getEntityCurrentlyExistingIds()
	 */
	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		loggerNotImplemented();
		// Empty, so no product is reported as currently existing.
		return new ArrayList<String>();
	}

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.AbstractEntityRestorer#deleteEntity(java.lang.String)
	 */
	@Override
	protected void deleteEntity(String entityId) {
		loggerNotImplemented();
	}

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.caching.EntityRestorer#restore()
	 */
	@Override
	public void restore() {
		// Uses restoreUpdatedEntities where the other restorers use restoreEntities, which matches
		// the logging-only callbacks above.
		restoreUpdatedEntities("Products");
	}

    /**
     * Sets the product manager.
     *
     * @param productManager the new product manager
     */
    protected void bindProductManager(final ProductManagerExposed productManager) {
	this.productManager = productManager;
    }
    protected void unbindProductManager(final ProductManagerExposed exposed) {
    	if(productManager == exposed) {
    		productManager = null;
    	}
    }
}
