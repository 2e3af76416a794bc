/*
 * Relearns the channel configuration of RF products as a step of a linear workflow. processList
 * sorts the products with a shared comparator before handing them to the inherited processing, and
 * process handles one product from the iterator. beforeProcess records the RF relearning step in
 * the progress info. afterProcess runs the duplicate-product handling over the inherited product
 * list and then posts the RF FINISHED event. For each RF product the channels are read through
 * RelearningChannelsOfProductService, repeatable products also have their repeater flag read, and
 * the relearning state ends as OK or KO.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.product.utils.ParticularDuplicatedProductsHelper;
import com.welvera.easy.services.product.utils.RfMixteAndIAProductComparator;
import com.welvera.easy.services.relearning.RelearningChannelsOfProductService;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;

@Component(factory = "RfProductChannelRelearningStepFactory")
public class RfProductChannelRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {

	@Reference
	private ParticularDuplicatedProductsHelper particularDuplicatedProductsHelper;

	@Reference
	private RelearningChannelsOfProductService relearningChannelsOfProductService;

	@Reference
	private RequestManager requestManager;

	/**
	 * Static, so every instance of the step sorts with the same comparator object.
	 */
	private static Comparator<Product> PRODUCT_INDIVIDUALADDRESS_COMPARATOR = new RfMixteAndIAProductComparator();

	protected String getServiceDescription() {
		return "Product Relearning Process - Rf product channels reading";
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningChannelsEvent/";
	}

	/**
	 * Runs after the list has been processed. The duplicate handling finishes before the RF
	 * FINISHED event is posted.
	 */
	@Override
	protected void afterProcess() {
		particularDuplicatedProductsHelper.ignoreChannelsIfDuplicateProducts(products);
		sendEventRelearningFinished();
	}

	private void sendEventRelearningFinished() {
		Map<String, Object> properties = new HashMap<>();

		Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/RF/FINISHED", properties);

		eventAdmin.postEvent(event);
	}

	@Override
	protected void processList(List<Product> products) {
		// Collections.sort reorders the caller's list in place, so the products are handled in
		// comparator order and the caller also sees that order.
		Collections.sort(products, PRODUCT_INDIVIDUALADDRESS_COMPARATOR);
		super.processList(products);
	}

	/**
	 * A null iterator does nothing and posts no event. Every product taken from the iterator
	 * counts toward the relearned total and gets a FINISHED event, whatever its medium or result.
	 * Only RF products are changed, and those whose discovery failed are set to KO without any bus
	 * access.
	 */
	protected void process(ListIterator<Product> iterator) {
		if (iterator != null) {
			Product product = iterator.next();

			if (MediaType.RF.equals(product.getMedia())) {
				if (RelearningState.DISCOVERY_KO.equals(product.getRelearningState())) {
					product.setRelearningState(RelearningState.KO);

				} else {
					processProduct(product);
				}
			}

			if (relearningProgressInfo != null) {
				relearningProgressInfo.setRelearnedProductsCount(relearningProgressInfo.getRelearnedProductsCount() + 1);
			}
			sendEventProductFinished(product);
		}
	}

	/**
	 * The state becomes OK only when channel relearning throws no ChannelException; the repeater
	 * read is then skipped too. A failed repeater read is only logged and does not change the OK
	 * result.
	 */
	private void processProduct(Product product) {
		try {
			relearningChannelsOfProductService.relearnProductConfigurationFromBus(product);

			if (product.isRepeatable()) {
				relearnRepeater(product);
			}

			product.setRelearningState(RelearningState.OK);

		} catch (ChannelException e) {
			logger.error("An error occurs when relearning channel configuration", e);
			product.setRelearningState(RelearningState.KO);
		}
	}

	/**
	 * Sends the read-repeater request and waits for its response event. The repeater flag is set
	 * only when that event carries a non-null, non-empty responseProperties map; otherwise the
	 * product's flag stays unchanged.
	 */
	private void relearnRepeater(Product product) {
		Request request = RfRequestFactory.createReadRepeaterRequest(product);

		try {
			Event readRepeaterResponseEvent = requestManager.processRequestSynchronously(request);
			@SuppressWarnings("unchecked")
			Map<String, Object> props = (Map<String, Object>) readRepeaterResponseEvent
					.getProperty("responseProperties");
			if (props != null && !props.isEmpty()) {
				boolean isRepeater = ((Boolean) props.get("repeater"));
				product.setRepeater(isRepeater);
			}
		} catch (RequestResponseException e) {
			logger.error("Error during relearning Repeater request of product " + product.getId(), e);
		}
	}

	private void sendEventProductFinished(Product product) {
		Map<String, Object> properties = new HashMap<>();
		// The serial number is sent as a string, or as null when the product has none.
		properties.put("serialNumber",
				product.getSerialNumber() == null ? null : product.getSerialNumber().toString());

		Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/FINISHED", properties);

		eventAdmin.postEvent(event);
	}

	/**
	 * Returns the inherited progress info, which may be null; every use of it in this class is
	 * guarded against null.
	 */
	@Override
	public RelearningProgressInfo getProgressInfo() {
		return relearningProgressInfo;
	}

	@Override
	protected void beforeProcess() {
		// The base preparation runs first; the step is then recorded as RF relearning, but only
		// when progress info exists.
		super.beforeProcess();
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.RF_RELEARNING);
		}
	}

	protected void bindParticularDuplicatedProductsHelper(
			ParticularDuplicatedProductsHelper particularDuplicatedProductsHelper) {
		this.particularDuplicatedProductsHelper = particularDuplicatedProductsHelper;
	}

	protected void unbindParticularDuplicatedProductsHelper(
			ParticularDuplicatedProductsHelper particularDuplicatedProductsHelper) {
		// Clears the field only when the departing service is the one held, so a newer binding is
		// kept.
		if (this.particularDuplicatedProductsHelper == particularDuplicatedProductsHelper) {
			this.particularDuplicatedProductsHelper = null;
		}
	}

	protected void bindRelearningChannelsOfProductService(
			RelearningChannelsOfProductService relearningChannelsOfProductService) {
		this.relearningChannelsOfProductService = relearningChannelsOfProductService;
	}

	protected void unbindRelearningChannelsOfProductService(
			RelearningChannelsOfProductService relearningChannelsOfProductService) {
		if (this.relearningChannelsOfProductService == relearningChannelsOfProductService) {
			this.relearningChannelsOfProductService = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager requestManager) {
		if (this.requestManager == requestManager) {
			this.requestManager = null;
		}
	}
}
