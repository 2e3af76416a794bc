package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.ProductImpl;
import com.welvera.easy.services.product.ProductKnxService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes products from a queue and assigns each one an individual address, meant to run in a ThreadPool
 * 
 */
public class AddressProductConsumer implements Runnable {
	Logger logger = LoggerFactory.getLogger(getClass());

	private final BlockingQueue<Product> productQueue;

	private EventAdmin eventAdmin;

	private IndividualAddressRepository repository;

	private ProductKnxService productKnxService;

	/**
	 * Creates a new consumer
	 * 
	 * @param blockingQueue
	 *            Blocking queue were we'll take products
	 * @param eventAdmin
	 *            used to post the product addressed event
	 * @param repository
	 *            the individual address repository
	 * @param productKnxService
	 *            used to write the address to the product
	 */
	public AddressProductConsumer(BlockingQueue<Product> blockingQueue, EventAdmin eventAdmin,
			IndividualAddressRepository repository, ProductKnxService productKnxService) {
		this.productQueue = blockingQueue;
		this.eventAdmin = eventAdmin;
		this.repository = repository;
		this.productKnxService = productKnxService;
	}

	@Override
	public void run() {
		// Runs until interrupted. shutdownNow interrupts a blocked take(), which ends the loop.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Queued products must be ProductImpl instances, or this cast fails.
				ProductImpl product = (ProductImpl) productQueue.take();
				if (product != null) {
					addressProduct(product);
				}
			} catch (InterruptedException e) {
				logger.info("RequestConsumer was interrupted while waiting for requests to handle.", e);
				break;
			}
		}
	}

	private void addressProduct(ProductImpl product) {

		boolean addressFound = false;
		IndividualAddress individualAddress = null;

		// TODO Prendre en compte le ProductProfile et son range d'adresse
		while (!addressFound) {

			try {
				individualAddress = repository.generateAddress(product);
				productKnxService.writeTpAddress(product, individualAddress, false);
				addressFound = true;
			} catch (AddressingException e) {
				logger.error("Could not set an address for the product {}.", product, e);
				addressFound = false;
				if (AddressingExceptionCode.NO_FREE_ADDRESS.equals(e.getExceptionCode())) {
					// No free address Exception => we finish
					break;
				} else if (!AddressingExceptionCode.ADDRESS_ALREADY_USED.equals(e.getExceptionCode())) {
					// There is already one, we keep it in the repository,
					// that's why, we don't delete the address
					// else error (productService persistance) => we delete the
					// address from the repository
					repository.remove(individualAddress);
					break;
				}
			}
		}

		// finished, we send an event product updated
		updateProduct(product);

	}

	/**
	 * Posted asynchronously even when no address could be written, so the step still counts the
	 * product and can finish.
	 */
	private void updateProduct(Product product) {
		Map<String, Object> params = new HashMap<>();
		params.put("product.product", product);
		String topic = "com/welvera/knxng/services/product/AddressEvent/ADDRESSED";
		eventAdmin.postEvent(new Event(topic, params));
	}

}
