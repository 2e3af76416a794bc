/*
 * Switches RF products with output channels to ready mode by queueing a convert-to-ready request
 * for each one. The bulk path targets RF products that are not unidirectional, and runs only when
 * the store holds at least one unidirectional product. It is reached on demand, or once per
 * installation when a "productsFoundOnBus" event arrives. The installation's ready-mode-checked
 * flag gates the event path, and both bulk paths set it. convertToReadyMode handles a single
 * product without the unidirectional check. activate registers the component as an event handler
 * for that topic, and deactivate unregisters it.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ReadyMultiModeService;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ReadyMultiModeService.class)
public class ReadyMultiModeServiceImpl extends AbstractAsyncEventHandler implements ReadyMultiModeService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private ProductDAO productDAO;
	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private RequestManager requestManager;
	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	/**
	 * Null while not registered. It guards against registering twice and lets deactivate
	 * unregister exactly once.
	 */
	private ServiceRegistration serviceRegistration;

	/**
	 * Registers this object under the EventHandler interface for the "productsFoundOnBus" topic.
	 * Events then reach doHandleEvent through the asynchronous base handler.
	 */
	@Activate
	protected void activate(BundleContext bc) {
		if (this.serviceRegistration == null) {
			Dictionary<String, Object> dict = new Hashtable<>();
			dict.put(EventConstants.EVENT_TOPIC, new String[] { "productsFoundOnBus" });
			this.serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
		}
	}

	@Deactivate
	protected void deactivate() {
		if (this.serviceRegistration != null) {
			this.serviceRegistration.unregister();
			this.serviceRegistration = null;
		}
	}

	/**
	 * Ignores the ready-mode-checked flag and sets it to TRUE even when nothing was converted.
	 * Without a current installation the flag cannot be set, so this is only logged after any
	 * conversion.
	 */
	@Override
	public void forceConvertToReadyMode() {
		if (hasAUnidirProduct()) {
			setRFOutputToReady();
		}
		Installation currentInstallation = installationManagerAdmin.getCurrentInstallation();
		if (currentInstallation != null) {
			currentInstallation.setReadyModeChecked(Boolean.TRUE);
		} else {
			this.logger.error("no current installation");
		}
	}

	/**
	 * Selects RF products that are not unidirectional; each one is converted only if it has an
	 * output channel.
	 */
	private void setRFOutputToReady() {
		final List<Product> rfProducts = productDAO
				.find(new ProductFilterBuilder().withMediaType(MediaType.RF).withRfUnidir(false).build());
		for (Product rfProduct : rfProducts) {
			if (shallConvert(rfProduct)) {
				convertToReady(rfProduct);
			}
		}
	}

	/**
	 * A failed request is logged and the caller's loop moves on to the next product.
	 */
	private void convertToReady(Product rfProduct) {
		Request request = RfRequestFactory.createConvertToReadyRequest(rfProduct);
		try {
			requestManager.addRequest(request);
		} catch (RequestResponseException e) {
			logger.error("error while sending request {}", request.getType(), e);
		}
	}

	/**
	 * Returns true at the first output channel found. A product with no channels, or only inputs,
	 * yields false.
	 */
	private boolean shallConvert(Product rfProduct) {
		List<Channel> channels = channelDAO.getChannels(
				new ChannelFilterBuilder().withProductIds(Arrays.asList(rfProduct.getId())).build());
		for (Channel channel : channels) {
			if (channel.isOutput()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This filter sets only the unidirectional flag, with no media type. A null or empty result
	 * counts as none.
	 */
	private boolean hasAUnidirProduct() {
		final List<Product> rfUnidirProducts = this.productDAO
				.find(new ProductFilterBuilder().withRfUnidir(true).build());
		return !CollectionUtils.isNullOrEmpty(rfUnidirProducts);
	}

	@Override
	public void convertToReadyMode(Product product) {
		if (product != null) {
			if (MediaType.RF.equals(product.getMedia()) && !product.isRfUnidir()) {
				if (shallConvert(product)) {
					convertToReady(product);
				}
			}
		}
	}

	@Override
	protected void doHandleEvent(Event event) {
		Installation currentInstallation = installationManagerAdmin.getCurrentInstallation();
		if (currentInstallation != null) {
			if (currentInstallation.isReadyModeChecked() == null
					|| (! currentInstallation.isReadyModeChecked())) {
				currentInstallation.setReadyModeChecked(Boolean.TRUE);
				if (hasAUnidirProduct()) {
					setRFOutputToReady();
				}
			}
		} else {
			this.logger.error("no current installation");
		}

	}

	/**
	 * Each unbind clears its field only when the given instance is still the one held.
	 */
	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao) {
			this.productDAO = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		if (this.requestManager == manager) {
			this.requestManager = null;
		}
	}

	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin admin) {
		if (this.installationManagerAdmin == admin) {
			this.installationManagerAdmin = null;
		}
	}

}
