/*
 * Describes a group link for JSON transfer through Gson: its id, creation date, state, and the ids
 * of its input and output channels. The channel lists are copied on both set and get, so the DTO
 * never shares a list with a caller. getMappableEntityClass ties the DTO to GroupLink through
 * HasLinkedMappableEntity.
 */
package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.easy.link.GroupLink;
import com.welvera.knxng.common.HasLinkedMappableEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class GroupLinkDTO implements Serializable, HasLinkedMappableEntity
{

	private static final long serialVersionUID = 9162600040183564383L;

	private String id;

	@SerializedName(value = "creationdate")
	private String creationDate;

	@SerializedName(value = "inputids")
	private List<String> inputChannels;

	@SerializedName(value = "outputids")
	private List<String> outputChannels;

	@SerializedName(value = "state")
	private Integer linkState;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(String creationDate)
	{
		this.creationDate = creationDate;
	}

	/**
	 * Copying needs a non-null list. Calling this before the list is set, or after reading JSON
	 * without inputids, throws NullPointerException; the output list behaves the same.
	 */
	public List<String> getInputChannels()
	{
		return new ArrayList<>(inputChannels);
	}

	public void setInputChannels(List<String> inputChannels)
	{
		this.inputChannels = new ArrayList<>(inputChannels);
	}

	public List<String> getOutputChannels()
	{
		return new ArrayList<>(outputChannels);
	}

	public void setOutputChannels(List<String> outputChannels)
	{
		this.outputChannels = new ArrayList<>(outputChannels);
	}

	public Integer getLinkState()
	{
		return linkState;
	}

	public void setLinkState(Integer linkState)
	{
		this.linkState = linkState;
	}

	@Override
	public Class<?> getMappableEntityClass()
	{
		return GroupLink.class;
	}

}
