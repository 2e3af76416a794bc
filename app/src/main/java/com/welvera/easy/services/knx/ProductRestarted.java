/*
 * Timer listener that restarts one product through ProductKnxService when the timer fires with
 * this listener's id. Calls carrying any other id are ignored, and restart failures are logged
 * rather than passed back to the timer.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ProductKnxService;
import com.zalnoren.util.timer.TimerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductRestarted implements TimerListener {

	private final int id;
	private final Product product;
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private ProductKnxService productKnxService;

	public ProductRestarted(int id, Product product, ProductKnxService productKnxService) {
		// Product and service are required; the id may be any int, including the random values the
		// restart controller assigns.
		if (product == null || productKnxService == null) {
			throw new IllegalArgumentException("the parameters can not be null");
		}
		this.id = id;
		this.product = product;
		this.productKnxService = productKnxService;
	}

	@Override
	public void timer(int productTerminatedId) {
		logger.debug("Timer launched " + productTerminatedId + " id is " + this.id);
		if (productTerminatedId == this.id) {
			// Locking on this listener keeps two firings for the same id from running restarts at
			// the same time.
			synchronized (this) {
				try {
					productKnxService.restartProduct(product, null);
				} catch (ProductException e) {
					logger.error("failed to restart product", e);
				}
			}
		}
	}

	public int getId() {
		return this.id;
	}

}
