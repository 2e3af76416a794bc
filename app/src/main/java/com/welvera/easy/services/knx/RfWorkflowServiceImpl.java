/*
 * Launches RF workflows for products (download addressing, check reset, reset, and reset of an
 * unknown product). Each launch method builds a new workflow object, runs it at once and returns
 * its result. All but one reduce the response to a success flag. Every workflow gets the bundle
 * context captured in activate, so activation must come before any launch. Only the
 * download-addressing workflow also receives the KNX coupler service.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.knx.rf.workflow.RfCheckResetWorkflow;
import com.welvera.easy.services.knx.rf.workflow.RfDownloadAddressingWorkflow;
import com.welvera.easy.services.knx.rf.workflow.RfResetWorkflow;
import com.welvera.easy.services.knx.rf.workflow.RfResetWorkflowUnknownProduct;
import com.welvera.easy.services.rf.RfWorkflowService;
import com.welvera.osgi.fw.utils.workflow.WorkflowResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Implementation of {@link RfWorkflowService}.
 * 
 */
@Component
@Service
public class RfWorkflowServiceImpl implements RfWorkflowService {

	@Reference
	private KnxCouplerService couplerService;

	/**
	 * Set only in activate; it stays null until the component is activated, and any workflow built
	 * before then receives null.
	 */
	private BundleContext bundleContext;

	/**
	 * Activation.
	 *
	 * @param componentContext the {@link ComponentContext}.
	 */
	@Activate
	protected void activate(ComponentContext componentContext) {
		this.bundleContext = componentContext.getBundleContext();
	}

	/** {@inheritDoc} */
	public boolean launchRfDownloadAddressingWorkflow(IndividualAddress addr, Product product) {
		// A new workflow is created on each call, so no workflow state carries over between
		// launches.
		RfDownloadAddressingWorkflow rfDownloadWorkflow = new RfDownloadAddressingWorkflow(this.couplerService, product, this.bundleContext, addr);
		return rfDownloadWorkflow.launch().isSuccess();
	}

    public boolean launchRfCheckResetWorkflow(SerialNumber serialNumber) {
        RfCheckResetWorkflow rfCheckResetWorkflow = new RfCheckResetWorkflow(this.bundleContext,serialNumber);
        return rfCheckResetWorkflow.launch().isSuccess();
    }

    /** {@inheritDoc} */
    @Override
    public boolean launchRfResetWorkflow(IndividualAddress ia, SerialNumber serialNumber, boolean checkReset) {

        RfResetWorkflow rfResetWorkflow = new RfResetWorkflow(this.bundleContext,ia, serialNumber, checkReset);
        return rfResetWorkflow.launch().isSuccess();
    }

	/** {@inheritDoc} */
	@Override
	public WorkflowResponse launchRfResetWorkflowUnknownProduct() {
		// The full WorkflowResponse is returned here rather than a boolean, so callers can see
		// more than success or failure.
		RfResetWorkflowUnknownProduct workflow = new RfResetWorkflowUnknownProduct(this.bundleContext);
		return workflow.launch();
	}

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService couplerService) {
        // Cleared only when the departing instance is the one held, so a replacement bound before
        // the old one is unbound is kept.
        if (this.couplerService == couplerService) {
            this.couplerService = null;
        }
    }
}
