/*
 * Runs one relearning pass as an OSGi factory component: run() resets shared state, builds an
 * ordered chain of step components from the injected factories, calls each step in turn, then
 * posts a final event and persists a summary record. Every step receives the same Properties
 * object, which holds the shared relearnedProducts set, the thread count and a progress object, so
 * products gathered by earlier steps are visible to later ones and are pushed to the product
 * service after each step. The volatile state and haltEverything fields let stop(), whether called
 * directly or triggered by a media-disconnected event, end the chain before its next step. A
 * throwing step ends the chain, marks the run FAILED and keeps that step's progress info.
 */
package com.welvera.easy.services.relearning.impl;

import com.welvera.easy.address.exception.AbstractDiscoveryException;
import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.dao.relearning.RelearningDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.relearning.MappableRelearning;
import com.welvera.easy.relearning.MappableRelearningImpl;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.ReadyMultiModeService;
import com.welvera.easy.services.product.utils.FinishedDiscoveryEventMapBuilder;
import com.welvera.easy.services.product.workflow.impl.GenericLinearStepCallableImpl;
import com.welvera.easy.services.relearning.ProductRelearningWorker;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.relearning.ScanningStep;
import com.welvera.easy.utils.RunnableManager;
import com.welvera.osgi.fw.services.topology.LocationsService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.services.ServiceUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The relearning worker is responsible to sequentially call every step needed to
 * relearn the project.
 */
@Component(factory="productRelearningWorker")
public class ProductRelearningWorkerImpl extends AbstractAsyncEventHandler implements ProductRelearningWorker {

    /**
     * The Logger
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * The relearned products
     */
    private Collection<Product> relearnedProducts = new HashSet<Product>();
    /**
     * Insertion order of this LinkedHashMap is the execution order, so the sequence of addStep
     * calls in initWorkerSteps decides which step runs first; each step maps to the callable that
     * performs its work.
     */
    private Map<RelearningStep, Callable<Collection<Product>>> steps = new LinkedHashMap<RelearningStep, Callable<Collection<Product>>>();
    /**
     * Taken from the activation properties and replaceable through setThreadCount; it is copied
     * into the step properties only when a run starts.
     */
    private int threadCount;
    /**
     * Set only when a run ends, canceled or not, and then persisted with the rest of the record.
     */
    private DateTime lastRelearningDate = null;
    private ServiceRegistration serviceRegistration;
    /**
     * Volatile because stop(), getState() and the event handler read or write it outside the
     * thread executing run().
     */
    private volatile DiscoveryState state = DiscoveryState.IDLE;
    /**
     * The step being executed; it stays set after a canceled run, which is why getRelearningInfo
     * keeps composing a live record in that case.
     */
    private RelearningStep currentStep;
    /**
     * Progress info of the step that threw, captured by onFailure; reset to null at the start of
     * every run.
     */
    private RelearningProgressInfo failedProgressInfo;
    private RelearningProgressInfo relearningProgressInfo;
    /**
     * Volatile flag checked before each step; once stop() sets it, no further step starts and the
     * end of the run reports CANCELED.
     */
    private volatile boolean haltEverything = false;
    @Reference
    private LocationsService locationsService;
    @Reference
    private KnxCouplerService couplerService;
    @Reference
    private ProductMemoryService productService;
    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private ChannelDAO channelDAO;
    @Reference(target="(component.factory=InitializerRelearningStepFactory)")
    private ComponentFactory initializerRelearningStepFactory;
    @Reference(target="(component.factory=RfProductRelearningStepFactory)")
    private ComponentFactory rfProductRelearningStepFactory;
    @Reference(target="(component.factory=TpProductChannelRelearningStepFactory)")
    private ComponentFactory tpProductChannelRelearningStepFactory;
    @Reference(target="(component.factory=RfProductChannelRelearningStepFactory)")
    private ComponentFactory rfProductChannelRelearningStepFactory;
    @Reference(target="(component.factory=GroupLinkRelearningStepFactory)")
    private ComponentFactory groupLinkRelearningStepFactory;
    @Reference(target="(component.factory=ConsolidationRelearningStepFactory)")
    private ComponentFactory consolidationRelearningStepFactory;
    @Reference(target="(component.factory=ValidationRelearningStepFactory)")
    private ComponentFactory validationRelearningStepFactory;
    @Reference
    private RelearningDAO relearningDAO;
    /**
     * True when persistence already held products when the run started; then every relearned
     * product is marked new at the end.
     */
    private boolean flagProductAsNew;
    @Reference
    private ReadyMultiModeService readyMultiModeService;


