/*
 * Writes a domain address over RF to one product, identified by its serial number. The individual
 * address comes from the previous step as the parameter and is sent together with the product. On
 * success that address is passed on to the next step; on failure the step returns null and reports
 * ERROR.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class WriteDomainAddressStep extends AbstractRequestAdressingRfWorkflowStep {
    
    private Product product;

    public WriteDomainAddressStep(String name, BundleContext bc,Product product,ConsumerManager cm) {
        super(name, bc,cm);
        this.product = product;
    }

    @Override
    public Object process(Object param) {

        setState(WorkflowStepState.PROCESSING);
        SerialNumber serialNumber = product.getSerialNumber();
        // The parameter must be an IndividualAddress or null. Any other type throws a
        // ClassCastException before any request is sent.
        IndividualAddress individualAddress = (IndividualAddress) param;
        Request request = RfRequestFactory.createWriteDomainAddressRfRequest(serialNumber, individualAddress,product);

        try {
            processRequestSynchronously(request, 90);
            setState(WorkflowStepState.SUCCESS);
            // The address is returned for use by later steps only when the write succeeded.
            return individualAddress;
        } catch ( RfException e) {
            setState(WorkflowStepState.ERROR);
            logger.error("Could not execute the createWriteDomainAddressRfRequest request.", e);
            // On failure, null is returned and the step state is ERROR.
            return null;
        }

    }

}
