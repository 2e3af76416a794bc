package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the error of a failed request on the ERROR_HANDLE topic, where the product services
 * blacklist its product or ignore the failure as its IgnoreMode allows. The event is delivered
 * synchronously, so the answer is the state that their decision left on the product: only a
 * blacklisted product has the requests left in the queue dropped.
 */
@Component
@Service(ErrorRequestHandler.class)
public class ErrorRequestHandlerImpl implements ErrorRequestHandler {

	private static final String ERROR_HANDLE_TOPIC = "com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private ProductDAO productDAO;

	@Override
	public boolean blacklistProduct(Event event) {
		if (event == null) {
			return false;
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String propertyName : event.getPropertyNames()) {
			properties.put(propertyName, event.getProperty(propertyName));
		}
		eventAdmin.sendEvent(new Event(ERROR_HANDLE_TOPIC, properties));

		String group = (String) event.getProperty("group");
		String productId = group == null ? null : EasyGroupFormatter.getIdOf(group, "product");
		Product product = productId == null ? null : productDAO.findById(Long.valueOf(productId));
		boolean blacklisted = product != null && ProductState.BLACKLISTED.equals(product.getState());
		logger.debug("request {} in error, product {} blacklisted: {}", new Object[] { event.getProperty("id"), productId,
				blacklisted });
		return blacklisted;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}
}
