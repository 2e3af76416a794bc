/*
 * Handles product hard resets as an OSGi component, with one shared ServiceExecutor as its state.
 * The three start methods put master-reset runnables (known, unknown TP, unknown RF products) into
 * the executor. doHandleEvent removes a runnable when its finished or failed event arrives.
 * getMasterResetState and getMasterResetType read what the executor holds. A retry event from the
 * front is resolved to one stored product, which is then removed off the event thread through
 * ProductRemoverService. activate registers the component as an event handler for the listed
 * topics, and deactivate takes that registration back.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.FactoryResetType;
import com.welvera.easy.services.product.HardResetRunnable;
import com.welvera.easy.services.product.HardResetUnknownRfProductsRunnable;
import com.welvera.easy.services.product.HardResetUnknownTpProductsRunnable;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ProductRemoverService;
import com.welvera.easy.services.product.ResetManager;
import com.welvera.easy.services.product.ResetService;
import com.welvera.easy.services.product.utils.ServiceExecutor;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.welvera.osgi.fw.utils.validation.Preconditions;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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
@Service(ResetManager.class)
public class ResetManagerImpl extends AbstractAsyncEventHandler implements ResetManager
{

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ThreadPoolManager threadPoolManager;

	@Reference
	private ServiceExecutor serviceExecutor;

	@Reference
	private ProductRemoverService productRemoverService;

	/**
	 * Holds the registration made in activate. It is null while the component is not registered,
	 * which is what activate tests to avoid a second registration.
	 */
	private ServiceRegistration registerService = null;

	/**
	 * The known-products runnable. doHandleEvent removes it on MASTERRESET/FINISHED or FAILED
	 * without a null check, unlike the two unknown-product runnables below.
	 */
	@Reference
	private HardResetRunnable hardResetService;

	@Reference
	private HardResetUnknownRfProductsRunnable hardResetUnknownRfProductsService;

	@Reference
	private HardResetUnknownTpProductsRunnable hardResetUnknownTpProductsService;

	@Reference
	private ResetService resetService;

	@Activate
    protected void activate(BundleContext bc)
    {
		// Registration happens once per activation; deactivate unregisters it.
		if (registerService == null)
		{
			final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();

			dict.put(EventConstants.EVENT_TOPIC,
			         new String[] {"com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT", "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/*",
			            		   "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED", "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED",
			            		   "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED", "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED"});

			// Registers this instance under the EventHandler interface name with the topic filter,
			// and keeps the returned registration so deactivate can unregister it.
			registerService = bc.registerService(EventHandler.class.getName(), this, dict);
		}
    }

	@Deactivate
	protected void deactivate()
	{
		if (registerService != null)
		{
			registerService.unregister();
			// Clearing the field lets a later activate register the handler again.
			registerService = null;
		}
	}


	/**
	 * Overrides the inherited handler hook. The retry topic resets one product, and every other
	 * subscribed topic only removes a finished master-reset runnable from the executor.
	 */
	@Override
	public void doHandleEvent(final Event event)
	{
		final String eventTopic = event.getTopic();

		if ("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT".equals(eventTopic))
		{
			// Yields null unless exactly one stored product matches the event's address and serial
			// number, so unknown or ambiguous products are ignored.
			final Long productId = getProductToHardReset(event);

			if (productId != null)
			{
				// The reset runs on the thread pool, so event handling does not wait for product
				// validation and removal.
				hardResetProductInThread(productId);
			}
		}
		else
		{
			// A finished process is removed from the executor
			if ("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED".equals(event.getTopic())
				|| "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED".equals(event.getTopic())) {
				serviceExecutor.remove(hardResetService);
			} else if (isMasterResetTPFinished(event)) {
				serviceExecutor.remove(hardResetUnknownTpProductsService);
			} else if (isMasterResetUnknowRfFinished(event)) {
				serviceExecutor.remove(hardResetUnknownRfProductsService);
			}
		}
	}

	private boolean isMasterResetUnknowRfFinished(final Event event) {
		return ((event.getTopic().equals("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED")
					|| event.getTopic().equals("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED")
					|| event.getTopic().equals("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED"))
				&& hardResetUnknownRfProductsService != null);
	}

	private boolean isMasterResetTPFinished(final Event event) {
		return (event.getTopic().equals("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED")
				&& hardResetUnknownTpProductsService != null);
	}


	@Override
	public synchronized void startHardResetKnownProductsProcess()
	{
		// stop is called before starting the known-products runnable. The two unknown-product
		// starts below add to the executor without calling stop first.
		serviceExecutor.stop();
		serviceExecutor.start(hardResetService);
	}

	@Override
	public synchronized void startHardResetUnknownTpProductsProcess()
	{
		serviceExecutor.start(hardResetUnknownTpProductsService);
	}

	@Override
	public synchronized void startHardResetUnknownRfProductsProcess()
	{
		serviceExecutor.start(hardResetUnknownRfProductsService);
	}

	@Override
	public void resetCoupler() {
		resetService.resetCoupler();
	}


	@Override
	public void resetProduct(final Long productId) throws ProductException
	{
		// checkProductId throws ProductException for an id with no stored product, so that is how
		// a caller learns of a bad id. Failures during the removal itself are logged below
		// instead.
		checkProductId(productId);

		final Product product = productDAO.findById(productId);

		try
		{
			resetProductAndRemove(product);
		} catch (final ProductException | MasterResetException ex)
		{
			logger.error("An error occured when reseting the product.", ex);
		}
	}

	@Override
	public int getMasterResetState() {
		// Returns 0 when none of the three runnables is in the executor and 1 when at least one
		// is. For example, with only the RF runnable running, the result is 1.
		int state = 0;
		if (serviceExecutor.contains(hardResetUnknownRfProductsService)
				|| serviceExecutor.contains(hardResetUnknownTpProductsService)
				|| serviceExecutor.contains(hardResetService)) {
			state = 1;
		}
		return state;
	}
	
	@Override
    public String getMasterResetType() {
        // Checks in a fixed order: known, then unknown TP, then unknown RF. For example, if both
        // unknown-product runnables are present, the result is "MASTERRESETUNKNOWNTP". An empty
        // string means none is present.
        String type = "";
        if (serviceExecutor.contains(hardResetService)) {
            type = "MASTERRESET";
        } else if (serviceExecutor.contains(hardResetUnknownTpProductsService)) {
            type = "MASTERRESETUNKNOWNTP";
        } else if (serviceExecutor.contains(hardResetUnknownRfProductsService)) {
            type = "MASTERRESETUNKNOWNRF";
        }
        return type;
    }

	private void checkProductId(final Long id) throws ProductException
	{
        Preconditions.getInstance().checkNotNull("productId", id);
        // The existence check goes to the DAO, so an id deleted concurrently can still pass here
        // and fail later in removal.
        if (!productDAO.idExists(id))
        {
            logger.error("A product with the given id ({}) doesn't exist", id);
            throw new ProductException("A product with the given id doesn't exist", ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }
    }

	private void resetProductAndRemove(final Product product) throws ProductException, MasterResetException
	{
		try
		{
			// Resetting a single product means removing it by id with the NORMAL factory reset
			// type. A ProductException from the remover is logged and not rethrown.
			productRemoverService.removeProduct(product.getId(), FactoryResetType.NORMAL);
		} catch (final ProductException ex)
		{
			logger.error("An error occured when resetting and removing product", ex);
		}
	}

	private void hardResetProductInThread(final Long productId)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// resetProduct validates the id itself. A ProductException is caught so the
					// pool task ends by logging rather than throwing.
					resetProduct(productId);
				} catch (final ProductException pe) {
					logger.error("An error occured when reseting the product.", pe);
				}
			}
		};
		threadPoolManager.execute(runnable, "name");
	}

	// Returns the id of the only product matching the event's address and serial number, otherwise null
	private Long getProductToHardReset(final Event event)
	{
		// Both filter values are built from event properties by PropertiesProcessor:
		// "IndividualAddress" for the address and "product.serialNumber" for the serial number.
		final IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, event.getProperty("IndividualAddress"));
		final SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, event.getProperty("product.serialNumber"));

		final Map<String, Object> filter = new ProductFilterBuilder().withIndividualAddress(address).withSerialNumber(serialNumber).build();

		final List<Product> productToHardReset = productDAO.find(filter);

		// Only a single match is accepted. For example, an empty list, a null result or two
		// products with the same address and serial number all return null.
		if (!CollectionUtils.isNullOrEmpty(productToHardReset) && productToHardReset.size() == 1)
    	{
        	return productToHardReset.get(0).getId();
	    }

		return null;
	}

	/*
	 * DEPENDENCY INJECTION & BINDING METHODS
	 */

	protected void bindProductDAO(final ProductDAO productDAO)
    {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(final ProductDAO dao)
    {
        // Identity comparison. A different DAO instance being unbound leaves the current one in
        // place.
        if (productDAO == dao)
        {
            productDAO = null;
        }
    }

	protected void bindThreadPoolManager(final ThreadPoolManager threadPoolManager)
	{
		this.threadPoolManager = threadPoolManager;
	}

	protected void unbindThreadPoolManager(final ThreadPoolManager manager)
	{
		// Same rule as the other unbind methods: the field is cleared only for the instance it
		// holds.
		if (this.threadPoolManager == manager)
		{
			this.threadPoolManager = null;
		}
	}

	protected void bindServiceExecutor(final ServiceExecutor serviceExecutor)
	{
		this.serviceExecutor = serviceExecutor;
	}

	protected void unbindServiceExecutor(final ServiceExecutor executor)
	{
		if (serviceExecutor == executor)
		{
			serviceExecutor = null;
		}
	}

	protected void bindProductRemoverService(final ProductRemoverService productRemoverService)
	{
		this.productRemoverService = productRemoverService;
	}

	protected void unbindProductRemoverService(final ProductRemoverService service)
	{
		if (productRemoverService == service)
		{
			productRemoverService = null;
		}
	}

	protected void bindHardResetService(final HardResetRunnable hardResetService)
	{
		this.hardResetService = hardResetService;
	}

	protected void unbindHardResetService(final HardResetRunnable runnable)
	{
		// Once this is null, getMasterResetState and getMasterResetType query the executor with
		// null for the known-products runnable.
		if (hardResetService == runnable)
		{
			hardResetService = null;
		}
	}

	protected void bindHardResetUnknownRfProductsService(final HardResetUnknownRfProductsRunnable hardResetUnknownRfProductsService) {
		this.hardResetUnknownRfProductsService = hardResetUnknownRfProductsService;
	}

	protected void unbindHardResetUnknownRfProductsService(final HardResetUnknownRfProductsRunnable runnable) {
		// After this clears the field, isMasterResetUnknowRfFinished returns false, so RF finish
		// and failure events no longer trigger a removal.
		if (hardResetUnknownRfProductsService == runnable) {
			hardResetUnknownRfProductsService = null;
		}
	}

	protected void bindHardResetUnknownTpProductsService(final HardResetUnknownTpProductsRunnable hardResetUnknownTpProductsService) {
		this.hardResetUnknownTpProductsService = hardResetUnknownTpProductsService;
	}

	protected void unbindHardResetUnknownTpProductsService(final HardResetUnknownTpProductsRunnable runnable) {
		// After this clears the field, isMasterResetTPFinished returns false, so the TP finished
		// event no longer triggers a removal.
		if (hardResetUnknownTpProductsService == runnable) {
			hardResetUnknownTpProductsService = null;
		}
	}

	protected void bindResetService(final ResetService resetService) {
		this.resetService = resetService;
	}

	protected void unbindResetService(final ResetService service) {
		// resetCoupler delegates straight to this service, so the field has to be bound when
		// resetCoupler is called.
		if (resetService == service) {
			resetService = null;
		}
	}
}
