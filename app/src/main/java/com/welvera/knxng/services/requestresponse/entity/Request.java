/*
 * A message that adds priority, grouping, a retry count, error and override modes, and nested
 * inner requests to the base message. It is created through RequestBuilder, which also rebuilds it
 * from the map produced by toMap; fromMap itself refuses. toMap nests each inner request's own map
 * under its id as text, recursively. The product id is derived from the group text.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class Request extends AbstractMessage
{
    private static final long serialVersionUID = 4669506271412701060L;
    protected final Integer priority;
    /**
     * Filled by copying the constructor argument, so later changes to the caller's list do not
     * reach this request; getInnerRequests still returns this list itself.
     */
    private final List<Request> innerRequests = new ArrayList<>();
    private final ErrorMode errorMode;
    private final String group;
    private final OverrideMode overrideMode;
    private final Integer priorityGroup;
    private final int retry;
    private final boolean skipConfigurationMode;
    /**
     * Not a constructor argument; RequestBuilder.build sets it after construction.
     */
    private boolean isMonitored;

    public Request(Long id, boolean persist, 
                    Integer priority, List<Request> innerRequests,
                    ErrorMode errorMode, String group, OverrideMode overrideMode,
                    Integer priorityGroup, int retry, String type,
                    MessageState state,DateTime creationDate,boolean skipDownloadableItem,boolean skipConfigurationMode)
    {
        // The base constructor sets creationDate to now, which the argument then replaces below,
        // so a null argument leaves it null.
        super(id,persist);
        this.priority = priority;
        if (innerRequests != null)
        {
            this.innerRequests.addAll(innerRequests);
        }
        this.errorMode = errorMode;
        this.group = group;
        this.overrideMode = overrideMode;
        this.priorityGroup = priorityGroup;
        this.retry = retry;
        this.type= type;
        // Logs the initial state with the full call stack at debug level.
        logger.debug("{} request state set to {} by {}", id, state, Arrays.toString(Thread.currentThread().getStackTrace()));
        this.state=state;
        this.creationDate=creationDate;
        this.skipDownloadableItem=skipDownloadableItem;
        this.skipConfigurationMode = skipConfigurationMode;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public List<Request> getInnerRequests()
    {
        return innerRequests;
    }

    public ErrorMode getErrorMode()
    {
        return errorMode;
    }

    public String getGroup()
    {
        return group;
    }

    public Integer getPriorityGroup()
    {
        return priorityGroup;
    }

    public int getRetry()
    {
        return retry;
    }

    /**
     * Adds the request keys to the base map, and RequestBuilder.buildFromMap reads the same keys
     * back; note that "overridemode" is lower case.
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> attributesMap = super.toMap();
        attributesMap.put("priority", priority);
        attributesMap.put("retry", retry);
        attributesMap.put("group", group);
        attributesMap.put("priorityGroup", priorityGroup);
        attributesMap.put("overridemode", overrideMode.name());
        attributesMap.put("skipConfigurationMode",skipConfigurationMode);
        Map<String, Object> innerRequestMap = null;
        if (innerRequests != null)
        {
            innerRequestMap = new HashMap<>();
            for (Request request : innerRequests)
            {
                // The key is the inner id as decimal text, e.g. id 42 gives "42", matching
                // getNodeName; when two inner requests share an id, only the last is kept.
                innerRequestMap.put(String.valueOf(request.getId()), request.toMap());
            }
        }
        attributesMap.put("innerRequests", innerRequestMap);
        if(errorMode!=null)
        {
            // Omitted when null, in which case RequestBuilder leaves errorMode unset.
            attributesMap.put("errorMode", errorMode.toString());
        }
        return attributesMap;
    }

    /**
     * Requests are restored with RequestBuilder.buildFromMap, because their fields are final and
     * cannot be set after construction.
     */
    public void fromMap(Map<String, Object> properties)
    {
        throw new UnsupportedOperationException("You should call the request builder instead.");
    }
    
    public String getConfigurable()   {   return "Messages";   }
    public String getNodeName()       {   return String.valueOf(getId());   }

    @Override
    public String toString()
    {
        return "Request [id= " + getId() + ", group=" + getGroup() + ", innerRequests=" + innerRequests
                        + ", priority=" + priority + ", priorityGroup=" + priorityGroup + " request type=" + getType()
                        + " request creationDate=" + getCreationDate() + " state= " + getState() + "]";
    }

    public OverrideMode getOverrideMode()
    {
        return overrideMode;
    }
    
    public boolean isSkipConfigurationMode()
    {
        return skipConfigurationMode;
    }
    
    
    public boolean isMonitored()
    {
        return isMonitored;
    }

    public void setMonitored(boolean isMonitored)
    {
        this.isMonitored = isMonitored;
    }

    /**
     * Takes the text that EasyGroupFormatter.getIdOf returns for the "product" part of the group
     * and parses it as a Long, or returns null when it finds none. Text that is not a number makes
     * Long.valueOf throw NumberFormatException.
     */
    public Long getProductId()
    {
        String productId = EasyGroupFormatter.getIdOf(group, "product");
        if (productId != null)
            return Long.valueOf(productId);
        return null;
    }
    
}
