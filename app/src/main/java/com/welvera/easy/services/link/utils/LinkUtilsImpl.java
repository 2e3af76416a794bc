/*
 * Provides lookup helpers for group links, run as an OSGi Declarative Services component whose
 * DAOs and utilities are set through the bind and unbind methods at the bottom. Links are narrowed
 * by datapoint id, link state or group address through ResourceFilterLink with a FilterFactory
 * filter. The methods that take no link collection start from every link stored in GroupLinkDAO.
 * Channels and datapoints at either end of a link are resolved through ChannelDAO, so every
 * resolving method needs that reference bound.
 */
package com.welvera.easy.services.link.utils;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.LinkConstants;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.easy.services.link.filtering.ResourceFilterLink;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the LinkUtils interface
 */
@Component
@Service(LinkUtils.class)
public class LinkUtilsImpl implements LinkUtils {

	/**
	 * Injected by the component runtime; each unbind method clears its field only if it still
	 * holds the instance being unbound, so a replacement bound first is kept.
	 */
	@Reference
	private ChannelDAO channelDao;
	
	@Reference
	private GroupLinkDAO linkDao;
	
	@Reference
	private ChannelUtils channelUtils;
	
	@Reference
	private KnxCouplerService knxCouplerService;
	
	@Override
	public Collection<Link> getLinksOfDatapoint(Collection<Link> links, Long datapointId) {
		// A null or empty source, or a null id, yields a fresh empty mutable list rather than
		// null.
		if (CollectionUtils.isNullOrEmpty(links) || datapointId == null) {
			return new ArrayList<>();
		}
		return new ResourceFilterLink().filter(links, 
				FilterFactory.getFilter(LinkConstants.DATAPOINT_ID.getValue(), datapointId));
	}

	@Override
	public Collection<Link> getLinksOfDatapoint(Long datapointId) {
		// Uses every stored link as the source, so the result reflects the DAO at call time.
		return getLinksOfDatapoint(linkDao.getAllLinks(), datapointId);
	}

	/**
	 * Any id that is not the link's input datapoint id is reported as the output side, even one
	 * matching neither end; for example, with input 5 and output 9, asking 9 or 7 both give
	 * OUTPUT_CHANNEL_DATAPOINT.
	 */
	private LinkConstants getDatapointChannelType(Link link, Long datapointId) {
		if (link == null || datapointId == null) {
			return null;
		}
		return datapointId.equals(link.getInputDatapointId()) ? 
				LinkConstants.INPUT_CHANNEL_DATAPOINT : LinkConstants.OUTPUT_CHANNEL_DATAPOINT;
	}

	@Override
	public Collection<Link> getAddressedLinks(Collection<Link> links) {
		if (CollectionUtils.isNullOrEmpty(links)) {
			return new ArrayList<>();
		}
		// Keeps only links whose state is LinkState.OK, then copies them so the caller owns a new
		// ArrayList.
		Collection<Link> linksOk = new ResourceFilterLink().filter(links, 
				FilterFactory.getFilter(LinkConstants.LINK_STATE.getValue(), LinkState.OK));
		return new ArrayList<>(linksOk);
	}

	/**
	 * HashSet drops repeated ids; the first link with no output entries aborts with
	 * AddressingException, and ids gathered so far are lost.
	 */
	private Set<Long> getOutputChannelDatapointIdsFromLinks(Collection<Link> links) throws AddressingException {
		Set<Long> ids = new HashSet<>();
		if (CollectionUtils.isNullOrEmpty(links)) {
			return ids;
		}
		Iterator<Link> it = links.iterator();
		while (it.hasNext()) {
			Link link = it.next();
			if (CollectionUtils.isNullOrEmpty(link.getOutputsChannelDatapoint().values())) {
				throw new AddressingException("no output channel datapoint in link", 
						AddressingExceptionCode.UNKNOWN_ERROR);
			}
			ids.add(link.getOutputDatapointId());
		}
		return ids;
	}
	
	/**
	 * Input-side counterpart of the method above, with the same abort rule on a link lacking input
	 * entries.
	 */
	private Set<Long> getInputChannelDatapointIdsFromLinks(Collection<Link> links) throws AddressingException {
		Set<Long> ids = new HashSet<>();
		if (CollectionUtils.isNullOrEmpty(links)) {
			return ids;
		}
		Iterator<Link> it = links.iterator();
		while (it.hasNext()) {
			Link link = it.next();
			if (CollectionUtils.isNullOrEmpty(link.getInputsChannelDatapoint().values())) {
				throw new AddressingException("no output channel datapoint in link", 
						AddressingExceptionCode.UNKNOWN_ERROR);
			}
			ids.add(link.getInputDatapointId());
		}
		return ids;
	}
	
