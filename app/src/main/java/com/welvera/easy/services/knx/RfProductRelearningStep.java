/*
 * Runs RF product relearning as one step of a linear workflow by handing the work to an
 * RfRelearningWorkflow. activate builds that workflow from the inherited products list, bundle
 * context, event admin and progress info, plus the four injected services. beforeProcess marks
 * progress as RF_SCANNING, and processList launches the workflow instead of handling products one
 * at a time, which is why the per-item hook is empty. stop halts the workflow before stopping the
 * step itself. The services must be bound before activate, because their current references are
 * passed to the workflow constructor.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.common.DiscoveryState;
import com.welvera.easy.common.RelearningStepEnum;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.knx.rf.workflow.RfRelearningWorkflow;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.relearning.RelearningStep;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowManager;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;

/**
 * RF product relearning step. The whole process is run by an
 * {@link RfRelearningWorkflow}; {@link RfProductRelearningStep#stop()} aborts it.
 */
@Component(factory = "RfProductRelearningStepFactory")
public class RfProductRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {

  /** Workflow */
  private RfRelearningWorkflow relearningWorkFlow = null;

  /** Coupler Service */
  @Reference
  private KnxCouplerService couplerService;

  /** Product memory service */
  @Reference
  private ProductMemoryService productService;
  /** Catalog Service */
  @Reference
  private CatalogService catalogService;
  /** Asynchronous channels creation & initialization service */
  @Reference
  private ProductChannelsCreator asynchronousChannelCreator;

  /**
   * Builds a fresh workflow on each activation, after the superclass activation, from whatever
   * service references the fields hold at this moment.
   */
  @Override
  protected void activate(ComponentContext componentContext, Map<String, Object> configurationProperties) {
    super.activate(componentContext, configurationProperties);

    // Relearning Workflow
    relearningWorkFlow = new RfRelearningWorkflow(products, bc, couplerService, eventAdmin, productService,
        catalogService, asynchronousChannelCreator, relearningProgressInfo);
  }

  @Override
  protected String getServiceDescription() {
    return "Product Relearning Process - relearning RF";
  }

  @Override
  protected String getEventPrefix() {
    return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/";
  }

  /**
   * Left empty because products are not handled one by one here; the workflow launched from
   * processList covers the whole list.
   */
  @Override
  protected void process(ListIterator<Product> iter) {
  }

  /**
   * Launches the workflow built in activate, which was given the step's products field at
   * construction.
   */
  @Override
  protected void processList(List<Product> products) {
    relearningWorkFlow.launch();
  }

  /**
   * Get the relearning workflow
   * 
   * @return the workflow
   */
  public WorkflowManager getRelearningWorkFlow() {
    // Null until activate has run, since the field starts as null and is only assigned there.
    return relearningWorkFlow;
  }

  /**
   * Stops the relearning workflow, then the step itself.
   */
  @Override
  public DiscoveryState stop() {
    // Stop all continuing "threads" if any
    relearningWorkFlow.stop();

    // The workflow is stopped first, so its running work is asked to end before the step reports
    // its own stopped state.
    return super.stop();
  }

  /**
   * 
   * @return the relearning progress info of this step
   */
  @Override
  public RelearningProgressInfo getProgressInfo() {
    return relearningProgressInfo;
  }

  @Override
  protected void beforeProcess() {
    super.beforeProcess();
    // Runs after the superclass preparation, so progress reports RF_SCANNING from the start of
    // this step.
    relearningProgressInfo.setRelearningStep(RelearningStepEnum.RF_SCANNING);
  }

  protected void bindCouplerService(KnxCouplerService couplerService) {
    this.couplerService = couplerService;
  }

  /**
   * Clears the field only when the departing service is the one currently held, so a late unbind
   * of an old instance does not drop a newly bound one.
   */
  protected void unbindCouplerService(KnxCouplerService couplerService) {
    if (this.couplerService == couplerService) {
      this.couplerService = null;
    }
  }

  protected void bindProductService(ProductMemoryService productService) {
    this.productService = productService;
  }

  protected void unbindProductService(ProductMemoryService productService) {
    if (this.productService == productService) {
      this.productService = null;
    }
  }

  protected void bindCatalogService(CatalogService catalogService) {
    this.catalogService = catalogService;
  }

  protected void unbindCatalogService(CatalogService catalogService) {
    if (this.catalogService == catalogService) {
      this.catalogService = null;
    }
  }

  protected void bindAsynchronousChannelCreator(ProductChannelsCreator asynchronousChannelCreator) {
    this.asynchronousChannelCreator = asynchronousChannelCreator;
  }

  protected void unbindAsynchronousChannelCreator(ProductChannelsCreator asynchronousChannelCreator) {
    if (this.asynchronousChannelCreator == asynchronousChannelCreator) {
      this.asynchronousChannelCreator = null;
    }
  }

}
