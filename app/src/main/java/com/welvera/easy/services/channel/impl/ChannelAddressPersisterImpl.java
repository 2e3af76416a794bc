/*
 * Applies the outcome of link requests to stored state. Each request's type decides whether a
 * group address is added to or removed from a channel datapoint through the channel DAO, or
 * whether an RF-to-TP translation is set or removed through the KNX coupler service. The channel
 * id, datapoint catalog id and addresses are all read from the request by LinkRequestUtils. The
 * public persist handles requests in collection order and stops at the first AddressingException,
 * so requests after a failing one are not applied. The three service references are injected by
 * the OSGi component runtime through the bind and unbind methods.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.LinkRequestTypeEnum;
import com.welvera.easy.services.channel.ChannelAddressPersister;
import com.welvera.easy.services.link.utils.LinkRequestUtils;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ChannelAddressPersister.class)
public class ChannelAddressPersisterImpl implements ChannelAddressPersister {

	/**
	 * Records requests whose type has no action and requests that resolve to no datapoint.
	 */
	Logger	logger	= LoggerFactory.getLogger(this.getClass());
	
	@Reference
	protected KnxCouplerService	knxCouplerService;
	
	@Reference
	protected ChannelDAO	channelDao;

	@Reference
	protected LinkRequestUtils linkRequestUtils;
	
	/**
	 * A null or empty collection is a no-op.
	 */
	@Override
	public void persist(Collection<Request> openRequests) throws AddressingException{
		if (!CollectionUtils.isNullOrEmpty(openRequests)) {
			for (Request request : openRequests) {
				persist(request);
			}
		}
	}
	
	/**
	 * A null request, or a type that LinkRequestTypeEnum.getEnum does not map (null), is skipped
	 * silently; a mapped type without a case below is logged as an error.
	 */
	private void persist(Request request) throws AddressingException {
		if (request != null) {
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			if (linkRequestTypeEnum!=null) {
				switch (linkRequestTypeEnum) {
				// All three add variants are persisted the same way here.
				case ADD_GROUPADDRESS:
				case ADD_GROUPADDRESS_LOCALIZATION:
				case ADD_GROUPADDRESS_SUPERVISION:
					addAddressToDatapointInPersistence(request);
					break;
	
				case REMOVE_GROUPADDRESS:
				case REMOVE_GROUPADDRESS_SUPERVISION:
					removeAddressFromDatapointInPersistence(request);
					break;
	
				case WRITE_TRANSLATION:
					addTranslationInPersistence(request);
					break;
	
				case REMOVE_TRANSLATION:
					removeTranslationInPersistence(request);
					break;
					
				default:
					logger.error("no action for enum value {}",linkRequestTypeEnum.toString());
					break;
				}
			}
		}
	}
	
	/**
	 * Returns null without calling the DAO when the request carries no channel id.
	 */
	private Channel getChannel(Request request) {
		Channel channel = null;
		Long channelId = linkRequestUtils.getChannelId(request);
		if (channelId!=null) {
			channel = channelDao.getChannel(channelId);			
		}
		return channel;
	}
	/**
	 * The channel is looked up a second time because the datapoint helper does not return it; both
	 * lookups read the same id from the request.
	 */
	private void removeAddressFromDatapointInPersistence(Request request) throws AddressingException {
		DataPoint dp = getDataPointFromRequest(request);
		Channel channel = getChannel(request);
		GroupAddress groupAddress = linkRequestUtils.getAddress(request);
		removeAddressFromDatapointInPersistence(groupAddress, channel, dp);		
	}

	/**
	 * The datapoint is matched by catalog id inside the channel; with no channel the result is
	 * null, which the callers log instead of throwing.
	 */
	private DataPoint getDataPointFromRequest(Request request) {
		Channel channel = getChannel(request);
		Integer dpCatalogId = linkRequestUtils.getDataPointCatalogId(request);
		DataPoint dp = null;
		if (channel != null) {
			dp = channel.getDataPointByCatalogId(dpCatalogId);
		}
		return dp;
	}	
	
	
	private void addAddressToDatapointInPersistence(Request request) throws AddressingException {
		DataPoint dp = getDataPointFromRequest(request);
		Channel channel = getChannel(request);
		GroupAddress address = linkRequestUtils.getAddress(request);
		addAddressToDatapointInPersistence(channel, dp, address);		
	}

	/**
	 * The translation is removed only when the request's TP address equals the coupler's current
	 * first translation of the RF address; e.g. a request for TP 1/2/3 while the coupler maps that
	 * RF address to 1/2/4 removes nothing, and a null TP address also removes nothing.
	 */
	private void removeTranslationInPersistence(Request request) throws AddressingException {
		ExtendedGroupAddress rfGroupAddress = linkRequestUtils.getRfAddress(request);
		GroupAddress tpAddress = linkRequestUtils.getTpAddress(request);
		GroupAddress translation = knxCouplerService.getFirstTranslation(rfGroupAddress);
		if (tpAddress!=null && tpAddress.equals(translation)) {
			removeTranslationInPersistence(rfGroupAddress);
		}
	}

	private void addTranslationInPersistence(Request request) throws AddressingException {
		ExtendedGroupAddress rfAddress = linkRequestUtils.getRfAddress(request);
		GroupAddress tpAddress = linkRequestUtils.getTpAddress(request);
		addTranslationInPersistence(rfAddress, tpAddress);
	}

	/**
	 * The datapoint object is changed before the DAO write, and that change is not undone here
	 * when the write fails; the DAO error is rethrown as AddressingException with UNKNOWN_ERROR.
	 */
	private void addAddressToDatapointInPersistence(Channel channel, DataPoint dp, GroupAddress address) throws AddressingException {
		if (dp != null) {
			dp.add(address);
			try {
				channelDao.updateDatapointGroupAddresses(channel, dp);
			} catch (ChannelException exception) {
				throw new AddressingException("error while adding group address to datapoint in persistence", exception,AddressingExceptionCode.UNKNOWN_ERROR);
			}
		} else {
			logger.error("null datapoint in parameter");
		}
	}

	/**
	 * setTranslation takes the TP address first and the RF address second, the reverse of this
	 * method's parameters.
	 */
	private void addTranslationInPersistence(ExtendedGroupAddress rfAddress, GroupAddress tpAddress)
			throws AddressingException {
		try {
			knxCouplerService.setTranslation(tpAddress, rfAddress);
		} catch (KnxCouplerException e) {
			throw new AddressingException("Impossible to add translation request to the requestManager or in configTree",
					e, AddressingExceptionCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * Mirrors the add path: remove from the datapoint object first, then write its address set,
	 * with the same failure handling.
	 */
	private void removeAddressFromDatapointInPersistence(GroupAddress groupAddress, Channel channel, DataPoint dp) throws AddressingException {
		if (dp != null) {
			dp.remove(groupAddress);
			try {
				channelDao.updateDatapointGroupAddresses(channel, dp);
			} catch (ChannelException exception) {
				throw new AddressingException("error while removing group address to datapoint in persistence", exception,AddressingExceptionCode.UNKNOWN_ERROR);
			}
		} else {
			logger.error("null datapoint in parameter");
		}
	}	

	/**
	 * Any coupler failure is rethrown as AddressingException with UNKNOWN_ERROR.
	 */
	private void removeTranslationInPersistence(ExtendedGroupAddress rfGroupAddress) throws AddressingException {		
		try {
			knxCouplerService.removeTranslation(rfGroupAddress);
		} catch (KnxCouplerException e) {
			throw new AddressingException("Impossible to add translation request to the requestManager or in memory", e,AddressingExceptionCode.UNKNOWN_ERROR);
		} 
	}


	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	/**
	 * Clears the field only when the departing service is the one held, so unbinding a replaced
	 * service does not null out its successor.
	 */
	protected void unbindKnxCouplerService(KnxCouplerService knxCouplerService) {
		if (this.knxCouplerService == knxCouplerService)
			this.knxCouplerService = null;
	}
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao)
			this.channelDao = null;
	}	
	
	protected void bindLinkRequestUtils(LinkRequestUtils linkRequestUtils) {
		this.linkRequestUtils = linkRequestUtils;
	}

	protected void unbindLinkRequestUtils(LinkRequestUtils linkRequestUtils) {
		if (this.linkRequestUtils == linkRequestUtils) {
			this.linkRequestUtils = null;
		}
	}		

	

}