    @Activate
    protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
        // The thread count comes from the component properties here; a later setThreadCount call
        // overrides it for future runs.
        this.threadCount = RunnableManager.getThreadCount(properties);
        haltEverything = false;
        registerEvent(componentContext.getBundleContext());
    }

    private void registerEvent(BundleContext bc) {
        if (serviceRegistration == null) {
            Dictionary<String, Object> dict = new Hashtable<String, Object>();
            // The media-disconnected topic is the only one subscribed; doHandleEvent turns it into
            // a stop().
            String[] topics = new String[]{"com/welvera/knxng/services/media/disconnected"};
            dict.put(EventConstants.EVENT_TOPIC, topics);
            // Registration is guarded by the null check so that activating twice does not register
            // the handler twice; deactivate nulls the field so a later activation can register
            // again.
            serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
        }
    }

    @Deactivate
    protected void deactivate() {
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
    }

    private void addStep(ComponentFactory factory, Properties properties) {
        // Each call creates a fresh step component from the factory, so a run never reuses the
        // step instances of the previous run.
        RelearningStep step = (RelearningStep) ServiceUtils.getNewInstanceFromComponentFactory(factory, properties);
        steps.put(step, new GenericLinearStepCallableImpl<>(step));
    }

    private void initWorkerSteps() {
        steps.clear();
        // The new progress object must exist before buildProperties runs, since that method puts
        // the current reference into the properties handed to every step.
        relearningProgressInfo = new RelearningProgressInfo();
        Properties relearningProperties = buildProperties();
        addStep(initializerRelearningStepFactory, relearningProperties);
        // With a coupler available the chain has seven steps; without one it has five, and the two
        // RF steps are left out.
        if (couplerService.isCouplerAvailable()) {
            addStep(rfProductRelearningStepFactory, relearningProperties);
            addStep(rfProductChannelRelearningStepFactory, relearningProperties);
        }
        addStep(tpProductChannelRelearningStepFactory, relearningProperties);
        addStep(groupLinkRelearningStepFactory, relearningProperties);
        addStep(consolidationRelearningStepFactory, relearningProperties);
        addStep(validationRelearningStepFactory, relearningProperties);
    }

    private Properties buildProperties() {
        Properties relearningProperties = new Properties();
        // The set itself is stored, not a copy of it, so the steps and this worker work on one
        // collection.
        relearningProperties.put("Products", relearnedProducts);
        RunnableManager.setThreadCount(relearningProperties, threadCount);
        relearningProperties.put("relearningInfo", relearningProgressInfo);
        return relearningProperties;
    }

    @Override
    public void run() {
        // Returns at once if a run is already in progress; a run may start from IDLE, FINISHED,
        // FAILED or CANCELED.
        if (state == DiscoveryState.RUNNING) {
            return;
        }
        long start = System.nanoTime();
        this.initRelearning();
        // The order of these three calls matters: initRelearning builds the steps and resets the
        // flags that runSteps reads, and terminateRelearning relies on the state left by runSteps.
        runSteps();
        terminateRelearning();
        logger.debug("end Relearning worker");
        logger.debug("Time relearning" + (System.nanoTime() - start));
    }

    protected void terminateRelearning() {
        //for flag as new if needed
        flagNewProductsIfNeeded();

        if (haltEverything) {
            // A cancel overrides any failure: even if a step threw after stop(), the run ends as
            // CANCELED, and currentStep is left set.
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/CANCELED", (Map<String, ?>) null));
            state = DiscoveryState.CANCELED;
        } else {

            FinishedDiscoveryEventMapBuilder finishedDiscoveryEventMapBuilder = new FinishedDiscoveryEventMapBuilder(this.channelDAO);
            finishedDiscoveryEventMapBuilder.withNewProducts(relearnedProducts);
            // The builder receives both the products of this run and every persisted product, read
            // after the steps have saved their updates.
            finishedDiscoveryEventMapBuilder.withAllProducts(productService.getProductsFromPersistence(null));

            String topic = null;
            // The product check is also true for an empty set. A run that stopped on a step
            // failure stays FAILED.
            if (state != DiscoveryState.FAILED && isRelearningSuccessful(relearnedProducts)) {
                // Switching to ready mode happens only on the success path.
                readyMultiModeService.forceConvertToReadyMode();
                topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FINISHED";
                state = DiscoveryState.FINISHED;
            } else {
                // After a step failure, onFailure has already posted this topic with the error
                // code; this second event carries the product map instead.
                topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED";
                state = DiscoveryState.FAILED;
            }
            eventAdmin.postEvent(new Event(topic, finishedDiscoveryEventMapBuilder.build()));
            currentStep = null;
        }

        lastRelearningDate = new DateTime();
        saveRelearningInConfiguration();
        // Clearing runs after the event and record are built, so both still see the products of
        // this run.
        clearWorker();
    }

    /**
     * Returns false as soon as one product is marked KO; e.g. three products with states OK, KO,
     * OK give false after the second.
     */
    private boolean isRelearningSuccessful(Collection<Product> relearnedProducts){
        for (Product product : relearnedProducts) {
            if (RelearningState.KO.equals(product.getRelearningState())) {
                return false;
            }
        }
        return true;
    }

    protected void runSteps() {
        // STARTED is posted before any step; it is posted even when the loop stops at once.
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/STARTED", (Map<String, ?>) null));

        Iterator<Map.Entry<RelearningStep, Callable<Collection<Product>>>> stepIterator = steps.entrySet().iterator();
        // haltEverything is tested before each step, so a stop() that arrives during a step lets
        // that step's call return and then ends the loop.
        while (stepIterator.hasNext() && !haltEverything) {
            Map.Entry<RelearningStep, Callable<Collection<Product>>> step = stepIterator.next();
            currentStep = step.getKey();
            // Each step is reset to IDLE before start(), because a step instance is not shared
            // between runs but its state must be known before it starts.
            currentStep.setState(DiscoveryState.IDLE);
            try {
                logger.debug("start step {}", currentStep.getClass());
                currentStep.start();
                logger.debug("call step {}", currentStep.getClass());
                step.getValue().call();
                logger.debug("List size step {}", relearnedProducts.size());
            }
            catch (AbstractDiscoveryException ex) {
                onFailure(ex, ex.getExceptionCode().toString());
                // Returning skips the product update and STEPFINISHED event for the failed step
                // and leaves all later steps unrun; state is FAILED from here on.
                return;
            }
            catch (Exception e) {
                onFailure(e, "Unknow error");
                return;
            }
            logger.debug("update products step {}", currentStep.getClass());
            logger.debug("products size {}",relearnedProducts.size());
            // The whole accumulated set is sent after every step, not only what that step added.
            productService.updateDiscoveredProducts(relearnedProducts);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("product.step", currentStep.getClass().getName());
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/STEPFINISHED", params));
        }
    }

    protected void initRelearning() {
        // Read before relearnedProducts is cleared; an empty or null result from persistence means
        // the first population, and nothing is flagged new.
        flagProductAsNew = !CollectionUtils.isNullOrEmpty(productService.getProductsFromPersistence(null));
        state = DiscoveryState.RUNNING;
        haltEverything = false;
        relearnedProducts.clear();
        if (isFirstRelearning()) {
            // The location tree is reset only when no relearning record has been saved; once
            // saveRelearningInConfiguration stores one, later runs keep the tree.
            locationsService.resetLocationsTree();
        }
        initWorkerSteps();

        failedProgressInfo = null;
        currentStep = null;
    }

    private boolean isFirstRelearning() {
        // A null record means no relearning has ever been persisted.
        return relearningDAO.get() == null;
    }

    private void saveRelearningInConfiguration() {
        try {
            // A persistence failure is only logged, so the run still completes; the next run then
            // still counts as the first.
            relearningDAO.update(getMappableRelearning());
        } catch (DAOException e) {
            logger.error("error while persisting relearning information", e);
        }
    }

    private MappableRelearning getMappableRelearning() {
        // The stored record is updated in place when present, so fields not set below keep their
        // saved values.
        MappableRelearning relearning = this.relearningDAO.get();
        if (relearning == null) {
            relearning = new MappableRelearningImpl();
        }
        relearning.setLastRelearningDate(lastRelearningDate);
        relearning.setState(state);
        // With no current step the progress info is null; when relearningProgressInfo is non-null
        // the assignment below overrides this one.
        relearning.setRelearningProgressInfo(currentStep == null ? null : currentStep.getProgressInfo());
        if (failedProgressInfo != null) {
            // Failure info is only ever set here, never cleared, so a record that once held it
            // keeps it until overwritten by another failure.
            relearning.setRelearningFailedInfo(failedProgressInfo);
        }
        if (relearningProgressInfo != null) {
            relearning.setRelearningProgressInfo(relearningProgressInfo);
        }
        return relearning;
    }

    private void clearWorker() {
        steps.clear();
        relearnedProducts.clear();
    }

    private void flagNewProductsIfNeeded() {
        // The flag was fixed at the start of the run, so products already in persistence at that
        // time decide whether new ones are flagged.
        if (flagProductAsNew) {
            flagProductsAsNew(relearnedProducts);
            productService.updateDiscoveredProducts(relearnedProducts);
        }
    }

    private void flagProductsAsNew(Collection<Product> productsToFlag) {
        for (Product p : productsToFlag) {
            p.setNew(true);
        }
    }

    public void onFailure(Exception ex, String errorCode) {
        state = DiscoveryState.FAILED;
        // Reads the failed step's progress info; the FAILED event reports its step as an integer
        // value under relearningfailedstep.
        failedProgressInfo = currentStep.getProgressInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("errorCode", errorCode);
        // The error code is the exception code text for discovery exceptions and a fixed string
        // for any other exception.
        params.put("relearningfailedstep", failedProgressInfo.getRelearningStep().getIntValue());
        eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/FAILED", params));
        logger.error("Error calling step {}, aborting the process.", currentStep.getClass(), ex);
    }

    @Override
    protected void doHandleEvent(Event event) {
        // Only the media-disconnected topic is registered, but the topic is checked again before
        // stopping.
        if ("com/welvera/knxng/services/media/disconnected".equals(event.getTopic())) {
            stop();
        }
    }

    @Override
    public void stopScanning() {
        // Only scanning steps support this; any other current step, or none, makes the call do
        // nothing.
        if (currentStep instanceof ScanningStep) {
            ((ScanningStep) currentStep).stopScanning(true);
        }
    }

    @Override
    public void stop() {
        // Has effect only during a run; state is set to CANCELED and saved immediately, before
        // run() reaches terminateRelearning, which then posts the CANCELED event.
        if (this.state == DiscoveryState.RUNNING) {
            haltEverything = true;
            if (currentStep != null) {
                // Asks the running step to stop so that its call returns and the loop can see
                // haltEverything.
                currentStep.stop();
            }
            this.state = DiscoveryState.CANCELED;
            saveRelearningInConfiguration();
        }
    }

    public DiscoveryState getState() {
        return state;
    }

    @Override
    public MappableRelearning getRelearningInfo() {
        // While a step is set the record is composed from live fields without saving; otherwise
        // the stored record, possibly null, is returned.
        if (currentStep != null) {
            return getMappableRelearning();
        } else {
            return relearningDAO.get();
        }
    }

    @Override
    public void finishRelearning() {
        // Only a FINISHED run is moved back to IDLE and saved; calls in any other state are
        // ignored.
        if (DiscoveryState.FINISHED.equals(state)) {
            this.state = DiscoveryState.IDLE;
            saveRelearningInConfiguration();
        }
    }

    @Override
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        // The new count reaches a run in progress only when the current step is the TP channel
        // step; other steps keep the count they were built with.
        if (currentStep instanceof TpProductChannelRelearningStep) {
            ((TpProductChannelRelearningStep) currentStep).setThreadCount(threadCount);
        }

    }

    @Override
    public String getExclusiveOperationKey() {
        // The key is the class name, so every instance of this class shares the same exclusive
        // operation key.
        return this.getClass().getName();
    }

    protected void bindLocationsService(LocationsService locationsService) {
        this.locationsService = locationsService;
    }

    /**
     * Each unbind clears its field only if the service being removed is the one currently held, so
     * a replacement bound before the old one's unbind is kept.
     */
    protected void unbindLocationsService(LocationsService service) {
        if (this.locationsService == service) {
            this.locationsService = null;
        }
    }
    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        if (this.couplerService == service) {
            this.couplerService = null;
        }
    }
    protected void bindProductService(ProductMemoryService productService) {
        this.productService = productService;
    }

    protected void unbindProductService(ProductMemoryService service) {
        if (this.productService == service) {
            this.productService = null;
        }
    }
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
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
    protected void bindInitializerRelearningStepFactory(ComponentFactory initializerRelearningStepFactory) {
        this.initializerRelearningStepFactory = initializerRelearningStepFactory;
    }

    protected void unbindInitializerRelearningStepFactory(ComponentFactory factory) {
        if (this.initializerRelearningStepFactory == factory) {
            this.initializerRelearningStepFactory = null;
        }
    }
    protected void bindRfProductRelearningStepFactory(ComponentFactory rfProductRelearningStepFactory) {
        this.rfProductRelearningStepFactory = rfProductRelearningStepFactory;
    }

    protected void unbindRfProductRelearningStepFactory(ComponentFactory factory) {
        if (this.rfProductRelearningStepFactory == factory) {
            this.rfProductRelearningStepFactory = null;
        }
    }
    protected void bindTpProductChannelRelearningStepFactory(ComponentFactory tpProductChannelRelearningStepFactory) {
        this.tpProductChannelRelearningStepFactory = tpProductChannelRelearningStepFactory;
    }

    protected void unbindTpProductChannelRelearningStepFactory(ComponentFactory factory) {
        if (this.tpProductChannelRelearningStepFactory == factory) {
            this.tpProductChannelRelearningStepFactory = null;
        }
    }
    protected void bindRfProductChannelRelearningStepFactory(ComponentFactory rfProductChannelRelearningStepFactory) {
        this.rfProductChannelRelearningStepFactory = rfProductChannelRelearningStepFactory;
    }

    protected void unbindRfProductChannelRelearningStepFactory(ComponentFactory factory) {
        if (this.rfProductChannelRelearningStepFactory == factory) {
            this.rfProductChannelRelearningStepFactory = null;
        }
    }
    protected void bindGroupLinkRelearningStepFactory(ComponentFactory groupLinkRelearningStepFactory) {
        this.groupLinkRelearningStepFactory = groupLinkRelearningStepFactory;
    }

    protected void unbindGroupLinkRelearningStepFactory(ComponentFactory factory) {
        if (this.groupLinkRelearningStepFactory == factory) {
            this.groupLinkRelearningStepFactory = null;
        }
    }
    protected void bindConsolidationRelearningStepFactory(ComponentFactory consolidationRelearningStepFactory) {
        this.consolidationRelearningStepFactory = consolidationRelearningStepFactory;
    }

    protected void unbindConsolidationRelearningStepFactory(ComponentFactory factory) {
        if (this.consolidationRelearningStepFactory == factory) {
            this.consolidationRelearningStepFactory = null;
        }
    }
    protected void bindValidationRelearningStepFactory(ComponentFactory validationRelearningStepFactory) {
        this.validationRelearningStepFactory = validationRelearningStepFactory;
    }

    protected void unbindValidationRelearningStepFactory(ComponentFactory factory) {
        if (this.validationRelearningStepFactory == factory) {
            this.validationRelearningStepFactory = null;
        }
    }
    /**
     * The relearning DAO decides first-run detection, the persisted record and getRelearningInfo
     * when no step is set.
     */
    protected void bindRelearningDAO(RelearningDAO relearningDAO) {
        this.relearningDAO = relearningDAO;
    }

    protected void unbindRelearningDAO(RelearningDAO dao) {
        if (this.relearningDAO == dao) {
            this.relearningDAO = null;
        }
    }
    protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
        this.readyMultiModeService = readyMultiModeService;
    }

    /**
     * Clearing this field means a later successful run would have no ready-mode service to call.
     */
    protected void unbindReadyMultiModeService(ReadyMultiModeService service) {
        if (this.readyMultiModeService == service) {
            this.readyMultiModeService = null;
        }
    }
}
