package com.welvera.utils.events.impl;

import com.welvera.utils.events.EventConsumer;

/**
 * Implementation de la methode de traitement des {@link EventAndHandler}
 * permettant d'invoquer la methode de traitement de l'{@link EventAndHandler}.
 * In the meantime a check is performed on the content of the {@link EventAndHandler}.
 */
public class EventConsumerImpl extends AbstractEventConsumer implements EventConsumer {

	@Override
	protected void handleEvent(EventAndHandler poll) {
		// A null poll means the one-second wait timed out. Incomplete pairs are dropped quietly
		// and the worker thread keeps running.
		if(poll != null && poll.getHandler() != null && poll.getEvent() != null) {
			// il s'agit de la methode de traitement simple de l'evenement = type de traitement synchrone
			poll.getHandler().doHandleEvent(poll.getEvent());
		}
	}
}
