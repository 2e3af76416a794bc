/*
 * Creates the links of one group link as a task that can run on another thread, in two stages.
 * Stage one asks the worker to create the links from the given inputs to the given outputs. Stage
 * two has the request manager add address and translation to the linked RF channels of the inputs.
 * The manager is flushed after each stage. A group-link or addressing failure is logged and
 * reported by posting a failure event.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.address.LinkRequestManagerWithPersistence;
import com.welvera.easy.services.link.LinkAddressingWorker;

import java.util.Collection;
import java.util.HashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateLinksRunnable implements Runnable {
	Logger logger = LoggerFactory.getLogger(getClass());

	private GroupLink groupLink;
	private LinkAddressingWorker linkAddressingWorker;
	/**
	 * Used by both stages, so the second stage works on the same input ids as link creation.
	 */
	private Collection<Long> inputs;
	private Collection<Long> outputs;
	private LinkRequestManagerWithPersistence linkRequestManager;
	private EventAdmin eventAdmin;

	public CreateLinksRunnable(LinkAddressingWorker linkAddressingWorker, GroupLink groupLink, Collection<Long> inputs,
			Collection<Long> outputs, LinkRequestManagerWithPersistence linkRequestManager, EventAdmin eventAdmin) {
		this.groupLink = groupLink;
		this.linkAddressingWorker = linkAddressingWorker;
		this.inputs = inputs;
		this.outputs = outputs;
		this.linkRequestManager = linkRequestManager;
		this.eventAdmin = eventAdmin;
	}

	@Override
	public void run() {
		try {
			linkAddressingWorker.createLinksOfGroupLink(groupLink, inputs, outputs);
			// Flushing here lets the address stage start only after the link requests have been
			// flushed.
			linkRequestManager.flush();
			linkRequestManager.addAddressAndTranslationToLinkedRfChannels(inputs);
			linkRequestManager.flush();
		} catch (GroupLinkException | AddressingException e) {
			logger.error("Error while creating group links {}", groupLink.getId(), e);
			// The event carries an empty property map, so listeners get only the topic and not the
			// group link id.
			eventAdmin.postEvent(new Event(LinkConstants.GROUP_LINK_FAILED_TOPIC.getValue(), new HashMap<String, Object>()));
		}
	}

}
