/*
 * Answers channel and datapoint questions for the linking logic: media checks (RF, TP, SEC
 * profile, same media), datapoint lookups and offsets, auto-link and transmitter detection, and
 * choosing the master channel of a TP/RF link. Lookups go through the channel DAO, catalog flags
 * come from the catalog service, and TP/RF address translations come from the KNX coupler service.
 * The component runtime sets and clears these three references through the bind and unbind
 * methods, so each method expects the dependency it uses to be bound when it is called.
 */
package com.welvera.easy.services.channel.utils;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.address.impl.Range;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ChannelUtils.class)
public class ChannelUtilsImpl implements ChannelUtils {

	@Reference
	private ChannelDAO channelDao;
	
	@Reference
	private CatalogService catalogService;
	@Reference
	private KnxCouplerService knxCouplerService;

	@Override
	public boolean isDomovea(Channel channel) {
		if (channel == null) {
			return false;
		}
		return channel.isSupervisable() && channel.isExportable();
	}

	@Override
	public boolean isSameMedia(Channel inputChannel, Channel outputChannel) {
		if (inputChannel != null && outputChannel != null) {
			// The media types are compared with equals on the input channel's value. A null
			// channel on either side yields false before any media is read.
			if (inputChannel.getMediaType().equals(outputChannel.getMediaType())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isRfSec(Channel channel) {
		if (channel == null) {
			return false;
		}
		return MediaType.RF.equals(channel.getMediaType()) && ProductProfile.SEC.equals(channel.getProductProfile());
	}
	
	@Override
	public int getDatapointOffset(Long channelId, Long dataPointId) {
		int dptOffset = 0;
		Integer dptNumber = null;

		Channel channel = channelDao.getChannel(channelId);
		Integer baseOffset = channel.getBaseOffset();
		DataPoint dataPoint = channel.getDataPoint(dataPointId);
		dptNumber = dataPoint.getDptNumber();

		// The sum is taken only when both parts are known; otherwise the result stays 0. For
		// example, base offset 10 and dpt number 3 give 13, while a null base offset gives 0.
		if ((baseOffset != null) && (dptNumber != null)) {
			dptOffset = baseOffset + dptNumber;
		}
		return dptOffset;
	}

	@Override
	public boolean isAutoLink(DataPoint outputDatapoint) {
		if (!CollectionUtils.isNullOrEmpty(outputDatapoint.getAddressSet())) {
			for (GroupAddress addr : outputDatapoint.getAddressSet()) {
				// The first address in the set that falls in the Range between 0xF000 and 0xF0FF
				// marks the datapoint as auto-linked. A null or empty address set yields false.
				if (new Range<Integer>(0xF000, 0xF0FF).contains(addr.getAddress())) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean isRf(Channel channel) {
		return MediaType.RF.equals(channel.getMediaType());
	}
	
	@Override
	public Channel getChannel(Long datapointId) {
		return channelDao.getChannelOfDatapoint(datapointId);
	}
	
	@Override
	public List<Channel> filterChannels(Collection<Long> channelIds) {
		return channelDao.getChannels(new ChannelFilterBuilder().withChannelIds(
				new ArrayList<Long>(channelIds)).build());
	}
	
	@Override
	public DataPoint getDatapoint(Link link, Channel channel) {
		// Scans the link's datapoint ids in the iteration order of its map values and returns the
		// first one this channel owns, or null when the channel owns none of them.
		for (Long datapointId: link.getAllDatapoints().values()) {
			if (channel.getDataPoint(datapointId) != null) {
				return channel.getDataPoint(datapointId);
			}
		}
		return null;
	}
	@Override
	public boolean isTransmitter(Long datapointId) {
		if (datapointId == null) {
			return false;
		}
		DataPoint datapoint = channelDao.getDatapointById(datapointId);
		return datapoint == null ? false: datapoint.isOutput();
	}
	@Override
	public boolean isTpRfLink(GroupAddress address, Channel outputChannel) {
		// True only when the address kind and the channel media differ: an RF channel with a plain
		// address, or a TP channel with an extended address. An RF channel with an extended
		// address gives false.
		return (outputChannel.getMediaType().equals(MediaType.RF) && !(address instanceof ExtendedGroupAddress))
				|| (outputChannel.getMediaType().equals(MediaType.TP) && address instanceof ExtendedGroupAddress);
	}
	
	@Override
	public boolean isAddressUsedByOneUniqueTransmitter(GroupAddress groupAddress) {
		if (groupAddress == null) {
			return false;
		}
		
		// An extended (RF) address is first reduced to its first TP translation, so both kinds of
		// transmitter are counted against the same TP address. A plain address is used as is.
		GroupAddress tpAddress = groupAddress instanceof ExtendedGroupAddress ?
				knxCouplerService.getFirstTranslation(groupAddress): groupAddress;
		
		if (tpAddress == null) {
			// With no TP translation there is nothing to count, so the address counts as unique.
			return true;
		}
		List<DataPoint> tpTransmittersWithAddress = channelDao.getTransmittersByAddress(tpAddress);
		Collection<ExtendedGroupAddress> rfTransmittersWithAddress = knxCouplerService.
				getRfToTpTranslations(knxCouplerService.getTranslations(), tpAddress);
		
		// Transmitters are counted across both media. One TP datapoint plus one RF address
		// translating to the same TP address gives 2, so the result is false; a single
		// transmitter, or none, gives true.
		return (rfTransmittersWithAddress.size() + tpTransmittersWithAddress.size()) <= 1;
	}

	@Override
	public Long getController(MappableChannel oneChannel, 
			MappableChannel otherChannel, Long transmitterChannelId) {

		ChannelCatalog oneChannelCatalog = catalogService
				.getChannelCatalog(oneChannel.getChannelCatalogReference()
						.getBytes());
		ChannelCatalog otherChannelCatalog = catalogService
				.getChannelCatalog(otherChannel.getChannelCatalogReference()
						.getBytes());
		
		Long masterChannelId = null;
						
		// Decision order: if neither catalog is a pure input (input but not output), the
		// transmitter channel is master. If both are pure inputs, the transmitter wins when both
		// are non-generic; otherwise the non-generic one wins, with the other channel checked
		// first. If both are generic, the result stays null. If exactly one is a pure input, that
		// one is master. For example, if oneChannel is a generic input and otherChannel a basic
		// input, otherChannel's id is returned.
		if(areOutput(oneChannelCatalog, otherChannelCatalog)) {
			masterChannelId = transmitterChannelId;
		} else if(areInput(oneChannelCatalog, otherChannelCatalog)) {
			if(areBasic(oneChannelCatalog, otherChannelCatalog)) {
				masterChannelId = transmitterChannelId;
			} else if(isBasic(otherChannelCatalog)) {
				masterChannelId = otherChannel.getId();
			} else if(isBasic(oneChannelCatalog)) {	
				masterChannelId = oneChannel.getId();
			}
		} else if(isInput(otherChannelCatalog)) {
			masterChannelId = otherChannel.getId();
		} else {
			masterChannelId = oneChannel.getId();
		}
		return masterChannelId;
	}
	
	private boolean areBasic(ChannelCatalog oneChannelCatalog,
			ChannelCatalog otherChannelCatalog) {
		return isBasic(oneChannelCatalog) && isBasic(otherChannelCatalog);
	}

	private boolean isBasic(ChannelCatalog channelCatalog) {
		return !channelCatalog.isIsGenericChannel();
	}
	
	/**
	 * A catalog flagged both input and output does not count as input here, so such channels fall
	 * on the output side of getController's decisions.
	 */
	private boolean isInput(ChannelCatalog channelCatalog) {
		return !channelCatalog.isIsOutput() && channelCatalog.isIsInput();
	}
	
	private boolean areInput(ChannelCatalog oneChannelCatalog,
			ChannelCatalog otherChannelCatalog) {
		return isInput(oneChannelCatalog) && isInput(otherChannelCatalog);
	}
	
	private boolean areOutput(ChannelCatalog oneChannelCatalog,
			ChannelCatalog otherChannelCatalog) {
		return !isInput(oneChannelCatalog) && !isInput(otherChannelCatalog);		
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		// Clears the field only if the departing service is the one held, so an unbind that
		// arrives after a newer bind leaves the newer reference in place.
		if (this.channelDao == dao) {
			this.channelDao = null;
		}
	}

	/**
	 * @param catalogService the catalogService to set
	 */
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}
	
	/**
	 * @param service the catalogService to unset
	 */
	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}
	
	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(KnxCouplerService service) {
		if (this.knxCouplerService == service) {
			this.knxCouplerService = null;
		}
	}
}
