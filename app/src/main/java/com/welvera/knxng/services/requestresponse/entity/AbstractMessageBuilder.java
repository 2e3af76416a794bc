/*
 * Base builder holding the fields common to all messages, which subclasses fill through fluent
 * setters or from a stored map and then pass to a concrete message in build. buildFromMap here
 * only loads fields into the builder; a subclass reads its own keys after calling it and then
 * builds.
 */
package com.welvera.knxng.services.requestresponse.entity;

import com.welvera.knxng.services.requestresponse.constants.MessageState;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class AbstractMessageBuilder
{
    protected Long id;
    protected DateTime creationDate;
    /**
     * May be null until withProperty creates it, and buildFromMap writes into it, so subclasses
     * must create the map first, as the RequestBuilder constructor does.
     */
    protected Map<String, Object> properties;
    protected String type;
    protected MessageState state;
    protected boolean persist;
    protected boolean skipDownloadableItem;

    /**
     * Returns null; the caller uses the builder's fields, not the result. An absent id,
     * creationDate, properties or state leaves the current field value, while type is always
     * overwritten and becomes null when absent.
     */
    protected Request buildFromMap(Map<String, Object> props)
    {
        if (props.get("id") != null)
        {
            id = (Long) props.get("id");
        }
        if (props.get("creationDate") != null)
        {
            creationDate = DateTime.parse((String) props.get("creationDate"));
        }
        if (props.get("properties") != null)
        {
            properties.putAll((Map<String, Object>) props.get("properties"));
        }
        type = (String) props.get("type");
        if (props.get("state") != null)
        {
            String messageState = (String) props.get("state");
            state = MessageState.valueOf(messageState);
        }

        return null;
    }

    public AbstractMessageBuilder withType(String type)
    {
        this.type = type;
        return this;
    }

    public AbstractMessageBuilder withState(MessageState state)
    {
        this.state = state;
        return this;
    }

    public AbstractMessageBuilder withCreationDate(DateTime date)
    {
        this.creationDate = date;
        return this;
    }

    public AbstractMessageBuilder withId(Long id)
    {
        this.id = id;
        return this;
    }

    /**
     * Creates the map on first use, so a builder can start with no map.
     */
    public AbstractMessageBuilder withProperty(String key, Object value)
    {
        if (this.properties == null)
        {
            this.properties = new HashMap<>();
        }
        this.properties.put(key, value);
        return this;
    }

    /**
     * The generic return lets the caller assign the result to the concrete message type without a
     * cast.
     */
    public abstract <T extends AbstractMessage> T  build();

}
