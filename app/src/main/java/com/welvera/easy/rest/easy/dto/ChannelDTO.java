/*
 * Carries one channel between the REST layer and the channel code, with Gson mapping the fields to
 * JSON. Fields marked SerializedName use the lower-case JSON names given there, and the others
 * keep their Java names. getEditableProperties builds a map of the editable fields under the
 * channel property names.
 */
package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A channel as the REST API shows it. The labels (name, landmark, location, use), the selected
 * function and the exportable flag can be sent back; their map keys are the channel property
 * names (ChannelConstants).
 */
public final class ChannelDTO implements Serializable
{
	private static final long serialVersionUID = 3301774581957436018L;

	private String id;

	/**
	 * The JSON name comes from the annotation. Renaming the field does not change the API, but
	 * changing the annotation does.
	 */
	@SerializedName(value = "productid")
	private String productId;

	private Integer index;

	@SerializedName(value = "displayindex")
	private Integer displayIndex;

	private String name;

	private String description;

	private String landmark;

	private String location;

	private String use;

	private Integer state;

	@SerializedName(value = "creationdate")
	private String creationDate;

	@SerializedName(value = "isinput")
	private Boolean isInput;

	@SerializedName(value = "isoutput")
	private Boolean isOutput;

	/**
	 * A primitive, so a body without this key gives false. The Boolean fields stay null instead,
	 * which tells an absent value apart from false.
	 */
	@SerializedName(value = "isdevice")
	private boolean isDevice;

	@SerializedName(value = "mediatype")
	private Integer mediaType;

	/**
	 * Boxed so that getEditableProperties can skip it when the body does not send it.
	 */
	@SerializedName(value = "selectedfunction")
	private Integer selectedFunction;

	/**
	 * A Boolean, not a boolean, so a body without the flag leaves it null and it is not changed.
	 */
	@SerializedName(value = "isexportable")
	private Boolean isExportable;

	@SerializedName(value = "issupervisable")
	private boolean isSupervisable;

	private String picture;

	public ChannelDTO()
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

	public String getProductId()
	{
		return productId;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public Integer getIndex()
	{
		return index;
	}

	public void setIndex(Integer index)
	{
		this.index = index;
	}

	public Integer getDisplayIndex()
	{
		return displayIndex;
	}

	public void setDisplayIndex(Integer displayIndex)
	{
		this.displayIndex = displayIndex;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getUse()
	{
		return use;
	}

	public void setUse(String use)
	{
		this.use = use;
	}

	public Integer getState()
	{
		return state;
	}

	public void setState(Integer state)
	{
		this.state = state;
	}

	public String getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(String creationDate)
	{
		this.creationDate = creationDate;
	}

	public Boolean isInput()
	{
		return isInput;
	}

	public void setInput(Boolean isInput)
	{
		this.isInput = isInput;
	}

	public Boolean isOutput()
	{
		return isOutput;
	}

	public void setOutput(Boolean isOutput)
	{
		this.isOutput = isOutput;
	}

	public boolean isDevice()
	{
		return isDevice;
	}

	public void setDevice(boolean isDevice)
	{
		this.isDevice = isDevice;
	}

	public Integer getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(Integer mediaType)
	{
		this.mediaType = mediaType;
	}

	public Integer getSelectedFunction()
	{
		return selectedFunction;
	}

	public void setSelectedFunction(Integer selectedFunction)
	{
		this.selectedFunction = selectedFunction;
	}

	public Boolean isExportable()
	{
		return isExportable;
	}

	public void setExportable(Boolean isExportable)
	{
		this.isExportable = isExportable;
	}

	public boolean isSupervisable()
	{
		return isSupervisable;
	}

	public void setSupervisable(boolean isSupervisable)
	{
		this.isSupervisable = isSupervisable;
	}

	public String getPicture()
	{
		return picture;
	}

	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	/**
	 * The labels are always given (a null label clears it); the selected function and the
	 * exportable flag only when the body holds them.
	 */
	public Map<String, Object> getEditableProperties()
	{
		// The keys are the channel property names and are case-sensitive: "Name", "Landmark",
		// "Location", "Use", "SelectedFunction" and "isExportable".
		final Map<String, Object> attributesMap = new HashMap<>();
		// The label keys are put even when null, so sending a body without a name clears the
		// stored name.
		attributesMap.put("Name", name);
		attributesMap.put("Landmark", landmark);
		attributesMap.put("Location", location);
		attributesMap.put("Use", use);
		// Left out when absent, so a body carrying only labels keeps the current function. For
		// example, a body with name "Hall" and no selectedfunction gives a map with four entries.
		if (selectedFunction != null)
		{
			attributesMap.put("SelectedFunction", selectedFunction);
		}
		if (isExportable != null)
		{
			attributesMap.put("isExportable", isExportable);
		}
		return attributesMap;
	}
}
