/*
 * Declares channel operations: reading channels, optionally limited by ids, with a language
 * argument, updating or resetting one channel, and reading or updating that channel's parameters.
 * Parameter updates carry both the parameter id and the owning channel id, so each change is tied
 * to a specific channel.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.rest.easy.dto.ChannelDTO;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;

import java.util.List;

public interface ChannelsRestService  {

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/channels
	 */
	public List<ChannelDTO> getChannels(String language, List<Long> ids);

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/channels/{id}
	 */
	public ChannelDTO getChannels(String language, Long channelId);

	/**
	 * Applies only the DTO's editable properties, and a rejected update surfaces as
	 * ChannelException.
	 */
	public void updateChannel(Long channelId, ChannelDTO channeldto) throws ChannelException;

	public void resetChannel(Long channelId);

	/**
	 * Kanalparameter zu einem Kanal
	 * 
	 * uri: http://endpoint/v1/easy/channels/{channelid}/channelparameters
	 */
	public List<ParameterChannelDTO> getParametersOfChannel(Long channelId);

	/**
	 * Update channelparameter of a channel
	 */
	public void updateParameterChannel(Long parameterId, Long channelId, ParameterChannelDTO parameterChannelDTO) throws ChannelException;

}
