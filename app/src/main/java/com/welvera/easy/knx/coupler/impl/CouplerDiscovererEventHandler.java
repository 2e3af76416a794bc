/*
 * Collects KNX frame events sent to this device during a coupler discovery, with a timer ending
 * the wait. startListening registers the handler for frame events under a filter and arms timer id
 * 0. Each matching event is stored and pushes both timers back, so the shared timerListener is
 * notified only after events pause. stopListening unregisters, and getEventsReceived hands out a
 * copy of what was gathered.
 */
package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CouplerDiscovererEventHandler extends AbstractAsyncEventHandler {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Milliseconds the first timer waits for a reply, as logged in startListening; after an event
	 * the wait becomes 1000.
	 */
	private static final long MAX_WAIT_WHITHOUT_EVENT = 3000;

	private final BundleContext bc;
	
	private ServiceRegistration servRegistration;
	
	private final Collection<Event> eventsReceived = new ArrayList<Event>();
	
	private final KnxMediaService knxMediaService;
	
	private TimerListener timerListener;
	private Timer timer;
	
	public CouplerDiscovererEventHandler(BundleContext bc, KnxMediaService knxMediaService, TimerListener timerListener, Timer timer) {
		super();
		this.bc = bc;
		this.knxMediaService = knxMediaService;
		this.timerListener = timerListener;
		this.timer = timer;
	}

	public void startListening(){
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		String[] topics = {"com/zalnoren/mbs/services/knx/layerData/FrameEvent"};
		dict.put(EventConstants.EVENT_TOPIC, topics);
		StringBuilder filtersb = new StringBuilder();
		// Builds a filter of the form (&(target=<local physical address>)(apci=987)), so only
		// frames addressed to this device with that apci value reach doHandleEvent.
		filtersb.append("(&" + "(" + "target" + "=" +knxMediaService.getPhysicalAddress().getAddress() + ")" 
							+ "(" + "apci" + "=" + 987 + ")" 
							+ ")");
		dict.put(EventConstants.EVENT_FILTER, filtersb.toString());
		
		// Cleared before registering so events from an earlier run are not mixed in.
		eventsReceived.clear();
		servRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
		timer.addNotifyListener(timerListener, 
				1, 0, MAX_WAIT_WHITHOUT_EVENT, 0);
		logger.debug("Start timer of coupler's discovery for : " + MAX_WAIT_WHITHOUT_EVENT);

	}
	
	public void stopListening(){
		// The null check and reset make a second call do nothing but log.
		if(servRegistration != null){
			servRegistration.unregister();
			servRegistration = null;
		}
		logger.debug("Coupler discovery stop listening...");
	}
	
	public Collection<Event> getEventsReceived() {
		// A copy, so the caller's list does not change as further events arrive.
		return new ArrayList<Event>(eventsReceived);
	}

	@Override
	public void doHandleEvent(Event event) {
		
		eventsReceived.add(event);
		logger.debug("rearm timer of coupler's discovery for : " + 1000);
		// rearm the inactivity timer (id 0) and the overall discovery timer (id 1)
		timer.removeListener(timerListener, 0);
		// On every event timer id 0 moves 1000 ms out and timer id 1 moves 30000 ms out, so both
		// count from the latest frame.
		timer.addNotifyListener(timerListener, 
				1, 0, 1000, 0);
		timer.removeListener(timerListener, 1);
		timer.addNotifyListener(timerListener, 
				1, 1, 30000, 1);
		

	}

}
