package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.osgi.fw.utils.services.ProviderTracker;

import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Service tracker.
 * Searches a provider for a given request depending on the supported requests.
 */
public class RequestProviderTracker extends ProviderTracker {

  /**
   * Constructor for RequestProviderTracker.
   *
   * @param bc
   */
  public RequestProviderTracker(final BundleContext bc) {
    super(bc);
  }

  /**
   * Return the provider for a given request type.
   *
   * @param requestType String : the type of the request
   * @return RequestProvider
   */
  public RequestProvider getRequestProvider(final String requestType) {
    // requestType is inserted into the LDAP filter as is, so it must not contain filter characters
    // such as '(', ')', '*' or '\'.
    return (RequestProvider) getProvider(RequestProvider.class, "(supportedRequests=" + requestType + ")");
  }

  /**
   * return all the request providers;
   *
   * @return List<RequestProvider>
   */
  public List<RequestProvider> getRequestProviders() {
    // A null filter selects every registered RequestProvider.
    return getProviders(RequestProvider.class, null);
  }

}
