/*
 * Runs RF product discovery as a workflow step by delegating to an RfDiscoveryWorkflow. That
 * workflow is built at activation from the inherited product list, bundle context, individual
 * address repository and discovery progress info. beforeProcess sets the progress step to
 * RF_PRODUCT_DISCOVERY and resets the processed count. processList launches the workflow and
 * afterProcess runs the superclass finishing logic, each only while the KNX coupler reports itself
 * available. With no coupler, the step therefore neither launches discovery nor runs the
 * superclass after-processing.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.common.DiscoveryStepEnum;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.RfProductsDiscoveryService;
import com.welvera.easy.services.knx.rf.workflow.RfDiscoveryWorkflow;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.workflow.impl.AbstractGenericLinearWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowManager;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;

/**
 * Rf discovery service implementation
 */
@Component(factory = "RfProductsDiscoveryServiceFactory")
public class RfProductsDiscoveryServiceImpl extends AbstractGenericLinearWorkflowStep implements
    RfProductsDiscoveryService {
  /**
   * The Workflow to discover RF products
   */
  private WorkflowManager discoveryWorkFlow = null;
  /**
   * Queried in both processList and afterProcess to decide whether discovery work and its
   * completion run at all.
   */
  @Reference
  private KnxCouplerService couplerService;
  @Reference
  private IndividualAddressRepository individualAddressRepository;

  @Override
  protected void activate(ComponentContext componentContext, Map<String, Object> configurationProperties) {
    // The repository must already be bound here, because its current reference is handed to the
    // workflow constructor.
    super.activate(componentContext, configurationProperties);
    // RF discovery Workflow
    discoveryWorkFlow = new RfDiscoveryWorkflow(this.products, bc, individualAddressRepository, discoveryProgressInfo);
  }

  @Override
  protected void beforeProcess() {
    super.beforeProcess();

    discoveryProgressInfo.setDiscoveryStep(DiscoveryStepEnum.RF_PRODUCT_DISCOVERY);
    // Reset to zero on each run so that a count from an earlier discovery does not carry into this
    // one.
    discoveryProgressInfo.setProcessedProductsCount(0);
  }

  /**
   * Empty because discovery is not done per product; the workflow started in processList does all
   * the work.
   */
  @Override
  protected void process(ListIterator<Product> iter) {
  }

  @Override
  protected void processList(List<Product> products) {
    // Availability is checked again in afterProcess, so the two decisions can differ if the
    // coupler's state changes between the calls.
    if (couplerService.isCouplerAvailable()) {
      discoveryWorkFlow.launch();
    }
  }

  @Override
  protected String getEventPrefix() {
    return "com/welvera/knxng/services/product/RFDiscovery/";
  }

  @Override
  protected String getServiceDescription() {
    return "RF discovery";
  }

  @Override
  public DiscoveryProgressInfo getProgressInfo() {
    return discoveryProgressInfo;
  }

  @Override
  protected void afterProcess() {
    if (couplerService.isCouplerAvailable()) {
      super.afterProcess();
    }
  }

  protected void bindCouplerService(KnxCouplerService couplerService) {
    this.couplerService = couplerService;
  }

  protected void unbindCouplerService(KnxCouplerService couplerService) {
    if (this.couplerService == couplerService) {
      this.couplerService = null;
    }
  }

  protected void bindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
    this.individualAddressRepository = individualAddressRepository;
  }

  protected void unbindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
    if (this.individualAddressRepository == individualAddressRepository) {
      this.individualAddressRepository = null;
    }
  }


}
