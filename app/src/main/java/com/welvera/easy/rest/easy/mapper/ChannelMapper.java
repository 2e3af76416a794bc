/*
 * Copies a Channel into a new ChannelDTO field by field. Ids become strings, state and media type
 * become their int values, and the creation date becomes a string through DateTimeMapper. The list
 * method maps each element in iteration order through the single-channel method, so a null element
 * gives a null entry.
 */
package com.welvera.easy.rest.easy.mapper;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.rest.easy.dto.ChannelDTO;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps channels to ChannelDTO; enumerations are carried as their int values.
 */
public class ChannelMapper {

	public ChannelDTO channelToChannelDTO(Channel channel) {
		if (channel == null) {
			return null;
		}
		ChannelDTO channelDTO = new ChannelDTO();
		// The null check keeps an absent id as null; String.valueOf on a null object would give
		// the text "null" instead.
		channelDTO.setId(channel.getId() == null ? null : String.valueOf(channel.getId()));
		channelDTO.setProductId(channel.getProductId() == null ? null : String.valueOf(channel.getProductId()));
		channelDTO.setIndex(channel.getIndex());
		channelDTO.setDisplayIndex(channel.getDisplayIndex());
		channelDTO.setName(channel.getName());
		channelDTO.setDescription(channel.getDescription());
		channelDTO.setLandmark(channel.getLandmark());
		channelDTO.setLocation(channel.getLocation());
		channelDTO.setUse(channel.getUse());
		channelDTO.setState(channel.getState() == null ? null : channel.getState().getIntValue());
		channelDTO.setCreationDate(DateTimeMapper.asString(channel.getCreateDate()));
		channelDTO.setInput(channel.isInput());
		channelDTO.setOutput(channel.isOutput());
		channelDTO.setDevice(channel.isDevice());
		channelDTO.setMediaType(channel.getMediaType() == null ? null : channel.getMediaType().getIntValue());
		// The DTO's selected function is the channel's user function id.
		channelDTO.setSelectedFunction(channel.getUserFunctionId());
		channelDTO.setExportable(channel.isExportable());
		channelDTO.setSupervisable(channel.isSupervisable());
		channelDTO.setPicture(channel.getPicture());
		return channelDTO;
	}

	public List<ChannelDTO> channelsToChannelDTOs(Collection<Channel> channels) {
		// A fresh list is returned even for a null collection, so callers always get a list,
		// possibly empty.
		List<ChannelDTO> channelDTOs = new ArrayList<ChannelDTO>();
		if (channels != null) {
			for (Channel channel : channels) {
				channelDTOs.add(channelToChannelDTO(channel));
			}
		}
		return channelDTOs;
	}
}
