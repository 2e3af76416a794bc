/*
 * Declares the persisted store of request-response messages: all messages, the subset that are
 * requests, the requests still waiting, and a property update addressed by package path and
 * network id.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.entity.AbstractMessage;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.configtree.Configuration;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;

import java.util.List;

public interface RequestsConfiguration extends Configuration<AbstractMessage> {

  public List<AbstractMessage> getAll();

  public List<Request> getWaitingRequests();

  public List<Request> getRequests();

  public void updateProperty(String packagePath, Long idENetwork, String key, Object value) throws ConfigurationException;

}
