package com.welvera.easy.services.link.utils;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.link.Link;

import java.util.Collection;
import java.util.Set;

/**
 * Helpers over Link collections and the channels and datapoints at their ends.
 */
public interface LinkUtils
{
	/**
	 * Filters the given links; the overload taking only an id has no collection to filter.
	 */
	public Collection<Link> getLinksOfDatapoint(Collection<Link> links, Long datapointId);

	public Collection<Link> getAddressedLinks(Collection<Link> links);

	public Channel getOutputChannel(Link link);

	public Channel getInputChannel(Link link);

	public Collection<Link> getRemainingLinksWithAddress(GroupAddress address, Collection<Link> links);

	public boolean isInvalidLink(Link link);

	/**
	 * easily add a translation to an existing link on datapoint, a kind of filter on the links to remove previous translation for it
	 * if addressToTranslate is null, the function prevent the link for being translate
	 */
	public Collection<Link> getRemainingLinksOfTransmitterWithAddress(DataPoint dataPoint, GroupAddress addressToTranslate, Collection<Link> datapointLinks);

	/**
	 * Return true if all links betwwen the same two media (FG between themselves, RF between themselves)
	 */
	public boolean areAllLinksBetweenSameMedia(Collection<Link> links);

	/**
	 * Return all links of a datapoint (be it target or source)
	 */
	public Collection<Link> getLinksOfDatapoint(Long longId);

	/**
	 * Return all links of a datapoint (be it target or source)
	 */
	public Collection<Link> getAllLinksOfDatapoint(Collection<Link> alllinks, Long longId);

	public Channel getLinkedChannel(Link link, DataPoint targetDatapoint);

	public Channel getChannelOfDatapoint(Link link, DataPoint targetDatapoint);

	public DataPoint getLinkedDatapoint(Link link, DataPoint targetDatapoint);

	/**
	 * Return the list of datapoints id of datapoints which are linked the two way to datapoint
	 */
	public Set<Long> getLinkedDatapointIds(Collection<Link> links, Long datapointId) throws AddressingException;

	/** return true if links is not between datapoints of the same media */
	public boolean isNotSameMedia(Link link);

	public DataPoint getInputChannelDatapoint(Link link);
}
