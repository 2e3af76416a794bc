package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parameter of a channel as the REST API shows it. The value is the catalog label of the
 * parameter's value (the value itself for a parameter type without listed values), and values
 * lists the labels it may take. Only id, name and value can be sent back.
 */
public final class ParameterChannelDTO implements Serializable
{
	private static final long serialVersionUID = -7384016022871739457L;

	private String id;

	private String name;

	private String value;

	@SerializedName(value = "values")
	private List<String> possibleValues;

	@SerializedName(value = "displayorder")
	private Integer displayOrder;

	public ParameterChannelDTO()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public List<String> getPossibleValues()
	{
		return possibleValues == null ? null : new ArrayList<>(possibleValues);
	}

	public void setPossibleValues(List<String> possibleValues)
	{
		this.possibleValues = possibleValues == null ? null : new ArrayList<>(possibleValues);
	}

	public Integer getDisplayOrder()
	{
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	/**
	 * @return the properties the parameter managers update: "id", "name" and "value" (a label)
	 */
	public Map<String, Object> getEditableProperties()
	{
		final Map<String, Object> attributesMap = new HashMap<>();
		attributesMap.put("id", id);
		attributesMap.put("name", name);
		attributesMap.put("value", value);
		return attributesMap;
	}
}
