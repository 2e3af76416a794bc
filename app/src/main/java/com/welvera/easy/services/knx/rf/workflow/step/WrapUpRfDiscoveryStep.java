/*
 * Ends one RF discovery pass and decides whether to run another. Each call to process merges the
 * products read in that pass into the shared products collection, updates the progress count, and
 * appends to newProductsFound whether the pass turned up any product unseen in this discovery run.
 * getNextStep then uses that history to loop back to STARTDISCOVERYAGAIN or move on. When it moves
 * on, it clears the per-run state so a later discovery starts fresh.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.google.common.collect.Iterables;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.workflow.RfDiscoveryConditions;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowStep;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.BundleContext;

public class WrapUpRfDiscoveryStep extends AbstractRequestWorkflowStep {

	private static final int NB_MIN_LOOP = 2;
	private static final int NB_MAX_LOOP = 64;
	
    /**
     * Caller-owned collection that gathers the results of every pass; its size is what is reported
     * as the progress count.
     */
    private Collection<Product> products;
    int nbResults;
    
    /**
     * Every product seen in the current discovery run, kept in a set so that a repeat sighting
     * does not count as new.
     */
    private Collection<Product> newProducts;
    
    /**
     * One entry per pass, in order: true when that pass enlarged newProducts. The first pass
     * always records true.
     */
    private List<Boolean> newProductsFound = new ArrayList<>();

    private DiscoveryProgressInfo discoveryProgressInfo;




    public WrapUpRfDiscoveryStep(String name, BundleContext bc, Collection<Product> products, ConsumerManager consumerManager,
            DiscoveryProgressInfo discoveryProgressInfo) {
        super(name, bc, consumerManager);
        this.products = products;
        this.discoveryProgressInfo = discoveryProgressInfo;

    }

    @Override
    public Object process(Object param) {

        setState(WorkflowStepState.PROCESSING);
        List<Product> readProducts = new ArrayList<>();
        if (param instanceof List) {
            // A non-list parameter leaves readProducts empty, and nbResults then keeps its
            // previous value.
            readProducts = (List<Product>) param;
            nbResults = readProducts.size();
        }

        if(newProducts == null){
            newProducts = new HashSet<>(readProducts);
            newProductsFound.add(true);
        } else {
            int size = newProducts.size();
            newProducts.addAll(readProducts);
            // Adding to the set grows it only for unseen products. For example, a set of size 3
            // plus a pass reading two known products stays at 3 and records false.
            newProductsFound.add(newProducts.size() > size);
        }
        logger.debug("newProductsFound : " + Iterables.getLast(newProductsFound));

       
        products.addAll(readProducts);
        discoveryProgressInfo.setDiscoveredProductsCount(products.size());
        setState(WorkflowStepState.SUCCESS);

        return null;
    }
    
    @Override
    public AbstractWorkflowStep getNextStep() {
    	
    	// Finishes only after at least two passes, and only if neither of the last two found
    	// anything new or 64 passes have already run. For example, the history true,false,false
    	// finishes after the third pass, while true,true starts discovery again.
    	if(!isFirstRun() && !isNeedRestartDiscovery()){
    		logger.debug("FINISH");
    		newProductsFound = new ArrayList<Boolean>();
            newProducts = null;
    		return super.getNextStep();
    	} else {
            logger.debug("STARTDISCOVERYAGAIN");
    		return getStep(RfDiscoveryConditions.STARTDISCOVERYAGAIN);
    	}
    	
    }

	/**
	 * get(size-2) is safe here because getNextStep only calls this once isFirstRun is false, which
	 * means at least two entries exist.
	 */
	private boolean isNeedRestartDiscovery() {
		return newProductsFound.size() < NB_MAX_LOOP && ( 
                                Iterables.getLast(newProductsFound) || 
                                newProductsFound.get(newProductsFound.size()-2) );
    }

    private boolean isFirstRun() {
		return newProductsFound.size() < NB_MIN_LOOP;
	}


}
