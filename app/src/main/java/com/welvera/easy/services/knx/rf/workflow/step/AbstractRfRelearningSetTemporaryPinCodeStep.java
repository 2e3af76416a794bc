/*
 * Base for relearning steps that run repeatedly in a loop with discovery. Each process call merges
 * the relearned products into a set of every product seen so far, records whether that call added
 * any new product, and passes the call's own products to processProducts. getNextStep reads that
 * history to choose between restarting discovery and leaving the loop through the relearning
 * success or error transition. The history is kept in instance fields, so counting only works when
 * the same step object is reused across iterations.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.google.common.collect.Iterables;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.workflow.RfRelearningConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.BundleContext;

public abstract class AbstractRfRelearningSetTemporaryPinCodeStep extends
		AbstractRequestRelearnRfWorkflowStep {

	protected static final int NB_MIN_LOOP = 2;
	protected static final int NB_MAX_LOOP = 64;
	int nbResults;
	private Collection<Product> newProducts;
	/**
	 * Holds one entry per process call, telling whether that call grew the set of known products.
	 */
	private List<Boolean> newProductsFound = new ArrayList<Boolean>();

	public AbstractRfRelearningSetTemporaryPinCodeStep(String name,
			BundleContext bc, ConsumerManager consumerManager) {
		super(name, bc, consumerManager);
	}
		
	@Override
	@SuppressWarnings("unchecked")
	public Object process(Object parameter) {
		setState(WorkflowStepState.PROCESSING);
		
		List<Product> relearnedProducts = null;
		
		if (parameter instanceof List<?>) { //relearned products
			relearnedProducts = (List<Product>)parameter;
			nbResults = relearnedProducts.size();
		}
		
		//manage setTemporaryPinCode loop and results
		if (null == newProducts) {
			
			// On the first call the set is initialised and true is recorded, which forces at least
			// one more round because a finish needs two entries.
			newProducts = relearnedProducts == null ? new HashSet<Product>() : new HashSet<Product>(relearnedProducts);
			newProductsFound.add(true); //first loop needs to be executed at least two times
		} else {
			
			int size = newProducts.size();
			if (relearnedProducts != null) {
				newProducts.addAll(relearnedProducts);
			}
			// Example: the set holds 3 products and the call brings 2, one of them already known;
			// the size becomes 4, which is more than 3, so true is recorded. Duplicates under
			// Product equality add nothing.
			newProductsFound.add(newProducts.size() > size ? true : false);
		}
		logger.debug("newProductsFound : " + Iterables.getLast(newProductsFound));
		
		if (!CollectionUtils.isNullOrEmpty(relearnedProducts)) {
			this.processProducts(relearnedProducts);
		}
		setState(WorkflowStepState.SUCCESS);
		return parameter;
	}
	
	abstract void processProducts(List<Product> products);
	
	@Override
	public AbstractWorkflowStep getNextStep() {
		
		// Trace of the history: [true] is a first run and restarts; [true,false] restarts because
		// the entry before the last is true; [true,false,false] finishes. Two rounds in a row
		// without new products end the loop, and so does reaching 64 entries.
		if (!isFirstRun() && !isNeedRestartDiscovery()) {
			logger.debug("FINISH");
			return super.getNextStep();
		} else {
			logger.debug("STARTDISCOVERYAGAIN");
			return getStep(RfRelearningConditions.STARTDISCOVERYAGAIN);
		}
	}

	/**
	 * get(size - 2) is the second-to-last entry. This is in range because getNextStep checks
	 * isFirstRun first, and that guarantees at least two entries.
	 */
	private boolean isNeedRestartDiscovery() {
		// restart while one of the last two loops found new products, up to NB_MAX_LOOP loops
		return newProductsFound.size() < NB_MAX_LOOP && (Iterables.getLast(newProductsFound) || newProductsFound.get(newProductsFound.size() - NB_MIN_LOOP));
	}

	private boolean isFirstRun() {
		return newProductsFound.size() < NB_MIN_LOOP;
	}
}
