/*
 * Drives RF relearning in two phases. The first searches with the temporary pin code, reads the
 * results and runs the pin-code-to-temp step, looping back to its own search on
 * STARTDISCOVERYAGAIN. The second searches with the coupler's installation pin code, reads results
 * and serial numbers, sets temporary then actual pin codes (able to loop back to the second
 * search), creates channels and ends by loading translations. Each wired ONERROR goes to the
 * discovery error step; stopping launches RfCancelRelearningWorkflow, and getNewProducts reports
 * relearned products not already known.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningCreateChannelsStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningDiscoveryErrorStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningLoadTranslationsStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningReadResultsStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningReadSerialNumberStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningSetPinCodeStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningSetPinCodeToTempStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningSetTemporaryPinCodeStep;
import com.welvera.easy.services.knx.rf.workflow.step.RfRelearningStartSearchStep;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.easy.services.workflow.RfRelearningConditions;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfRelearningWorkflow extends AbstractRequestWorkflowManager
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private AbstractWorkflowStep start;
    /**
     * bc and couplerService are kept only so afterStop can build the cancel workflow with the same
     * context and coupler.
     */
    private BundleContext bc;
    private KnxCouplerService couplerService;
    /**
     * Set shared by the serial number, pin code and channel steps, which getNewProducts filters.
     * It is separate from the relearnedProducts collection passed in, which only the translation
     * and error steps receive.
     */
    private Collection<Product> relearnedRfProducts;
    private ProductMemoryService productService;

    public RfRelearningWorkflow(Collection<Product> relearnedProducts, BundleContext bc, KnxCouplerService couplerService, EventAdmin eventAdmin, ProductMemoryService productService, CatalogService catalogService,
	    ProductChannelsCreator acc, RelearningProgressInfo relearningProgressInfo)
    {
	super(bc);
	this.bc = bc;
	this.couplerService = couplerService;

	// A HashSet, so a product already in it is not added twice, as judged by Product's equals and
	// hashCode.
	relearnedRfProducts = new HashSet<Product>();
	this.productService = productService;
	
	start = new RfRelearningStartSearchStep("set Filters and start Rf Relearning", bc, couplerService, consumerManager, KnxCommunicationConstants.TEMPORARY_PINCODE);

	AbstractWorkflowStep readResultsTemporary = new RfRelearningReadResultsStep("read Relearning RF results", bc, consumerManager);
	AbstractWorkflowStep setActualPinCodeToTemp = new RfRelearningSetPinCodeToTempStep("set pincode to products", bc, couplerService, consumerManager);

	// The installation pin code is read from the coupler once, here at construction, not when the
	// step runs.
	AbstractWorkflowStep searchProducts = new RfRelearningStartSearchStep("set Filters and start Rf Relearning", bc, couplerService, consumerManager, couplerService.getInstallPinCode());
	AbstractWorkflowStep readResults = new RfRelearningReadResultsStep("read Relearning RF results", bc, consumerManager);
	AbstractWorkflowStep readSerialNumber = new RfRelearningReadSerialNumberStep("read SerialNumber", bc, relearnedRfProducts, eventAdmin, consumerManager);
	
	AbstractWorkflowStep setTemporaryPinCode = new RfRelearningSetTemporaryPinCodeStep("set temporary pincode to products", bc, relearnedRfProducts, consumerManager);
	AbstractWorkflowStep setActualPinCode = new RfRelearningSetPinCodeStep("set pincode to products", bc, relearnedRfProducts, couplerService, consumerManager);

	AbstractWorkflowStep createChanelsStep = new RfRelearningCreateChannelsStep("createChannels of products", bc, relearnedRfProducts, catalogService, consumerManager, acc, productService,
		relearningProgressInfo);
	// The translation step ends the success path and gets the caller's relearnedProducts, not
	// relearnedRfProducts; it and the error step have no outgoing transitions.
	AbstractWorkflowStep end = new RfRelearningLoadTranslationsStep("load translations from coupler", bc, eventAdmin, relearnedProducts, consumerManager);
	AbstractWorkflowStep errorStep = new RfRelearningDiscoveryErrorStep("error on discovery", bc, consumerManager, relearnedProducts);

	start.on(RfRelearningConditions.ONSUCCESS, readResultsTemporary);
	start.on(RfRelearningConditions.ONERROR, errorStep);
	readResultsTemporary.on(RfRelearningConditions.ONSUCCESS, setActualPinCodeToTemp);
	readResultsTemporary.on(RfRelearningConditions.ONERROR, errorStep);
	// Loops phase one: the pin-code-to-temp step can restart the temporary-pin search before
	// moving on.
	setActualPinCodeToTemp.on(RfRelearningConditions.STARTDISCOVERYAGAIN, start);
	setActualPinCodeToTemp.on(RfRelearningConditions.ONSUCCESS, searchProducts);
	setActualPinCodeToTemp.on(RfRelearningConditions.ONERROR, errorStep);
	searchProducts.on(RfRelearningConditions.ONSUCCESS, readResults);
	searchProducts.on(RfRelearningConditions.ONERROR, errorStep);
	readResults.on(RfRelearningConditions.ONSUCCESS, readSerialNumber);
	readResults.on(RfRelearningConditions.ONERROR, errorStep);
	readSerialNumber.on(RfRelearningConditions.ONSUCCESS, setTemporaryPinCode);
	readSerialNumber.on(RfRelearningConditions.ONERROR, errorStep);
	// Loops phase two back to the installation-pin search rather than to the very first step.
	setTemporaryPinCode.on(RfRelearningConditions.STARTDISCOVERYAGAIN, searchProducts);
	setTemporaryPinCode.on(RfRelearningConditions.ONSUCCESS, setActualPinCode);
	setTemporaryPinCode.on(RfRelearningConditions.ONERROR, errorStep);
	setActualPinCode.on(RfRelearningConditions.ONSUCCESS, createChanelsStep);
	setActualPinCode.on(RfRelearningConditions.ONERROR, errorStep);
	createChanelsStep.on(RfRelearningConditions.ONSUCCESS, end);
	createChanelsStep.on(RfRelearningConditions.ONERROR, errorStep);
    }

    /**
     * @return la liste des nouveaux produits
     */
    public Collection<Product> getNewProducts()
    {
	// Builds a fresh list on each call, keeping relearned products whose individual address the
	// product service does not already report as found; an empty relearned set yields an empty
	// list.
	Collection<Product> newRelearnedProducts = new ArrayList<Product>();
	for (Product product : relearnedRfProducts)
	{
	    if (!productService.isProductAlreadyFound(product.getIndividualAddress()))
	    {
		newRelearnedProducts.add(product);
	    }
	}
	return newRelearnedProducts;
    }

    @Override
    public AbstractWorkflowStep getFirstStep()
    {
	return start;
    }

    // runs the cancel relearning workflow once this workflow is stopped
    @Override
    protected void afterStop()
    { 
	// The cancel workflow is built from the fields kept at construction, and a failed result is
	// only logged, not thrown.
	RfCancelRelearningWorkflow cancelWorkflow = new RfCancelRelearningWorkflow(bc, couplerService);
	if (!cancelWorkflow.launch().isSuccess())
	{
	    logger.error("error while canceling RF relearning");
	}
    }

}