	@Override
	public Channel getOutputChannel(Link link) {
		return channelDao.getChannel(link.getOutputChannelId());
	}

	@Override
	public Channel getInputChannel(Link link) {
		return channelDao.getChannel(link.getInputChannelId());
	}

	@Override
	public Collection<Link> getRemainingLinksWithAddress(GroupAddress groupAddress, Collection<Link> linksToRemove) {
		Collection<Link> linksWithGroupAddress = new ResourceFilterLink().filter(linkDao.getAllLinks(), 
				FilterFactory.getFilter(LinkConstants.GROUP_ADDRESS.getValue(), groupAddress));
		// create another collection in order to use removeAll
		Collection<Link> remainingLinksWithAddress = new HashSet<>(linksWithGroupAddress);
		if (!CollectionUtils.isNullOrEmpty(linksToRemove)) {
			// removeAll matches by Link equality, and the HashSet copy also removes duplicate
			// links from the filter result.
			remainingLinksWithAddress.removeAll(linksToRemove);
		}
		return remainingLinksWithAddress;
	}

	@Override
	public boolean isInvalidLink(Link link) {
		boolean isInvalidLink = link == null; 
		if (isInvalidLink) {
			return true;
		}
		// The compound assignment keeps an earlier true, so a link is invalid if either side's
		// datapoint map is null or empty.
		isInvalidLink |= link.getInputsChannelDatapoint() == null
				|| link.getInputsChannelDatapoint().isEmpty();
		isInvalidLink |= link.getOutputsChannelDatapoint() == null
				|| link.getOutputsChannelDatapoint().isEmpty();
		return isInvalidLink;
	}
	
	@Override
	public Collection<Link> getRemainingLinksOfTransmitterWithAddress(DataPoint datapoint, GroupAddress address,
			Collection<Link> removedLinks) {
		Collection<Link> remainingLinksWithAddress = getLinksOfDatapointWithAddress(datapoint, address);
		// With nothing to subtract the filter result is returned as is; otherwise removal happens
		// in place on that same collection.
		if (CollectionUtils.isNullOrEmpty(remainingLinksWithAddress) || CollectionUtils.isNullOrEmpty(removedLinks)) {
			return remainingLinksWithAddress;
		}
		remainingLinksWithAddress.removeAll(removedLinks);
		return remainingLinksWithAddress;
	}

	/**
	 * Needs a non-null datapoint; narrows the datapoint's stored links by group address and
	 * returns an empty list instead of null.
	 */
	private Collection<Link> getLinksOfDatapointWithAddress(DataPoint datapoint, GroupAddress groupAddress) {
		Collection<Link> datapointLinksWithGroupAddress = null;
		Collection<Link> datapointLinks = getLinksOfDatapoint(datapoint.getId());
		if (!CollectionUtils.isNullOrEmpty(datapointLinks)) {
			datapointLinksWithGroupAddress = new ResourceFilterLink().filter(datapointLinks, 
					FilterFactory.getFilter(LinkConstants.GROUP_ADDRESS.getValue(), groupAddress));
		}
		return datapointLinksWithGroupAddress == null ? new ArrayList<Link>(): datapointLinksWithGroupAddress;
		
	}

