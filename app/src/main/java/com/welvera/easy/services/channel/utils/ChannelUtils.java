package com.welvera.easy.services.channel.utils;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.link.Link;

import java.util.Collection;
import java.util.List;

/**
 * Channel helpers for media checks, datapoint lookup and group address transmitter counts.
 * Channels are compared on media type (RF or TP) and product profile. Address arguments may be
 * plain TP group addresses or extended ones, which the TP/RF checks treat as the RF side.
 */
public interface ChannelUtils {

	/**
	 * Test if the channel is a "Domovea" channel
	 * @param channel
	 * @return true if the channel is supervisable and exportable, false else
	 */
	boolean isDomovea(Channel channel);

	/**
	 * Test if the input channel and the output channel are linked to the same
	 * media that is RF or TP
	 * @param inputChannel
	 * @param outputChannel
	 * @return true if both channels uses the same media, false else
	 */
	boolean isSameMedia(Channel inputChannel, Channel outputChannel);

	/**
	 * Test if the media type of the channel is RF and if its product profile is SEC 
	 * @param channel the channel
	 * @return true if hte channel is RF/SEC, false else
	 */
	boolean isRfSec(Channel channel);

	/**
	 * Get the KO offset of the datapoint
	 * 
	 * @param channelId
	 * @param dataPointId
	 * @return the channel base offset plus the datapoint number, or 0 if one of them is unknown
	 */
	int getDatapointOffset(Long channelId, Long dataPointId);

	
	/**
	* Check if a datapoint is an auto-link
	*
	* @param outputDatapoint the datapoint
	*
	* @return <code>true</code> if the output datapoint is an auto-linked one
	*/
	boolean isAutoLink(DataPoint outputDatapoint);
	
	/**
	 * Return true if the given channel belongs to RF media. 
	 * @param channel the channel to test
	 * @return true If the media type of the channel is RF
	 */
	boolean isRf(Channel channel);
	
	/**
	 * Retrieve a channel using its datapoint id.
	 * @param datapointId the datapoint id used to retrieve the channel
	 * @return the channel found, or null if not found
	 */
	Channel getChannel(Long datapointId);

	/**
	 * Find channels using their ids
	 * @param idsList the ids list
	 * @return the channel matching for each id of the list
	 */
	List<Channel> filterChannels(Collection<Long> idsList);

	/**
	 * Returns the first of the link's datapoints that the channel owns, or null if it owns none.
	 * The link's datapoint ids are scanned in its map's iteration order, so if the channel owns
	 * several, that order decides which one is returned.
	 */
	DataPoint getDatapoint(Link link, Channel channel);
	
	/**
	 * Check if a datapoint is an sender datapoint (It's an output one)
	 * @param datapointId id of the datapoint to test
	 * @return true if the id corresponds to an output datapoint one, if no datapoint id is given
	 * or no datapoint is found with this id, false is returned
	 */
	boolean isTransmitter(Long datapointId);

	/**
	 * Check if the channel can establish a TP/RF link
	 * @param address The group address used by the link
	 * @param outputChannel The channel included in the link
	 * @return True if the two parameters allow a TP/RF link
	 */
	boolean isTpRfLink(GroupAddress address, Channel outputChannel);
	
	/**
	 * Check if a group address is used by at most one transmitter, TP or RF
	 * @param groupAddress the group address to test
	 * @return true if the address is used by at most one transmitter or has no TP translation,
	 * false if it is null or used by several transmitters
	 */
	boolean isAddressUsedByOneUniqueTransmitter(GroupAddress groupAddress);

	/**
	 * Returns the master channel for the internal tp&rf groupLink
	 * @param oneChannel : one of the link's channels(RF/SEC)
	 * @param otherChannel: the other one (TP/EOPS)
	 * @param transmitterChannelId: the transmitter channel's id
	 * @return the master channel's id
	 */
	Long getController(MappableChannel oneChannel,
			MappableChannel otherChannel, Long transmitterChannelId);

}
