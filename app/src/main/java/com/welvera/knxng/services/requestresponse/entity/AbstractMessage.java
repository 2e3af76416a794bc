/*
 * Base for messages that carry an id, a creation time, a type, a state and a free-form property
 * map, and that convert to and from a map of attributes for persistence. Subclasses add their own
 * keys on top of the ones toMap writes here. Identity is the id alone, so two messages with the
 * same id compare equal even if other fields differ. The state setter keeps the prior state, so
 * callers can see the last transition.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessage implements MappableEntity
{ 
    /**
     * The logger is named after the runtime subclass, because getClass() is resolved per instance.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Final and set only by the constructor; hashCode and equals depend on it.
     */
    private final Long id;
    protected DateTime creationDate;
    /**
     * The setters copy entries into this map rather than replacing the reference, so the map
     * returned by getProperties stays the same object for the message's lifetime.
     */
    private final Map<String, Object> properties = new HashMap<>();
    protected String type;
    protected MessageState state;
    protected MessageState previousState;
    /**
     * Final, so it is fixed at construction; toMap writes it but fromMap does not read it back.
     */
    final boolean persist;
    protected boolean skipDownloadableItem=false;


    public AbstractMessage(Long id, boolean persist)
    {
        this.id = id;
        this.persist = persist;
        // Subclasses such as Request overwrite this with a date passed in, after super returns.
        this.creationDate = DateTime.now();
    }
    
    public Long getId()
    {
        return id;
    }

    public DateTime getCreationDate()
    {
        return creationDate;
    }

    /**
     * Returns the live map, so changes made through it are changes to the message.
     */
    public Map<String, Object> getProperties()
    {
        return properties;
    }

    public Object getProperty(String propertyName)
    {
        return properties.get(propertyName);
    }

    /**
     * Replaces all entries, and a null argument leaves the map empty. Example: current {a=1} with
     * argument {b=2} gives {b=2}.
     */
    public void setProperties(Map<String, Object> properties)
    {
        this.properties.clear();
        if (properties != null)
        {
            this.properties.putAll(properties);
        }
    }

    public String getType()
    {
        return type;
    }

    protected void setType(String type)
    {
        this.type = type;
    }

    public MessageState getState()
    {
        return state;
    }

    public void setState(MessageState state)
    {
        // Saved before the new value is assigned, so getPreviousState reports the state just
        // replaced; setting the same state twice makes both fields equal.
        previousState = this.state;
        // Logs the full call stack at debug level, to show which code changed the state.
        logger.debug("{} request state set to {} from {} by {}",id, state,previousState,Arrays.toString(Thread.currentThread().getStackTrace()));
        this.state = state;
    }
    
    
    
    public MessageState getPreviousState()
    {
        return previousState;
    }
    
    /**
     * Builds a fresh map on each call, but its "properties" entry is the live property map, not a
     * copy. A null creation date or state is left out rather than stored as null.
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> attributesMap = new HashMap<>();
        if (getCreationDate() != null)
        {
            // Stored as text and read back by fromMap with DateTime.parse.
            attributesMap.put("creationDate", getCreationDate().toString());
        }
        attributesMap.put("properties", getProperties());
        attributesMap.put("type", getType());
        if (getState() != null)
        {
            // Stored as the enum's text and restored by MessageState.valueOf, so that text must be
            // a constant name.
            attributesMap.put("state", getState().toString());
        }
        attributesMap.put("persist", isPersist());
        // The key is "skipItemCreation", not the field name; fromMap reads the same key.
        attributesMap.put("skipItemCreation", isSkipDownloadableItem());
        return attributesMap;
    }
    
    /**
     * Merges stored properties into the existing map instead of replacing it, so entries set by a
     * constructor, such as typeMessage, remain unless overwritten. A missing creationDate, state
     * or skipItemCreation keeps its current value.
     */
    public void fromMap(Map<String, Object> properties) throws PersistenceException
    {
        if (properties.get("creationDate") != null)
        {
            creationDate = DateTime.parse((String) properties.get("creationDate"));
        }
        this.properties.putAll((Map<String, Object>) properties.get("properties"));
        type = (String) properties.get("type");
        if (properties.get("state") != null)
        {
            String messageState = (String) properties.get("state");
            logger.debug("{} request state set to {} by {}",id, state,Arrays.toString(Thread.currentThread().getStackTrace()));
            state = MessageState.valueOf(messageState);
        }
        if(properties.get("skipItemCreation") != null)
        {
            skipDownloadableItem = (boolean) properties.get("skipItemCreation");
        }
    }
    
    /**
     * Only null is rejected; any non-null map, including an empty one, counts as valid.
     */
    public boolean isValidProperties(Map<String, Object> propertiesToValidate)
    {
        if (propertiesToValidate == null)
        {
            return false;
        }
        return true;
    }

    public final void putProperty(String key, Object value)
    {       
        this.properties.put(key, value);
    }

    public void putProperties(Map<String, Object> props)
    {                            
        this.properties.putAll(props);   
    }   

    /**
     * Reads the "typeMessage" property, which RequestBuilder sets to "request" and Response sets
     * to "response".
     */
    public boolean isRequest()
    {
        String typeMessage = (String) properties.get("typeMessage");
        return typeMessage.equals("request");
    }

    public boolean isPersist()
    {
        return persist;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Any AbstractMessage subclass can match, so a Request and a Response that share an id are
        // equal.
        if (!(obj instanceof AbstractMessage))
            return false;
        AbstractMessage other = (AbstractMessage) obj;
        return Objects.equals(this.id, other.id);
    }

    public boolean isSkipDownloadableItem()
    {
        return skipDownloadableItem;
    }
}
