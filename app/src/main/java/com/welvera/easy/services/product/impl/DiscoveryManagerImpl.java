/*
 * Manages one on-demand product discovery: it creates a discovery worker from a component factory,
 * hands it to the shared executor, and answers state, progress and finish requests by delegating
 * to that worker. The worker is created lazily on the first start and kept until stopDiscovery
 * drops it, so state and progress stay readable after a run ends. Asynchronous discovery events
 * under the DISCOVERY topic remove the worker from the executor once any non-STARTED event
 * arrives. Injected references are set and cleared through the bind and unbind methods at the end.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.services.product.DiscoveryManager;
import com.welvera.easy.services.product.ProductDiscoveryWorker;
import com.welvera.easy.services.product.utils.ServiceExecutor;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.productdiscovery.ProductDiscoveryAdmin;
import com.welvera.osgi.fw.utils.services.ServiceUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component
@Service(value = DiscoveryManager.class)
public class DiscoveryManagerImpl extends AbstractAsyncEventHandler implements DiscoveryManager {

    /**
     * The reference name maps, by the SCR naming rule, to bindReferenceDiscovery and
     * unbindReferenceDiscovery, and the target filter selects the factory registered as
     * productDiscoveryWorker.
     */
    @Reference(name = "referenceDiscovery",
               target = "(component.factory=productDiscoveryWorker)")
    private ComponentFactory productDiscoveryWorkerFactory;

    @Reference
    private ServiceExecutor productExecutorService;
    @Reference
    private ProductDiscoveryAdmin serialNumberDiscoveryService;

    /**
     * Null before the first start and after stopDiscovery; while null, getDiscoveryState reports
     * IDLE, getDiscoveryProgressInfo returns null and finishDiscovery does nothing.
     */
    private ProductDiscoveryWorker productDiscoveryWorker;

    /**
     * Handle for the EventHandler registration made in activate; the null check there keeps a
     * second activate from registering this object twice.
     */
    private ServiceRegistration registerService;

    @Activate
    protected void activate(BundleContext bc) {

        /* Register for event notification */
        if (registerService == null) {
            Dictionary<Object, Object> dict = new Hashtable<>();
            // The trailing wildcard subscribes to every topic below DISCOVERY, including STARTED,
            // which doHandleEvent then ignores.
            String[] topics = new String[] { "com/welvera/knxng/services/product/ProductEvent/DISCOVERY/*" };
            dict.put(EventConstants.EVENT_TOPIC, topics);
            registerService = bc.registerService(EventHandler.class.getName(), this, dict);
        }

    }

    @Deactivate
    protected void deactivate() {
        // Cleared so no worker can be created from a factory that belongs to the deactivated
        // component.
        productDiscoveryWorkerFactory = null;
        // unregisters the event handler that activate registered
        if (registerService != null) {
            registerService.unregister();
            registerService = null;
        }
    }

    @Override
    public synchronized void startDiscovery() {
        // An existing worker is reused, so starting twice without a stop hands the same instance
        // to the executor again; synchronized keeps two callers from each creating a worker.
        if (productDiscoveryWorker == null) {
            productDiscoveryWorker = getProductDiscoveryWorker();
        }
        productExecutorService.start(productDiscoveryWorker);
    }

    @Override
    public void stopDiscovery() {
        // Without a worker there is nothing to cancel, so a stop before any start is a no-op.
        if (productDiscoveryWorker != null) {
            productDiscoveryWorker.stop();
            // releases its key, so that a new discovery can start
            productExecutorService.remove(productDiscoveryWorker);
            // Dropping the reference makes the next startDiscovery create a fresh worker through
            // the factory.
            productDiscoveryWorker = null;
        }
    }

    @Override
    public DiscoveryState getDiscoveryState() {
        if (productDiscoveryWorker != null) {
            return productDiscoveryWorker.getState();
        }
        return DiscoveryState.IDLE;
    }

    @Override
    public DateTime getLastDiscoveryDate() {
        return serialNumberDiscoveryService.getLastDiscoveryDate();
    }

    protected ProductDiscoveryWorker getProductDiscoveryWorker() {
        Properties factoryProps = new Properties();
        // Each worker made here runs a single, non-cyclic discovery.
        factoryProps.put("isCyclicDiscovery", false);
        return (ProductDiscoveryWorker) ServiceUtils.getNewInstanceFromComponentFactory(productDiscoveryWorkerFactory,
                factoryProps);
    }

    @Override
    public void doHandleEvent(Event event) {
        // Any discovery event other than STARTED releases the worker from the executor, but the
        // field keeps it so its state and progress can still be read.
        if (!"com/welvera/knxng/services/product/ProductEvent/DISCOVERY/STARTED".equals(event.getTopic())) {
            productExecutorService.remove(productDiscoveryWorker);
        }
    }

    @Override
    public DiscoveryProgressInfo getDiscoveryProgressInfo() {
        if (productDiscoveryWorker != null) {
            return productDiscoveryWorker.getDiscoveryProgressInfo();
        }
        return null;
    }

    @Override
    public void finishDiscovery() {
        if (productDiscoveryWorker != null) {
            productDiscoveryWorker.finishDiscovery();
        }
    }

    protected void bindReferenceDiscovery(ComponentFactory productDiscoveryWorkerFactory) {
        this.productDiscoveryWorkerFactory = productDiscoveryWorkerFactory;
    }

    protected void unbindReferenceDiscovery(ComponentFactory factory) {
        // Clears only when the departing service is the one held, so a replacement bound before
        // the old one is unbound is not lost.
        if (productDiscoveryWorkerFactory == factory) {
            productDiscoveryWorkerFactory = null;
        }
    }

    protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
        this.productExecutorService = productExecutorService;
    }

    protected void unbindProductExecutorService(ServiceExecutor executor) {
        if (productExecutorService == executor) {
            productExecutorService = null;
        }
    }

    protected void bindSerialNumberDiscoveryService(ProductDiscoveryAdmin serialNumberDiscoveryService) {
        this.serialNumberDiscoveryService = serialNumberDiscoveryService;
    }

    protected void unbindSerialNumberDiscoveryService(ProductDiscoveryAdmin admin) {
        if (serialNumberDiscoveryService == admin) {
            serialNumberDiscoveryService = null;
        }
    }
}
