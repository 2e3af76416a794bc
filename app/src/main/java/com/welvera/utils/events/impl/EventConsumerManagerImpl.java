/*
 * Dispatches in two stages: the inherited queue puts pairs on this instance's own queue, and its
 * thread passes each pair in handleEvent to one of two EventConsumerImpl instances chosen by
 * topic. The bus frame topic goes to busEventsHandler and every other topic goes to
 * txa100EventsHandler. Each of these has its own queue and thread, started on its first queue
 * call, so slow handlers don't delay bus frames. activate must run before any event is dispatched.
 */
package com.welvera.utils.events.impl;

import com.welvera.utils.events.EventConsumer;
import com.welvera.utils.events.EventConsumerManager;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;

@Component
@Service(EventConsumerManager.class)
public class EventConsumerManagerImpl extends AbstractEventConsumer implements EventConsumerManager {
  
	protected static final String BUS_FRAME_EVENT = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";
	private EventConsumer txa100EventsHandler;
	private EventConsumer busEventsHandler;
	
	@Activate
	protected void activate(){
		txa100EventsHandler = new EventConsumerImpl();
		busEventsHandler = new EventConsumerImpl();
	}
	
	@Deactivate
	protected void deactivate(){
		// Stopping the dispatching thread first means nothing is passed on to consumers that are
		// being stopped.
		stop(); // l'event consumer manager
		if(txa100EventsHandler != null) {
			txa100EventsHandler.stop();
			txa100EventsHandler = null;
		}
		if(busEventsHandler != null) {
			busEventsHandler.stop();
			busEventsHandler = null;
		}
	}
	
	@Override
	protected void handleEvent(EventAndHandler poll) {
		// Null when the poll waited a second with nothing queued.
		if(poll != null) {
			if(isBusPriority(poll.getEvent())) {
				busEventsHandler.queue(poll.getHandler(), poll.getEvent());
			} else {
				txa100EventsHandler.queue(poll.getHandler(), poll.getEvent());				
			}
		}
	}
	
	/**
	 * Bus frame events are dispatched to their own consumer.
	 */
	private boolean isBusPriority(Event event) {
		// Exact string match, so sub-topics are not treated as bus frames.
		return BUS_FRAME_EVENT.equals(event.getTopic());
	}
}