	@Override
	public boolean areAllLinksBetweenSameMedia(Collection<Link> remainingLinksWithAddress) {
		// The collection must not be null; an empty one gives true, and the loop stops at the
		// first link whose two channels ChannelUtils reports as different media.
		for (Link link : remainingLinksWithAddress) {
			Channel inputChannel = getInputChannel(link);
			Channel outputChannel = getOutputChannel(link);
			if (!channelUtils.isSameMedia(inputChannel, outputChannel)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Collection<Link> getAllLinksOfDatapoint(Collection<Link> links, Long transmitterId) {
		// Union of stored links and supplied links for the datapoint; a link present in both is
		// kept once, by equality.
		Collection<Link> allLinksOfDatapoint = new HashSet<>();
		allLinksOfDatapoint.addAll(getLinksOfDatapoint(transmitterId));
		allLinksOfDatapoint.addAll(getLinksOfDatapoint(links, transmitterId));
		return allLinksOfDatapoint;
	}

	@Override
	public Channel getLinkedChannel(Link link, DataPoint datapoint) {
		// The guard checks only the input channel id; the datapoint ids are compared below without
		// a null check.
		if (link == null || datapoint == null || link.getInputChannelId() == null) {
			return null;
		}
		// Returns the far end: if the datapoint is the link's input, the output channel; for any
		// other datapoint, the input channel.
		if (link.getInputDatapointId().equals(datapoint.getId())) {
			return getOutputChannel(link);
		}
		return getInputChannel(link);
	}
	
	@Override
	public Channel getChannelOfDatapoint(Link link, DataPoint datapoint) {
		if (link == null || datapoint == null || link.getInputChannelId() == null) {
			return null;
		}
		// Mirror of getLinkedChannel, returning the channel on the datapoint's own side.
		if (link.getInputDatapointId().equals(datapoint.getId())) {
			return getInputChannel(link);
		} 
		return getOutputChannel(link);
	}

	@Override
	public DataPoint getLinkedDatapoint(Link link, DataPoint datapoint) {
		if (link == null || datapoint == null || link.getInputChannelId() == null) {
			return null;
		}
		DataPoint linkedDatapoint = null;
		// Resolves the far end's channel and then its datapoint by id; null when that channel is
		// not found.
		if (link.getInputDatapointId().equals(datapoint.getId())) {
			Channel linkedChannel = channelDao.getChannel(link.getOutputChannelId());
			if (linkedChannel != null) {
				linkedDatapoint = linkedChannel.getDataPoint(link.getOutputDatapointId());
			}
		} else {
			Channel linkedChannel = channelDao.getChannel(link.getInputChannelId());
			if (linkedChannel != null) {
				linkedDatapoint = linkedChannel.getDataPoint(link.getInputDatapointId());
			}
		}
		return linkedDatapoint;
	}

	@Override
	public Set<Long> getLinkedDatapointIds(Collection<Link> links, Long datapointId) throws AddressingException {
		Set<Long> linkedInputDatapointIds = new HashSet<>();
		Collection<Link> linksOfDatapoint = getLinksOfDatapoint(links, datapointId);
		if (CollectionUtils.isNullOrEmpty(linksOfDatapoint)) {
			return linkedInputDatapointIds;
		}
		// The side is taken from each link of the datapoint separately.
		Collection<Link> inputSideLinks = new ArrayList<>();
		Collection<Link> outputSideLinks = new ArrayList<>();
		for (Link link : linksOfDatapoint) {
			if (LinkConstants.INPUT_CHANNEL_DATAPOINT.equals(getDatapointChannelType(link, datapointId))) {
				inputSideLinks.add(link);
			} else {
				outputSideLinks.add(link);
			}
		}
		// Either helper may throw AddressingException, in which case no partial set is returned.
		linkedInputDatapointIds.addAll(getOutputChannelDatapointIdsFromLinks(inputSideLinks));
		linkedInputDatapointIds.addAll(getInputChannelDatapointIdsFromLinks(outputSideLinks));
		return linkedInputDatapointIds;
		 
	}

	@Override
	public boolean isNotSameMedia(Link link) {
		if (link == null) {
			return false;
		}
		// True only when exactly one of the two group addresses is an ExtendedGroupAddress; both
		// or neither, including null addresses, give false.
		return (link.getInputGroupAddress() instanceof ExtendedGroupAddress && !(link.getOutputGroupAddress() instanceof ExtendedGroupAddress))
				|| !(link.getInputGroupAddress() instanceof ExtendedGroupAddress) && link.getOutputGroupAddress() instanceof ExtendedGroupAddress;
	}

	/**
	 * @param channelDao the channelDao to set
	 */
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}
	
	/**
	 * @param dao the channelDao to unset
	 */
	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}


	/**
	 * @param linkDao the linkDao to set
	 */
	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	/**
	 * @param dao the linkDao to unset
	 */
	protected void unbindLinkDao(GroupLinkDAO dao) {
		if (linkDao == dao) {
			linkDao = null;
		}
	}

	/**
	 * @param channelUtils the channelUtils to set
	 */
	protected void bindChannelUtils(ChannelUtils channelUtils) {
		this.channelUtils = channelUtils;
	}

	/**
	 * @param utils the channelUtils to unbind
	 */
	protected void unbindChannelUtils(ChannelUtils utils) {
		if (channelUtils == utils) {
			channelUtils = null;
		}
	}

	/**
	 * @param knxCouplerService the knxCouplerService to set
	 */
	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	/**
	 * @param service the knxCouplerService to unbind
	 */
	protected void unbindKnxCouplerService(KnxCouplerService service) {
		if (knxCouplerService == service) {
			knxCouplerService = null;
		}
	}

	@Override
	public DataPoint getInputChannelDatapoint(Link link) {
		// The link must not be null; returns null when no channel exists for the input channel id.
		Channel inputChannel = channelDao.getChannel(link.getInputChannelId());
		if (inputChannel != null) {
			return inputChannel.getDataPoint(link.getInputDatapointId());
		}
		return null;
	}
	
}
