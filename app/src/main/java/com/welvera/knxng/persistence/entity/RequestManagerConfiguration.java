/*
 * Holds the request processing mode and converts it to and from a property map for persistence.
 * toMap writes the mode's integer value under "ProcessMode", and fromMap reads it back through
 * RequestProcessingMode.getEnum. getConfigurable and getNodeName return the same strings as the
 * CONFIGURABLE_TYPE and CONFIGURATION_NODE constants.
 */
package com.welvera.knxng.persistence.entity;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.HashMap;
import java.util.Map;

public class RequestManagerConfiguration
  implements MappableEntity
{
  public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
  public static final String CONFIGURATION_NODE = "RequestManager";
  public static final String PROPERTY_NAME_MODE = "ProcessMode";
  public static final RequestProcessingMode DEFAULT_PROCESS_MODE = RequestProcessingMode.DIRECT;
  
  /**
   * Starts as DIRECT, so an instance that never receives a usable map keeps DIRECT.
   */
  private RequestProcessingMode processingMode = DEFAULT_PROCESS_MODE;
  
  public RequestManagerConfiguration() {}
  
  public RequestManagerConfiguration(RequestProcessingMode processingMode)
  {
    this.processingMode = processingMode;
  }
  
  public Map<String, Object> toMap()
  {
    Map<String, Object> properties = new HashMap();
    // The key matches PROPERTY_NAME_MODE, and the value is boxed as Integer so that fromMap's
    // instanceof check accepts it on a round trip.
    properties.put("ProcessMode", Integer.valueOf(this.processingMode.getIntValue()));
    return properties;
  }
  
  public void fromMap(Map<String, Object> properties)
    throws PersistenceException
  {
    // A null map, a missing key or a value that is not an Integer leaves the current mode
    // unchanged, without any exception.
    if ((properties != null) && (properties.containsKey("ProcessMode")))
    {
      Object mode = properties.get("ProcessMode");
      if ((mode instanceof Integer)) {
        this.processingMode = RequestProcessingMode.getEnum(((Integer)mode).intValue());
      }
    }
  }
  
  public String getConfigurable()
  {
    return "PlatformConfiguration";
  }
  
  public String getNodeName()
  {
    return "RequestManager";
  }
  
  public RequestProcessingMode getProcessingMode()
  {
    return this.processingMode;
  }
  
  public void setProcessingMode(RequestProcessingMode processingMode)
  {
    this.processingMode = processingMode;
  }
}
