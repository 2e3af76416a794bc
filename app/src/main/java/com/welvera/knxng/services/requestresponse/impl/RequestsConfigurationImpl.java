/*
 * Rebuilds message entities from the persistence tree on each call. getAll reads the "Messages"
 * entities keyed by id and builds each one through MessageFactory; getRequests filters that list
 * to requests, and getWaitingRequests filters those to the WAIT state. Nothing is cached, so every
 * call rereads the persisted entities.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.AbstractMessage;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.factory.MessageFactory;
import com.welvera.osgi.fw.persistence.service.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(RequestsConfiguration.class)
public class RequestsConfigurationImpl extends AbstractConfiguration<AbstractMessage> implements RequestsConfiguration {

  Logger logger = LoggerFactory.getLogger(this.getClass());

  @Override
  public List<AbstractMessage> getAll() {
    final List<AbstractMessage> messageList = new ArrayList<>();
    final Map<String, Map<String, Object>> entitiesMap = configTreePersistenceService.getAllEntities("Messages");
    for (final Map.Entry<String, Map<String, Object>> messageMapEntry : entitiesMap.entrySet()) {
      Long messageId = null;
      // A key that does not parse as a long, such as "abc", is logged and skipped instead of
      // failing the whole list.
      try {
        messageId = Long.parseLong(messageMapEntry.getKey());
      } catch (final NumberFormatException ex) {
        logger.error("Could not instantiate the message because its id is not a long: {}", messageMapEntry.getKey());
        continue;
      }
      // The parsed id is put into the entry's property map before creation, so the factory also
      // sees it as the "id" property.
      messageMapEntry.getValue().put("id", messageId);
      final AbstractMessage message = MessageFactory.createMessage(messageMapEntry.getValue(), messageId);
      // A null from the factory is left out, so the list can hold fewer messages than there are
      // entities.
      if (message != null) {
        messageList.add(message);
      }
    }
    return messageList;
  }

  @Override
  public List<Request> getRequests() {
    final List<Request> requests = new ArrayList<>();
    final List<AbstractMessage> messages = getAll();
    for (final AbstractMessage abstractMessage : messages) {
      if (abstractMessage.isRequest()) {
        // The cast assumes isRequest() is true only for Request instances.
        requests.add((Request) abstractMessage);
      }
    }
    return requests;
  }

  @Override
  public List<Request> getWaitingRequests() {
    final List<Request> waitingRequests = new ArrayList<>();
    final List<Request> requests = getRequests();
    for (final Request request : requests) {
      // Calling equals on the constant means a request whose state is null is skipped, not failed.
      if (MessageState.WAIT.equals(request.getState())) {
        waitingRequests.add(request);
      }
    }
    return waitingRequests;
  }

  /**
   * Events reaching this configuration are ignored.
   */
  @Override
  protected void doHandleEvent(final Event event) {

  }

}
