/*
 * Owns a single product relearning worker: it creates the worker on demand from a component
 * factory, runs it on a shared executor and forwards start, stop, scan, finish and progress calls
 * to it. On activation it registers itself as a handler for relearning product events and reads
 * its thread count from configuration. A configuration change updates both the stored count and
 * any existing worker. A relearning event other than STARTED takes the worker off the executor but
 * keeps the reference, so progress is still read from it. Only clean drops the worker and deletes
 * the stored relearning data.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.relearning.RelearningDAO;
import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.easy.services.product.utils.ServiceExecutor;
import com.welvera.easy.services.relearning.ProductRelearningWorker;
import com.welvera.easy.services.relearning.RelearningManager;
import com.welvera.easy.utils.RunnableManager;
import com.welvera.osgi.fw.utils.services.ServiceUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Properties({ @Property(name = "discoveryThreadCount", label = "discovery thread count", description = "Count of threads reading products on bus during discovery.", intValue = 4) })
@Service(RelearningManager.class)
public class RelearningManagerImpl extends AbstractAsyncEventHandler implements RelearningManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private ServiceExecutor productExecutorService;

    // Null until the first startRelearning and again after clean. The other methods check for null
    // and do nothing without a worker.
    private ProductRelearningWorker productRelearningWorker;

    @Reference(name = "referenceRelearning", target = "(component.factory=productRelearningWorker)")
    private ComponentFactory productRelearningWorkerFactory;

    private ServiceRegistration registerService;

    @Reference
    private RelearningDAO relearningDAO;

    // Read from the configuration in activate and modified. It is used when a worker is created
    // and is pushed to an existing worker when the configuration changes.
    private int threadCount;

    @Activate
    protected void activate(BundleContext bc, Map<String, Object> properties) {
        // The handler is registered once per activation; deactivate unregisters it. The wildcard
        // topic covers every event under RELEARNING.
        if (registerService == null) {
            Dictionary<Object, Object> dict = new Hashtable<>();
            String[] topics = new String[] { "com/welvera/knxng/services/product/ProductEvent/RELEARNING/*" };
            dict.put(EventConstants.EVENT_TOPIC, topics);
            registerService = bc.registerService(EventHandler.class.getName(), this, dict);
        }
        threadCount = RunnableManager.getThreadCount(properties);
    }

    @Modified
    protected void modified(Map<String, Object> properties) {
        threadCount = RunnableManager.getThreadCount(properties);
        // A worker that already exists gets the new count at once; a worker created later receives
        // it through its factory properties.
        if (productRelearningWorker != null) {
            productRelearningWorker.setThreadCount(threadCount);
        }
    }

    @Deactivate
    protected void deactivate() {
        if (registerService != null) {
            registerService.unregister();
            registerService = null;
        }
        productRelearningWorkerFactory = null;
    }

    // Synchronized so that two concurrent starts create only one worker. An existing worker, even
    // a stopped one, is reused rather than recreated until clean drops it.
    public synchronized void startRelearning() {
        if (productRelearningWorker == null) {
            productRelearningWorker = getMultiThreadRelearningWorker();
        }

        productExecutorService.start(productRelearningWorker);
    }

    // The thread count reaches the new instance only through these factory properties.
    private ProductRelearningWorker getMultiThreadRelearningWorker() {
        java.util.Properties factoryProps = new java.util.Properties();
        RunnableManager.setThreadCount(factoryProps, threadCount);
        return (ProductRelearningWorker) ServiceUtils.getNewInstanceFromComponentFactory(productRelearningWorkerFactory, factoryProps);
    }

    @Override
    public void stopRelearning() {
        // Unlike clean, this keeps both the worker and the stored data. getRelearningInfo
        // therefore still reads from the worker, and a later start reuses it.
        if (productRelearningWorker != null) {
            productRelearningWorker.stop();
        }
    }

    // Called for any topic that matches the registered wildcard. Every topic other than STARTED,
    // such as the RF FINISHED event posted by the RF step, removes the current worker from the
    // executor. The null check covers an executor that has been unbound while events are still
    // arriving.
    public void doHandleEvent(Event event) {
        String topic = event.getTopic();

        if (!"com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED".equals(topic) && productExecutorService != null) {
            productExecutorService.remove(productRelearningWorker);
        }
    }

    // This method and finishRelearning only forward to an existing worker; without one they do
    // nothing.
    public void stopScanning() {
        if (productRelearningWorker != null) {
            productRelearningWorker.stopScanning();
        }
    }

    // While a worker exists, its live info is returned; otherwise the info stored by the DAO is
    // returned, for example before the first start.
    public MappableRelearning getRelearningInfo() {
        if (productRelearningWorker != null) {
            return productRelearningWorker.getRelearningInfo();
        }
        return relearningDAO.get();
    }

    // The worker is stopped and taken off the executor before being dropped. A failed delete is
    // only logged, so the reference is gone even if stored data remains.
    @Override
    public void clean() {
        if (productRelearningWorker != null) {
            productRelearningWorker.stop();
            if (productExecutorService != null) {
                productExecutorService.remove(productRelearningWorker);
            }
        }
        productRelearningWorker = null;
        try {
            relearningDAO.delete();
        } catch (DAOException e) {
            logger.error("impossible to clean configuration", e);
        }
    }

    public void finishRelearning() {
        if (productRelearningWorker != null) {
            productRelearningWorker.finishRelearning();
        }
    }

    protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
        this.productExecutorService = productExecutorService;
    }

    // Clears the field only when the departing service is the one held, so a newer binding is
    // kept.
    protected void unbindProductExecutorService(ServiceExecutor productExecutorService) {
        if (this.productExecutorService == productExecutorService) {
            this.productExecutorService = null;
        }
    }

    protected void bindReferenceRelearning(ComponentFactory componentFactory) {
        this.productRelearningWorkerFactory = componentFactory;
    }

    protected void unbindReferenceRelearning(ComponentFactory componentFactory) {
        if (this.productRelearningWorkerFactory == componentFactory) {
            this.productRelearningWorkerFactory = null;
        }
    }

    protected void bindRelearningDAO(RelearningDAO relearningDAO) {
        this.relearningDAO = relearningDAO;
    }

    protected void unbindRelearningDAO(RelearningDAO relearningDAO) {
        if (this.relearningDAO == relearningDAO) {
            this.relearningDAO = null;
        }
    }
}
