/*
 * Assigns an individual address to one product over RF and returns that address to the next step.
 * With the repository constructor, the address is generated for RF and first checked for
 * availability with one request. With the pre-assigned constructor, generation and the
 * availability check are both skipped. The write request then sends the product's serial number,
 * the address and the product. getNextStep routes to ADDRESS_UNAVAILABLE when the most recent
 * availability check failed.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.workflow.RfAddressingConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import org.osgi.framework.BundleContext;

public class WriteIndividualAddressStep extends AbstractRequestAdressingRfWorkflowStep {

	private Product product;
	/**
	 * Set only by the first constructor. The second constructor leaves it null, which is why
	 * generation must happen only when no address was given.
	 */
	private IndividualAddressRepository individualAddressRepository;
	/**
	 * Stays null until an availability check has run, so the pre-assigned path never triggers the
	 * unavailable branch.
	 */
	private Boolean addressAvailable = null;
	/**
	 * Kept after a successful generation, so running the same instance again reuses this address
	 * without checking it again.
	 */
	private IndividualAddress individualAddress;

	public WriteIndividualAddressStep(String name, BundleContext bc, Product product,
			IndividualAddressRepository individualAddressRepository, ConsumerManager cm) {
		super(name, bc, cm);
		this.product = product;
		this.individualAddressRepository = individualAddressRepository;
	}

	public WriteIndividualAddressStep(String name, BundleContext bc, Product product,
	            IndividualAddress preAssignedAddress, ConsumerManager cm) {
		super(name, bc, cm);
		this.product = product;
		this.individualAddress = preAssignedAddress;
	}

	@Override
	public Object process(Object param) {

		setState(WorkflowStepState.PROCESSING);
		SerialNumber serialNumber = product.getSerialNumber();

		// A null address means none was pre-assigned and none survives from an earlier run.
		if (individualAddress == null) {

			try {
				individualAddress = individualAddressRepository.generateAddress(MediaType.RF);
			} catch (AddressingException e) {
				logger.error("Can't get IndividualAddress on product : " + product.toString() + ".", e);
				setState(WorkflowStepState.ERROR);
				return null;
			}

			Request requestAddressAvailable = RfRequestFactory.createIndividualAddressAvailableRfRequest(individualAddress);
			try {
				processRequestSynchronously(requestAddressAvailable, 30);
				setState(WorkflowStepState.SUCCESS);
				addressAvailable = true;

			} catch (RfException e) {
				logger.error("address {} not available", individualAddress, e);
				setState(WorkflowStepState.ERROR);
				addressAvailable = false;
				// The rejected address is cleared so the next run generates a new one rather than
				// reusing it.
				individualAddress = null;
				return null;
			}
		}

		Request request = RfRequestFactory.createWriteIndividualAddressRfRequest(serialNumber, individualAddress, product);

		try {
			processRequestSynchronously(request, 60);
			setState(WorkflowStepState.SUCCESS);
		} catch (RfException e) {
			setState(WorkflowStepState.ERROR);
			// A failed write clears the product's individual address.
			product.setIndividualAddress(null);
			logger.error("Could not write the individual adress.", e);
			product.setIndividualAddress(null);
			return null;
		}

		return individualAddress;
	}

	@Override
	public AbstractWorkflowStep getNextStep() {
		// Only an ERROR caused by an unavailable address takes the special branch. A failed write
		// or generation goes to the default next step unless an earlier availability check on this
		// instance failed.
		if (this.getState().equals(WorkflowStepState.ERROR) && addressAvailable != null && addressAvailable == false)
			return getStep(RfAddressingConditions.ADDRESS_UNAVAILABLE);
		return super.getNextStep();
	}
}
