package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.ProductRunState;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.easy.services.product.RunStateControllerService;
import com.welvera.osgi.fw.utils.validation.EnumUtils;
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
 * Service implementation of {@link RunStateControllerService}.
 * 
 */
@Component(metatype = true)
@Service
@Property(label = "product AMSync timer", description="the refresh time for the products AM/BAU", name = "productAMTimerRefreshTime", value = "3000")
public class RunStateControllerServiceImpl implements RunStateControllerService {

	@Reference
	KnxCommunicator communicator;

	@Reference
	LocalizationManager localizationManager;

	@Reference
	Timer timer;

	@Reference
	private ParameterFactory parameterFactory;

    private long timerRefreshTime;

	/**
	 * Keyed by the Product itself. Entries are never removed, so a product keeps its listener and
	 * id across repeated prepare and start cycles.
	 */
	private Map<Product, ProductTerminated> productTerminatedMap = new HashMap<Product, ProductTerminated>();

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Activate
    @Modified
    protected void activate(Map<String, Object> properties){
        // @Modified re-reads the interval on reconfiguration. Listeners already registered keep
        // the interval they were added with. A value that is not a number makes Long.valueOf
        // throw.
        this.timerRefreshTime = Long.valueOf( (String)properties.get("productAMTimerRefreshTime"));
    }

	/**
	 * Read the value of a parameter.
	 * 
	 * @param ia
	 *            the IA of the product
	 * @param parameter
	 *            the parameter
	 * @return the value of the parameter
	 * @throws ProductException
	 */
	private byte[] readParameter(final IndividualAddress ia, final Parameter parameter) throws ProductException {
		try {
			return communicator.propertyRead(ia, parameter.getObjectIndex(), parameter.getPropertyID(), parameter.getSize(), parameter.getStartIndex());
		} catch (final KnxCommunicatorException e) {
			throw new ProductException("Error while reading Parameter value", e, ProductExceptionCode.PARAMETER_ERROR);
		}
	}

	/**
	 * prepare the product before stopping the product and starting a new settings
	 */
	@Override
	public void prepareProduct(final Product product) throws ProductException {
		// A known product's timer listener is removed before any register access, so it cannot
		// fire while the product is being stopped.
		ProductTerminated productTerminated = null;
		// if the product already was stopped before
		if (this.productTerminatedMap.containsKey(product)) {
			productTerminated = this.productTerminatedMap.get(product);
			// unregister the listener
			this.logger.debug("Timer removed " + productTerminated.getId());
			this.timer.removeListener(productTerminated, productTerminated.getId());
			// A product whose listener has not reported a restart is assumed still stopped and is
			// not touched again.
			if (productTerminated.isProductStarted()) {
				// stop the product
				stopProductIfRunning(product);
			}
		} else {
			// stop the product
			stopProductIfRunning(product);
			// The id is any int, including negatives, and is not checked against ids already in
			// use. It keys the timer listener.
			final Random randomGenerator = new Random();
			productTerminated = new ProductTerminated(randomGenerator.nextInt(), product, this.communicator, this.localizationManager, this.parameterFactory);
			// The entry is stored only after stopProductIfRunning returned. If the stop throws, no
			// entry exists and addListenerToStartProductTimer later throws REQUEST_ERROR.
			this.productTerminatedMap.put(product, productTerminated);
		}
	}

	private void stopProductIfRunning(final Product product) throws ProductException {

		// get the run control state register value
		final ProductRunState runControllerState = getRunState(product);
		// RUNNING gets the stop write and TERMINATED is left as it is. Any other state is
		// rejected, so the caller never writes during a synchronisation.
		if (ProductRunState.RUNNING.equals(runControllerState)) {
			final Parameter parameter = this.parameterFactory.createParameterForProductAMSync();
			// stop the product
			final byte[] newValue = new byte[] { 2 };
            writeParameter(product.getIndividualAddress(), parameter, newValue);
		}
		else {
			// The product is already terminated or doing the synchronization
			if (!ProductRunState.TERMINATED.equals(runControllerState)) {
				throw new ProductException(
						"the product is synchronising between BAU and AM and it is not available for the new requests",
						ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR);
			}
		}
	}

	
	/**
	 * Add a new timer to run the ProductTerminated listener at the configured
	 * refresh interval
	 */
	@Override
	public void addListenerToStartProductTimer(final Product product) throws ProductException {
		// get the Product corresponding listener
        final ProductTerminated productTerminated = this.productTerminatedMap.get(product);

		if (productTerminated != null) {
			// register the listener
			this.timer.addNotifyListener(productTerminated, 1, 0, this.timerRefreshTime, productTerminated.getId());
			this.logger.debug("Timer added " + productTerminated.getId());
			// Cleared so the next prepareProduct stops the product only if the listener sets this
			// flag again.
			productTerminated.setProductStarted(false);
		} else {
            String message = "product has not been stopped";
            logger.error(message);
            throw new ProductException(message, ProductExceptionCode.REQUEST_ERROR);
		}
	}

	/**
	 * Write the new value of the parameter.
	 * 
	 * @param ia
	 *            the IA of the product
	 * @param parameter
	 *            the parameter
	 * @param value
	 *            the new value
	 * @throws ProductException
	 */
	private void writeParameter(final IndividualAddress ia, final Parameter parameter, final byte[] value) throws ProductException {
		try {
			this.communicator.propertyWrite(ia, parameter.getObjectIndex(), parameter.getPropertyID(), parameter.getSize(), parameter.getStartIndex(), value);
		} catch (final KnxCommunicatorException e) {
			throw new ProductException("Error while writing Parameter value", e, ProductExceptionCode.PARAMETER_ERROR);
		}
	}

	/**
	 * Read the value of the run control state register of the product
	 * 
	 * @param product
	 *            the product
	 * @return the value of the run control state register
	 * @throws ProductException
	 */
	private ProductRunState getRunState(final Product product) throws ProductException {
		final Parameter parameter = this.parameterFactory.createParameterForProductAMSync();

		final byte[] runStateControllerBytes = readParameter(product.getIndividualAddress(), parameter);

		// Only the last byte of the register read selects the state. An empty response throws
		// ArrayIndexOutOfBoundsException.
		return EnumUtils.getEnum(ProductRunState.class, runStateControllerBytes[runStateControllerBytes.length - 1]);

	}

	protected void bindCommunicator(final KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	protected void unbindCommunicator(final KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

	protected void bindLocalizationManager(LocalizationManager lm) {
		this.localizationManager = lm;
	}

	protected void unbindLocalizationManager(LocalizationManager lm) {
		if (this.localizationManager == lm) {
			this.localizationManager = null;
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

	protected void bindParameterFactory(ParameterFactory parameterFactory) {
      this.parameterFactory = parameterFactory;
    }

	protected void unbindParameterFactory(ParameterFactory parameterFactory) {
        if (this.parameterFactory == parameterFactory) {
            this.parameterFactory = null;
			}
        }

	}
