/*
 * Builds Request objects from fluent setters, from an existing request, or from the attribute map
 * written by Request.toMap. The constructor sets defaults: BATCH override mode, persist and
 * monitored true, the default priority and priority group, and typeMessage "request". Setters
 * change these, and build validates the combination, fills a missing id and creation date, and
 * creates the request. buildFromMap loads the base and request keys, rebuilds inner requests
 * recursively with fresh builders, then calls build. A builder keeps its state after build, so
 * building twice gives two requests with the same id.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.exception.InvalidRequestParameterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class RequestBuilder extends AbstractMessageBuilder
{
    private Integer priority;
    private List<Request> innerRequests;
    private ErrorMode errorMode;
    private String group;
    private OverrideMode overrideMode;
    private Integer priorityGroup;
    private int retry;
    private boolean skipConfigurationMode;
    private boolean isMonitored;
    
    public RequestBuilder()
    {
        initValues();
    }

    /**
     * The properties map must exist before buildFromMap or withProperties writes into it; retry
     * stays 0, and errorMode, group and type stay null.
     */
    private void initValues()
    {
        overrideMode=OverrideMode.BATCH;
        properties = new HashMap<>();
        innerRequests= new ArrayList<>();
        properties.put("typeMessage","request");
        persist = true;
        skipDownloadableItem=false;
        skipConfigurationMode=false;
        priorityGroup=RequestPriorityConstants.DEFAULT_PRIORITY_GROUP;
        priority=RequestPriorityConstants.DEFAULT_REQUEST_PRIORITY;
        isMonitored = true;
    }

    public RequestBuilder withIsMonitored(boolean isMonitored)
    {
        this.isMonitored = isMonitored;
        return this;
    }
    
    public RequestBuilder withPriority(Integer priority)
    {
        this.priority = priority;
        return this;
    }

    /**
     * Stores the caller's list itself; buildFromMap later adds to whatever list is held here,
     * while build copies it into the request.
     */
    public RequestBuilder withInnerRequests(List<Request> innerRequests)
    {
        this.innerRequests = innerRequests;
        return this;
    }
    
    /**
     * Merges into the defaults, so typeMessage "request" stays unless the given map overrides it.
     */
    public RequestBuilder withProperties(Map<String, Object> properties)
    {
        this.properties.putAll(properties);
        return this;
    }
    
    public RequestBuilder withErrorMode(ErrorMode errorMode)
    {
        this.errorMode = errorMode;
        return this;
    }
    
    public RequestBuilder withGroup(String group)
    {
        this.group = group;
        return this;
    }
    
    public RequestBuilder withOverrideMode(OverrideMode overrideMode)
    {
        this.overrideMode = overrideMode;
        return this;
    }
    
    public RequestBuilder withPriorityGroup(Integer priorityGroup)
    {
        this.priorityGroup = priorityGroup;
        return this;
    }
    
    public RequestBuilder withRetry(int retry)
    {
        this.retry = retry;
        return this;
    }
    
    public RequestBuilder withPersist(boolean persist)
    {
        this.persist = persist;
        return this;
    }
    
    public RequestBuilder withSkipDownloadableItem(boolean skipDownloadableItem)
    {
        this.skipDownloadableItem = skipDownloadableItem;
        return this;
    }

    public RequestBuilder withSkipConfigurationMode(boolean skipConfigurationMode)
    {
        this.skipConfigurationMode = skipConfigurationMode;
        return this;
    }

    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends AbstractMessage> T build()
    {
        // Checked first, so an invalid combination throws before any id or date is generated.
        validateRequest();
        if (id == null)
        {
            // Uses the high 64 bits of a random UUID, so the id can be negative.
            id = UUID.randomUUID().getMostSignificantBits();
        }
        if (creationDate == null)
        {
            creationDate = DateTime.now();
        }
        Request request = new Request(id,persist, priority, innerRequests, errorMode, group, 
                overrideMode, priorityGroup, retry,type,state,creationDate,
                skipDownloadableItem,
                skipConfigurationMode);
        // List-valued properties are rejected only for persisted requests; a request that is not
        // persisted may carry a List.
        if (persist)
        {
            validateRequestProperties(); // validate only if the request needs
                                         // to be persisted.
        }
        // Copied into the request's own map, so later builder changes do not reach the built
        // request.
        request.setProperties(properties);
        request.setMonitored(isMonitored);
        return (T)request;
    }

    /**
     * Rejects persist false with skipDownloadableItem false, since a request that is not persisted
     * must skip the downloadable item; every other combination passes.
     */
    private void validateRequest()
    {
        if(!skipDownloadableItem && !persist)
        {
            throw new InvalidRequestParameterException(
                    "Bad combinaison of parameters : skipDownloadableItem can not be false when persist is false!! Request Type: " + (type == null ? "null" : type));
        }
     
    }
    
    /**
     * Throws on the first property whose value is a List and names its key; arrays and other
     * values pass, e.g. a String[] value is accepted where an ArrayList is not.
     */
    private void validateRequestProperties()
    {
        for (Map.Entry<String, Object> value : properties.entrySet())
        {
            if (value.getValue() instanceof List<?>)
            {
                throw new InvalidRequestParameterException(List.class.getName()
                        + " class is not supported for RequestParameters (property name :" + value.getKey()
                        + ") - try to pass an array");
            }
        }
    }
    
    
    /**
     * Starts from the defaults, then copies the request's fields; isMonitored is not copied and
     * stays true. The inner request list held is the request's own list, and its properties are
     * merged over the default typeMessage.
     */
    public RequestBuilder(Request request)
    {
        this();
        this.id = request.getId();
        this.persist = request.isPersist();
        this.priority = request.getPriority();
        this.innerRequests = request.getInnerRequests();
        this.errorMode = request.getErrorMode();
        this.group = request.getGroup();
        this.overrideMode = request.getOverrideMode();
        this.priorityGroup = request.getPriorityGroup();
        this.retry = request.getRetry();
        this.type=request.getType();
        this.properties.putAll(request.getProperties());
        this.state=request.getState();
        this.creationDate=request.getCreationDate();               
        this.skipDownloadableItem=request.isSkipDownloadableItem();
        this.skipConfigurationMode = request.isSkipConfigurationMode();
    }

    /**
     * Returns null for a null map. persist, skipDownloadableItem and isMonitored are not read from
     * the map, so they keep the builder defaults; with persist true, the List check in build runs.
     */
    @Override
    public Request buildFromMap(Map<String, Object> props)
    {
        if(props==null)
        {
            return null;
        }
        super.buildFromMap(props);
        // Overwritten even when the key is absent, which leaves priority null rather than the
        // default.
        this.priority = (Integer) props.get("priority");
        if(props.get("retry")!=null)
        {
            // Stored as an Integer in the map and unboxed; an absent key keeps the current retry,
            // 0 by default.
            this.retry = (Integer) props.get("retry");
        }
        this.group = (String) props.get("group");
        this.priorityGroup = (Integer) props.get("priorityGroup");
        this.overrideMode = OverrideMode.get((String)props.get("overridemode"));
        // Inner requests are appended to the list the builder already holds.
        if(getInnerRequests(props)!=null)
        {
            innerRequests.addAll(getInnerRequests(props));
        }  
        String errorModeObj = (String) props.get("errorMode");
        if (errorModeObj != null)
        {
            this.errorMode = ErrorMode.valueOf(errorModeObj);
        }
        Boolean skipConfigurationModeInMap = (Boolean) props.get("skipConfigurationMode");
        // An absent key gives false, the same as the default.
        skipConfigurationMode= skipConfigurationModeInMap!=null?skipConfigurationModeInMap.booleanValue():false;
        return (Request) build();
    }

    /**
     * Each entry value is a nested request map; building it through a new RequestBuilder recurses
     * through any depth of nesting. Returns an empty list, not null, when the key is absent.
     */
    private List<Request> getInnerRequests(Map<String, Object> props)
    {
        List<Request> innerRequestsToReturn = new ArrayList<>();
        Map<String, Object> innerRequestsMap = (Map<String, Object>) props.get("innerRequests");
        if (innerRequestsMap != null)
        {
            for (Map.Entry<String, Object> entry : innerRequestsMap.entrySet())
            {
                Map<String, Object> requestMapProperties = (Map<String, Object>) entry.getValue();
                Request request = new RequestBuilder().buildFromMap(requestMapProperties);
                innerRequestsToReturn.add(request);
            }
        }
        return innerRequestsToReturn;
    }
             
}
