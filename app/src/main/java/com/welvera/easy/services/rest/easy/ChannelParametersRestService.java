/*
 * Declares reads and an update of channel parameters addressed by their own ids, with no channel
 * id. The list read takes an optional id list, and a single-parameter read or the update may fail
 * with ChannelException.
 */
package com.welvera.easy.services.rest.easy;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;

import java.util.List;

public interface ChannelParametersRestService {

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/channelparameters
	 */
	public List<ParameterChannelDTO> getChannelParameters(List<Long> ids);

	/**
	 * 
	 * @return uri: http://endpoint/v1/easy/channelparameters/id
	 */
	public ParameterChannelDTO getChannelParameters(Long id) throws ChannelException;

	/**
	 * Only the DTO's editable properties are applied to the parameter with this id.
	 */
	public void updateParameterChannel(Long parameterId, ParameterChannelDTO parameterDTO) throws ChannelException;

}
