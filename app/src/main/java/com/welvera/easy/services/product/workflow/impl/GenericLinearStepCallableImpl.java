/*
 * Wraps any product workflow step as a callable that returns the step's products directly. Unlike
 * the event-based callables, call() waits for no event or state and reads whatever the step holds
 * at that moment.
 */
package com.welvera.easy.services.product.workflow.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.workflow.ProductWorkflowStep;

import java.util.Collection;
import java.util.concurrent.Callable;

public class GenericLinearStepCallableImpl<T extends ProductWorkflowStep> implements Callable<Collection<Product>> {



	private T stepService ; 

	public GenericLinearStepCallableImpl(T stepService){
		this.stepService = stepService;
	}

	@Override
	public Collection<Product> call() throws AddressingException {
		return stepService.getProducts(); //TODO block until is completly done
	}

}
