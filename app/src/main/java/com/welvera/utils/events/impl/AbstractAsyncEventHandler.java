package com.welvera.utils.events.impl;

import com.welvera.utils.events.EventConsumerManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de base pour executer l'handler de maniere asynchrone.
 * <br>L'implementation d'un handler utilisant cette classe reduit le temps d'execution
 * du {@link AbstractAsyncEventHandler#handleEvent(Event)} au minimum tandis que le gros du traitement de l'evenement
 * se fait dans un autre {@link Thread}.<br>
 * L'utilisation d'une telle {@link EventHandler} permet de s'assurer que la priorisation des evenements
 * sera respectee.
 * <br>Note importante: le {@link Thread} utilisant cette classe ne doit pas appeler des services le liant
 * ainsi aux validate, bind of unbind.
 */
@Component
public abstract class AbstractAsyncEventHandler implements EventHandler {

	private final Logger log = LoggerFactory.getLogger(AbstractAsyncEventHandler.class);
	
	/**
	 * A handleEvent call longer than this many milliseconds is logged as an error. When the event
	 * is queued, only the time spent queuing is measured.
	 */
	private static final int ERROR_MAX_EVENT_TREATMENT_TIME_MS = 50;
	
	@Reference
	protected EventConsumerManager eventConsumerManager;

	/**
	 * Gere l'evenement.
	 * Dans le cas ou le {@link EventConsumerManager} n'est pas present,
	 * alors la methode s'execute de maniere synchrone en appelant
	 * {@link #doHandleEvent(Event)}, l'autre methode de traitment!
	 */
	protected abstract void doHandleEvent(Event event);

	/**
	 * Gere l'evenement en passant le traitement de l'evenement dans le {@link EventConsumerManager} qui
	 * est en charge de prioriser les evenements.<br>
	 * Dans le cas ou ce service manager est indisponible, le traitement de l'evenement est
	 * immediatement execute dans le {@link Thread} appelant cette methode!
	 */
	@Override
	public void handleEvent(Event event) {
		// This timing covers only the queuing step, or the whole treatment when no manager is
		// bound, so a slow doHandleEvent is reported only in that case.
		long time = System.currentTimeMillis();

		// Without a manager the event is treated on the calling thread, so the caller waits for
		// doHandleEvent to finish.
		if (eventConsumerManager != null) {
			eventConsumerManager.queue(this, event);
		} else {
			log.debug("no delegate handler for class {}", getClass());
			doHandleEvent(event);
		}
		
		long eventHandlingDuration = System.currentTimeMillis() - time;
		
		if(eventHandlingDuration > ERROR_MAX_EVENT_TREATMENT_TIME_MS) {
			log.error("Event handler "+ getClass() + " treatment of event " + event + " lasted "+eventHandlingDuration + " milliseconds.");
		}
	}

	protected void bindEventConsumerManager(EventConsumerManager eventConsumerManager) {
		this.eventConsumerManager = eventConsumerManager;
	}
	
	/**
	 * The reference is cleared only if it is the manager being unbound, so a newer manager bound
	 * before this call is kept.
	 */
	protected void unbindEventConsumerManager(EventConsumerManager eventConsumerManager) {
		if(this.eventConsumerManager == eventConsumerManager) {
			this.eventConsumerManager = null;
		}
	}
}
