package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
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
 * Posts the error of a failed request on the ERROR_HANDLE topic, where the product services
 * blacklist its product or ignore the failure as its IgnoreMode allows. The product is surely
 * blacklisted when the request concerns a product, keeps its downloadable item and has no
 * IgnoreMode: only then are the requests left in the queue dropped.
 */
@Component
@Service(ErrorRequestHandler.class)
public class ErrorRequestHandlerImpl implements ErrorRequestHandler {

	private static final String ERROR_HANDLE_TOPIC = "com/welvera/knxng/services/requestEvent/Request/ERROR_HANDLE";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdmin;

	@Override
	public boolean blacklistProduct(Event event) {
		if (event == null) {
			return false;
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String propertyName : event.getPropertyNames()) {
			properties.put(propertyName, event.getProperty(propertyName));
		}
		eventAdmin.postEvent(new Event(ERROR_HANDLE_TOPIC, properties));

		String group = (String) event.getProperty("group");
		String productId = group == null ? null : EasyGroupFormatter.getIdOf(group, "product");
		boolean skipItemCreation = Boolean.TRUE.equals(event.getProperty("skipItemCreation"));
		boolean blacklisted = productId != null && !skipItemCreation && event.getProperty("IgnoreMode") == null;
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
}
