package com.welvera.easy.services.rf;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.osgi.fw.utils.workflow.WorkflowResponse;

/**
 * Workflow service for RF media
 */
public interface RfWorkflowService {


    /**
     * Launches download and addressing for rfProduct at individualAddress; the boolean reports the
     * workflow outcome.
     */
    boolean launchRfDownloadAddressingWorkflow(IndividualAddress individualAddress, Product rfProduct);


    /**
     * Launches a reset check for a product known only by its serial number.
     */
    boolean launchRfCheckResetWorkflow(SerialNumber serialNumber);

    /**
     * Reset on a product in a group
     *
     * @param individualAddress (could be null)
     * @param productSerial     (mandatory)
     * @param isKo              flag for knx committed
     * @return
     */
    boolean launchRfResetWorkflow(IndividualAddress individualAddress, SerialNumber productSerial, boolean isKo);

    /**
     * Reset on a product ungrouped and without knowing it
     * @return
     */
    WorkflowResponse launchRfResetWorkflowUnknownProduct();

}
