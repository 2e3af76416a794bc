/*
 * Sends one set-pincode request to a single product, using the install pincode held by the coupler
 * service. process resolves the target address, builds the request and sends it through the
 * inherited synchronous request helper with 30 as the wait argument. An RfException sets ERROR and
 * keeps the exception as the failure reason. The step returns null in every case, so it passes no
 * data to the next step.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public final class RfDownloadSetPinCodeStep extends AbstractRequestAdressingRfWorkflowStep{
    
    private Product product;
    private KnxCouplerService couplerService;
    private IndividualAddress individualAddress;
    
    public RfDownloadSetPinCodeStep(String name, BundleContext bc, Product product,
            KnxCouplerService couplerService, IndividualAddress ia,
            ConsumerManager consumerManager) {
        super(name, bc, consumerManager);
        this.product = product;
        this.couplerService = couplerService;
        this.individualAddress = ia;
    }
    
    
    
    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);
        try {
            // With no product nothing is sent, yet the step still ends in SUCCESS.
            if (product != null){
                // The fallback address is written back to the field, so a later call to process
                // reuses it instead of reading the product again.
                if(individualAddress == null){
                    individualAddress = product.getIndividualAddress();
                }
                Request request = RfRequestFactory.createSetPincodeRequest(couplerService.getInstallPinCode(),
                        product, individualAddress);
                processRequestSynchronously(request, Integer.valueOf(30));
                logger.info("setPincodeStep OK");
            }
            setState(WorkflowStepState.SUCCESS);
        } catch (RfException e) {
            setState(WorkflowStepState.ERROR);
            getState().setFailureReason(e);
            logger.error("Could not execute the createPutRfProductsInProgModeRequest request", e);
        }
        return null;
    }

}
