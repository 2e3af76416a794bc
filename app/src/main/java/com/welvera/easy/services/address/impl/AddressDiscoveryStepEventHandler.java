/*
 * Passes each event it receives straight to the AddressDiscoveryStepImpl given at construction,
 * which holds all the addressing state.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;

public class AddressDiscoveryStepEventHandler extends AbstractAsyncEventHandler {

	private AddressDiscoveryStepImpl step;

	public AddressDiscoveryStepEventHandler(AddressDiscoveryStepImpl addressDiscoveryStepImpl) {
		super();
		this.step = addressDiscoveryStepImpl;
	}

	@Override
	public void doHandleEvent(Event event) {
		step.doHandleEvent(event);
	}

}
