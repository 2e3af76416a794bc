/*
 * Provides the shared base for KNX localization services: activate registers the instance as an
 * OSGi event handler using the subclass's topic dictionary, and deactivate removes it. postEvent
 * publishes detection results through EventAdmin. Subclasses record the channels on which they
 * started a physical effect in channelsPhysicallyLocalizedOnce, and switchOffEveryChannel later
 * walks that list to write 0 to each channel's supervision group address. The remaining members
 * are profile and media lookups on the component properties, plus bind/unbind pairs for the
 * injected services.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * defines the most generic parameters (see
 * {@link LocalizationService#startEffect(Channel, boolean)})
 * 
 */
@Component
public abstract class AbstractLocalizationService extends AbstractAsyncEventHandler implements
		LocalizationService {

	/**
	 * Null until activate registers the handler, and reset to null on deactivate, so one component
	 * instance never holds two registrations.
	 */
	private ServiceRegistration serviceRegistration;

	protected static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractLocalizationService.class);

	@Reference
	protected KnxCommunicator knxCommunicator;

	@Reference
	protected EventAdmin eventAdmin;

	protected ComponentContext componentContext;

	@Reference
	protected GroupAddressRepository groupAddressRepository;

	@Reference
	protected ChannelDAO channelDao;

	/**
	 * Plain list with no duplicate check. A channel started twice appears twice and is switched
	 * off twice. It is emptied only by switchOffEveryChannel.
	 */
	protected Collection<Channel> channelsPhysicallyLocalizedOnce = new ArrayList<Channel>();

	@Activate
	protected void activate(ComponentContext context) {

		LOGGER.info("LocalizationServiceImpl component activating...");
		this.componentContext = context;
		// The guard means a second activate without a deactivate in between does not register a
		// second EventHandler. getEventDictionnary is called here, during activation, so
		// subclasses must be able to build the topics and filter at that point.
		if (serviceRegistration == null) {
			serviceRegistration = context.getBundleContext()
					.registerService(EventHandler.class.getName(), this,
							getEventDictionnary());
		}
	}

	@Deactivate
	public void deactivate() {
		LOGGER.info("LocalizationServiceImpl component deactivating...");
		if (this.serviceRegistration != null) {
			this.serviceRegistration.unregister();
			this.serviceRegistration = null;
		}
	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#getProductProfileProperty()
	 */
	@Override
	public ProductProfile getProductProfileProperty() {
		ProductProfile productProfile = null;
		// componentContext is only assigned in activate, so this lookup requires the component to
		// be active. A missing property yields null, while a value that is not an enum constant
		// name makes valueOf throw IllegalArgumentException.
		String productProfileStr = PropertiesUtils.toString(this.componentContext.getProperties().get("Profile"), null);
		if (productProfileStr != null) {
			productProfile = ProductProfile.valueOf(productProfileStr);
		}
		return productProfile;
	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#getMediaProperty()
	 */
	@Override
	public MediaType getMediaProperty() {
		MediaType mediaType = null;
		// Same pattern as the profile lookup, reading the "propertyMedia" component property and
		// mapping it by constant name onto MediaType.
		String mediaTypeStr = PropertiesUtils.toString(
				this.componentContext.getProperties().get("propertyMedia"), null);
		if (mediaTypeStr != null) {
			mediaType = MediaType.valueOf(mediaTypeStr);
		}
		return mediaType;
	}

	protected void postEvent(int channelIndex, int individualAddress, String topic) {
		// Receivers read the two keys "channelIndex" and "individualAddress". postEvent hands the
		// event over for asynchronous delivery, so this method returns before handlers run.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("channelIndex", channelIndex);
		params.put("individualAddress", individualAddress);
		LOGGER.debug("post Event : " + topic);
		eventAdmin.postEvent(new Event(topic, params));
	}

	protected abstract Dictionary<String, Object> getEventDictionnary();
	
	public void stopLocalizationMode(GroupAddress groupAddress)
			throws LocalizationException {

	}

	public void startLocalizationMode(GroupAddress groupAddress)
			throws LocalizationException {
	}

	protected void switchOffEveryChannel() {

		// switch off every channel localized once, then forget all of them
		for (Channel channel : this.channelsPhysicallyLocalizedOnce) {
			// Channels without an input on/off data point, or whose data point has no supervision
			// address, are skipped and produce no bus write.
			GroupAddress supervisionGroupAddress = getSupervisionGroupAddress(getOnOffInputDtp(channel));
			if (supervisionGroupAddress != null) {
				try {
					this.knxCommunicator.groupValueWrite(
							supervisionGroupAddress, 0);
				} catch (KnxCommunicatorException e) {
					// A failed write is logged and the loop goes on, so one unreachable channel
					// does not stop the others from being switched off. The index is logged minus
					// one.
					LOGGER.error("error while trying to set off visual effect on channel "
							+ (channel.getIndex() - 1)
							+ " of product "
							+ channel.getProductId(), e);
				}
			}
		}
		// The list is cleared whatever the writes returned, so channels that failed to switch off
		// are forgotten too.
		this.channelsPhysicallyLocalizedOnce.clear();
	}

	private GroupAddress getSupervisionGroupAddress(DataPoint onOffInputDtp) {
		if (onOffInputDtp != null) {
			for (GroupAddress ga : onOffInputDtp.getAddressSet()) {
				if (ga instanceof ExtendedGroupAddress)
				{
					// Extended addresses are reduced to a plain GroupAddress before the repository
					// check. The plain form is what gets returned and written to.
					ga = new GroupAddress(((ExtendedGroupAddress) ga).getAddress());
				}
				if (this.groupAddressRepository
						.isASupervisionGroupAddress(ga)) {
					// The first supervision address in the data point's address-set order wins.
					return ga;
				}
			}
		}
		return null;
	}

	private DataPoint getOnOffInputDtp(Channel channel) {
		// in order to find the supervision group Address, iterate over
		// all the DTPs of the channel, the requested DTP
		// is the one that is a input and has On/Off as connectionCode
		for (DataPoint dtp : channel.getDatapointList()) {
			if (dtp.isInput()) {
				for (ConnectionCode cc : dtp.getConnectionCodes()) {
					if (cc.getCode() == 1) {
						return dtp;
					}
				}
			}
		}
		// Returning null tells switchOffEveryChannel to skip the channel.
		return null;
	}

	

	/**
	 * @param knxCommunicator
	 *            the knxCommunicator to set
	 */
	protected void bindKnxCommunicator(KnxCommunicator knxCommunicator) {
		this.knxCommunicator = knxCommunicator;
	}

	/**
	 * @param knxCommunicator
	 *            the knxCommunicator to unset
	 */
	protected void unbindKnxCommunicator(KnxCommunicator knxCommunicator) {
		// Only the currently held instance is cleared, so a replacement bound before the old
		// service is unbound stays in place. The other unbind methods below follow the same rule.
		if (this.knxCommunicator == knxCommunicator) {
			this.knxCommunicator = null;
		}
	}

	/**
	 * @param eventAdmin
	 *            the eventAdmin to set
	 */
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * @param eventAdmin
	 *            the eventAdmin to unset
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	/**
	 * @param groupAddressRepository
	 *            the groupAddressRepository to set
	 */
	protected void bindGroupAddressRepository(
			GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	/**
	 * @param groupAddressRepository
	 *            the groupAddressRepository to unset
	 */
	protected void unbindGroupAddressRepository(
			GroupAddressRepository groupAddressRepository) {
		if (this.groupAddressRepository == groupAddressRepository) {
			this.groupAddressRepository = null;
		}
	}

	/**
	 * @param channelDao
	 *            the channelDao to set
	 */
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	/**
	 * @param channelDao
	 *            the channelDao to unset
	 */
	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao) {
			this.channelDao = null;
		}
	}

}
