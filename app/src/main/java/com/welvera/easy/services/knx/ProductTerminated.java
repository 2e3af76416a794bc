/*
 * Timer listener that restarts a product's run state when the timer fires with this listener's id.
 * It writes the value 1 to the parameter the factory builds for AM sync, at the product's
 * individual address. On success it marks the product as started and, if localization mode is
 * active, refreshes localization mode and items. A failed write is logged and leaves the started
 * flag unchanged; calls with another id do nothing.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.channel.Parameter;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.localization.LocalizationManager;
import com.zalnoren.util.timer.TimerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductTerminated implements TimerListener {

	private final int id;
	private final Product product;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private KnxCommunicator communicator;
	private boolean isProductStarted = false;
	private LocalizationManager localizationManager;
	private ParameterFactory parameterFactory;

	public synchronized boolean isProductStarted() {
		return isProductStarted;
	}

	/**
	 * Only product and communicator are checked. The localization manager and parameter factory
	 * are dereferenced on a matching timer call, so they must be set by then.
	 */
	public ProductTerminated(int id, Product product, KnxCommunicator communicator, LocalizationManager localizationManager, ParameterFactory parameterFactory) {
		if (product == null || communicator == null) {
			throw new IllegalArgumentException("the parameters can not be null");
		}
		this.id = id;
		this.product = product;
		this.communicator = communicator;
		this.localizationManager = localizationManager;
		this.parameterFactory = parameterFactory;
	}

	@Override
	public void timer(int productTerminatedId) {
		logger.debug("Timer launched " + productTerminatedId + " id is " + this.id);
		if (productTerminatedId == this.id) {
			synchronized (this) {
				try {
					startProduct(product);
					// Set only after the write has returned, so a ProductException from
					// startProduct leaves the flag as it was.
					setProductStarted(true);
					if (localizationManager.isLocalizationModeActivated()) {
						localizationManager.refreshLocalizationModeAndItems();
					}
				} catch (ProductException e) {
					logger.error("failed to restart runStateControl of the product", e);
				}
			}
		}
	}

	public int getId() {
		return this.id;
	}

	private void startProduct(Product product) throws ProductException {
		Parameter parameter = parameterFactory.createParameterForProductAMSync();
		try {
			// Object index, property, size and start index all come from the parameter, so
			// ParameterFactory defines the target.
			communicator.propertyWrite(product.getIndividualAddress(), parameter.getObjectIndex(), parameter.getPropertyID(), parameter.getSize(), parameter.getStartIndex(),
					new byte[] { 1 });
		} catch (KnxCommunicatorException e) {
			throw new ProductException("Error while writing Parameter value", e, ProductExceptionCode.PARAMETER_ERROR);
		}
	}

	public void setProductStarted(boolean isProductStarted) {
		this.isProductStarted = isProductStarted;
	}

}
