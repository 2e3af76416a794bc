package com.welvera.easy.services.workflow;

import com.welvera.easy.product.Product;

import java.util.Collection;

import org.osgi.service.event.EventAdmin;

/**
 * This interface represents a discovery step, or msd, etc
 * A step can start, stop and execute any treatment on a product.
 *
 */
public interface ProductWorkflowStep extends LinearWorkflowStep {

    /**
     * Gives the products treated by the step
     *
     */
    Collection<Product> getProducts();

    /**
     * gives the event admin to notify any state change of the step.
     *
     */
    EventAdmin getEventAdmin();
}
