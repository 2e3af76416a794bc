/*
 * Keeps one ProductRestarted listener per product and registers it with the shared timer, using
 * the configured refresh time. Callers first call prepareProduct, which creates the listener or
 * withdraws an existing one from the timer. They then call addListenerToRestartProductTimer, which
 * schedules the listener and fails if none was prepared. The refresh time comes from component
 * configuration and is read again whenever that configuration changes.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.easy.services.product.RestartControllerService;
import com.zalnoren.util.timer.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service schedules the restart of products through timer listeners.
 */
@Component(metatype=true)
@Service
@Property(label="product restart timer", description="the refresh time for the products to restart", name="productRestartTimerRefreshTime", value="3000")

public class RestartControllerServiceImpl implements RestartControllerService {

	@Reference
	Timer timer;
	
	@Reference
	ProductKnxService productKnxService;
	
	private long timerRefreshTime;
	
	/**
	 * Keyed by Product, so lookups rely on Product's equals and hashCode. Nothing here removes
	 * entries, so a product reuses the same listener and id on every cycle.
	 */
	private Map<Product, ProductRestarted> productRestartedMap = new HashMap<Product, ProductRestarted>();
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Activate
	@Modified
	protected void activate(Map<String, Object> map) {
		// The value is read as a String and parsed, so the declared default "3000" becomes 3000; a
		// missing key makes Long.valueOf throw NumberFormatException.
		this.timerRefreshTime = Long.valueOf((String)map.get("productRestartTimerRefreshTime"));
	}

	@Override
	public void prepareProduct(Product product) throws ProductException {
		ProductRestarted productRestarted = null;
		
		// For a product seen before, its current timer registration is withdrawn by listener and
		// id, while the listener stays in the map for reuse.
		if(this.productRestartedMap.containsKey(product)) {
			productRestarted = this.productRestartedMap.get(product);
			this.logger.debug("Timer removed " + productRestarted.getId());
			this.timer.removeListener(productRestarted, productRestarted.getId());
		}  else {
			Random randomGenerator = new Random();
			// A new listener gets a random int id; the timer later hands that id back, and the
			// listener acts only when it matches.
			productRestarted = new ProductRestarted(randomGenerator.nextInt(), product, this.productKnxService);
			this.productRestartedMap.put(product, productRestarted);
		}
	}

	@Override
	public void addListenerToRestartProductTimer(Product product) throws ProductException {
		ProductRestarted productRestarted = productRestartedMap.get(product);
		if(productRestarted != null) {
			// The last argument is the listener's id, which ProductRestarted.timer compares with
			// its own to decide whether to restart.
			timer.addNotifyListener(productRestarted, 1, 0, timerRefreshTime, productRestarted.getId());
			this.logger.debug("Timer added " + productRestarted.getId());
		}  else {
			String message = "product has not been restarted";
			this.logger.error(message);
			throw new ProductException(message, ProductExceptionCode.REQUEST_ERROR);
		}			
	}	
	
	protected void bindTimer(Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}
	
	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}

	/**
	 * Clears the reference only if it still holds this exact instance, so a late unbind of a
	 * replaced service leaves its successor in place.
	 */
	protected void unbindProductKnxService(ProductKnxService productKnxService) {
		if (this.productKnxService == productKnxService) {
			this.productKnxService = null;
		}
	}	
}
