/*
 * Passes every event it receives unchanged to the DD2DiscoveryStepImpl supplied at construction,
 * through that step's doHandleEvent.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import org.osgi.service.event.Event;

public class DD2DiscoveryStepEventHandler extends AbstractAsyncEventHandler {

	private DD2DiscoveryStepImpl step;

	public DD2DiscoveryStepEventHandler(DD2DiscoveryStepImpl dd2DiscoveryStepImpl) {
		super();
		this.step = dd2DiscoveryStepImpl;
	}

	@Override
	public void doHandleEvent(Event event) {
		step.doHandleEvent(event);
	}

}
