/*
 * A message that links to the request it answers through requestId and may hold nested inner
 * responses. Unlike Request, it is restored in place: fromMap checks the map, loads the base
 * fields, then reads requestId and rebuilds inner responses recursively. Every constructor marks
 * it with typeMessage "response", and the no-argument form draws a random id and disables
 * persistence.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Response extends AbstractMessage 
{
    private Long requestId;
    private final List<Response> innerResponses = new ArrayList<>();
    
    /**
     * The id is the high 64 bits of a random UUID, and persist is false.
     */
    public Response()      {   this(Long.valueOf(UUID.randomUUID().getMostSignificantBits()),false);    }    
    public Response(Long id)        {   this(id,false);}
    public Response(Long id, boolean persist)        
    {    
    	super(id,persist);  
    	// Put after super, so it lands in the property map the base class initialised; fromMap
    	// merges over it, so a stored typeMessage replaces it.
    	putProperty("typeMessage","response"); 
    }
    
    /**
     * Gets a fresh random id, not the request's; the request id goes into requestId, and the type
     * is copied so the response matches its request.
     */
    public Response(Request request) 
    { 
        this(); 
        this.requestId = request.getId();
        this.type=request.getType();             
    }
    
    public Long getRequestId() {                return requestId; }
    public void setRequestId(Long requestId)  { this.requestId = requestId;  }
    
    public List<Response> getInnerResponses() {                return innerResponses;   }
    /**
     * Copies the entries; a null argument clears the list.
     */
    public void setInnerResponses(List<Response> innerResponses)      
    {                   
    	this.innerResponses.clear();
        if (innerResponses != null)
        {
        	this.innerResponses.addAll(innerResponses);
        }             
    }
 
    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> attributesMap = super.toMap();
        attributesMap.put("requestId", requestId);
        
        Map<String, Object> innerResponseMap = null;
        if (innerResponses != null)
        {   
            innerResponseMap = new HashMap<>();
            for(Response response : innerResponses)
            {
                // Keyed by each inner id as decimal text, the same scheme Request uses.
                innerResponseMap.put(String.valueOf(response.getId()), response.toMap());
            }
        }
        attributesMap.put("innerResponses", innerResponseMap);
        return attributesMap;
    }    
    
    @Override
    public void fromMap(Map<String, Object> properties) throws PersistenceException
    {
        // isValidProperties rejects only a null map, so null throws PersistenceException while any
        // other map proceeds.
        if(!isValidProperties(properties))
        {
            throw new PersistenceException("The map is not valid.");
        }
        super.fromMap(properties);
        setRequestId((Long) properties.get("requestId"));          
        // When the map has no innerResponses the helper returns null, which setInnerResponses
        // turns into an empty list.
        setInnerResponses(getInnerResponses(properties));    
    }
    
    /**
     * Each nested map becomes a new Response whose own fromMap recurses; it keeps the random id
     * from new Response(), because the base fromMap does not read an id.
     */
    private List<Response> getInnerResponses(Map<String, Object> properties)  throws PersistenceException
    {
        List<Response> innerResponsesToReturn = null;
        Map<String, Object> innerResponsesMap = (Map<String, Object>) properties.get("innerResponses");
        if(innerResponsesMap != null)
        {
            innerResponsesToReturn = new ArrayList<>();
            for (Map.Entry<String, Object> entry : innerResponsesMap.entrySet())
            {
                Map<String, Object> responseMapProperties = (Map<String, Object>) entry.getValue();
                Response response = new Response();
                response.fromMap(responseMapProperties);
                innerResponsesToReturn.add(response);
            }
        }       
        return innerResponsesToReturn;
    }

    public String getConfigurable()   {         return "Messages";    }
    public String getNodeName()       {         return String.valueOf(getId());   }
}
