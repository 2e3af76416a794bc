/*
 * Implements localization over TP using KNX network parameter writes. Mode start and stop are
 * broadcast, and stopping also switches off every channel that received a physical effect. Effect
 * commands go through startStopEffect, which builds a three-byte payload, records physical-effect
 * channels in the base-class list, then broadcasts when neither product nor channel is given and
 * sends point-to-point otherwise. Incoming frames matching the registered topic and filter are
 * decoded in doHandleEvent into channel index and source address and republished as DETECTED
 * events.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.channel.ChannelFilterBuilder;
import com.welvera.easy.services.localization.LocalizationService;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;

/**
 * implementation of the {@link LocalizationService} gathering every thing about
 * TP locations in each one of its method
 * 
 * 
 */
@Component(immediate = true)
@Service(LocalizationService.class)
@Properties({ @Property(label = "Profile", name = "Profile", value = "FEC"),
		@Property(label = "propertyMedia", name = "propertyMedia", value = "TP") })
public class LocalizationFecServiceImpl extends AbstractLocalizationService {

	private static final int OBJECT_TYPE = 0x12;

	private static final int PID_LOCALISATION_MODE = 0x3c;

	private static final int PID_LOCALISATION_REPORT = 0x3d;

	private static final int PID_LOCALISATION_COMMAND = 0x3e;

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#startLocalizationMode()
	 */
	@Override
	public void startLocalizationMode() throws LocalizationException {
		// A single byte 0x01 in the mode parameter switches localization on; stopLocalizationMode
		// sends 0x00 to the same parameter.
		byte[] dapt = new byte[] { 0x01 };
		try {
			this.knxCommunicator.networkParameterWriteBroadcast(
					OBJECT_TYPE,
					PID_LOCALISATION_MODE, dapt);
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException(
					"Unable to start localization mode on installation", e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	/**
	 * same as {@link LocalizationFecServiceImpl#startLocalizationMode()}
	 */
	@Override
	public void refreshLocalizationMode() throws LocalizationException {
		// Re-sends the same mode-on broadcast, so a refresh and a start produce identical bus
		// traffic.
		this.startLocalizationMode();
	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#stopLocalizationMode
	 *      ()
	 */
	@Override
	public void stopLocalizationMode() throws LocalizationException {
		byte[] dapt = new byte[] { 0x00 };
		try {
			this.knxCommunicator.networkParameterWriteBroadcast(
					OBJECT_TYPE,
					PID_LOCALISATION_MODE, dapt);

			// Runs only when the broadcast succeeded. If the write throws, the recorded channels
			// are neither switched off nor cleared.
			switchOffEveryChannel();

		} catch (KnxCommunicatorException e) {
			throw new LocalizationException(
					"Unable to stop localization mode on the installation", e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#startEffect(com.welvera.easy.channel.Channel, boolean)
	 */
	@Override
	public void startEffect(Channel channel, boolean physicalEffect)
			throws LocalizationException {
		if (channel == null) {
			throw new LocalizationException("Channel is null",
					LocalizationExceptionCode.BAD_REQUEST);
		} else {
			startStopEffect(true, physicalEffect, null, channel);
		}

	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#stopEffect(com
	 *      .welvera.easy.channel.Channel, boolean)
	 */
	@Override
	public void stopEffect(Channel channel, boolean physicalEffect)
			throws LocalizationException {
		if (channel == null) {
			throw new LocalizationException("Channel is null",
					LocalizationExceptionCode.BAD_REQUEST);
		} else {
			startStopEffect(false, physicalEffect, null, channel);
		}

	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#startEffect(com.welvera.easy.product.Product, boolean)
	 */
	@Override
	public void startEffect(Product product, boolean physicalEffect)
			throws LocalizationException {
		if (product == null) {
			throw new LocalizationException("Product is null",
					LocalizationExceptionCode.BAD_REQUEST);
		} else {
			startStopEffect(true, physicalEffect, product, null);
		}

	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#stopEffect(com.welvera.easy.product.Product, boolean)
	 */
	@Override
	public void stopEffect(Product product, boolean physicalEffect)
			throws LocalizationException {
		if (product == null) {
			throw new LocalizationException("Product is null",
					LocalizationExceptionCode.BAD_REQUEST);
		} else {
			startStopEffect(false, physicalEffect, product, null);
		}

	}

	/**
	 * @see com.welvera.easy.services.localization.LocalizationService#stopEffect(boolean)
	 */
	@Override
	public void stopEffect(boolean physicalEffect) throws LocalizationException {
		// Passing neither product nor channel sends a stop-effect broadcast to the whole
		// installation with zero index bytes.
		startStopEffect(false, physicalEffect, null, null);

	}

	public void doHandleEvent(Event event) {
		if (event != null) {
			L_Data_cEMI frame = (L_Data_cEMI) event
					.getProperty("frame");
			// Layout read here: byte 1 is the object type, byte 2 the property id, byte 3 a status
			// that must be 0x00, and bytes 4–5 the channel index.
			byte[] dataLong = frame.getDataLong();
			byte objectType = dataLong[1];
			byte propertyId = dataLong[2];
			byte payload = dataLong[3];
			if (objectType == OBJECT_TYPE
					&& propertyId == PID_LOCALISATION_REPORT && payload == 0x00) {
				// Big-endian 16-bit index. The 0xff masks stop sign extension, so bytes 0x01, 0x02
				// give 258, and 0x00, 0x80 give 128 rather than −128.
				int channelIndex = (dataLong[4] & 0xff) << 8 | (dataLong[5] & 0xff);
				int individualAddress = frame.getSource();
				postEvent(channelIndex, individualAddress,
						"com/welvera/knxng/services/localizationitem/DETECTED");
			}
		}
	}

	@Override
	protected Dictionary<String, Object> getEventDictionnary() {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		String[] topics = { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
		dict.put("event.topics", topics);
		// The filter narrows delivery to frames whose apci property matches, and doHandleEvent
		// then checks the object and property ids itself.
		String eventFilter = "(apci=987)";
		dict.put("event.filter", eventFilter);
		return dict;
	}

	private void startStopEffect(boolean start, boolean physicalEffect,
			Product product, Channel channel) throws LocalizationException {
		byte[] data = getData(start, physicalEffect, product, channel);
		// The channels are recorded before the bus write, so they stay in the list even when the
		// write below fails.
		updateChannelsWithPhysicalEffect(start, physicalEffect, product,
				channel);
		try {
			if (product == null && channel == null) {
				this.knxCommunicator.networkParameterWriteBroadcast(
						OBJECT_TYPE,
						PID_LOCALISATION_COMMAND, data);
			} else {
				// When both are set, the product's address is used, because product is checked
				// first.
				IndividualAddress productIndividualAddress = getProductIndividualAddress(
						product, channel);
				this.knxCommunicator.networkParameterWriteP2P(
						productIndividualAddress,
						OBJECT_TYPE,
						PID_LOCALISATION_COMMAND, data);
			}
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException(getExceptionMessage(channel,
					product), e, LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	private void updateChannelsWithPhysicalEffect(boolean start,
			boolean physicalEffect, Product product, Channel channel) {
		if (physicalEffect) {
			// Only physical starts are recorded. Stops and visual-only effects leave the list
			// untouched, and it is emptied only by stopLocalizationMode.
			List<Channel> channels = getChannels(product, channel);
			if (start) {
				// remember the channels so they can be switched off when
				// the localization mode is stopped
				this.channelsPhysicallyLocalizedOnce.addAll(channels);
			}

		}
	}

	private List<Channel> getChannels(Product product, Channel channel) {
		List<Channel> productChannels = new ArrayList<Channel>();
		// A single channel takes precedence over the product. For a product, every non-device
		// channel is loaded from the DAO.
		if (channel != null) {
			productChannels.add(channel);
		} else if (product != null) {
			productChannels.addAll(this.channelDao.getChannels(new ChannelFilterBuilder()
					.withProductIds(Arrays.asList(product.getId())).withIsDevice(false)
					.build()));
		}
		return productChannels;
	}

	private String getExceptionMessage(Channel channel, Product product) {
		String message = "Unable to start or stop effect on the bus";
		// When both product and channel are set, the base message is returned without a suffix.
		if (product != null && channel == null) {
			message += " on product " + product.getId();
		} else if (product == null && channel != null) {
			message += " on channel " + channel.getId();
		} else if (product == null) {
			message += " with broadcast.";
		}
		return message;
	}

	private IndividualAddress getProductIndividualAddress(Product product,
			Channel channel) {
		if (product != null) {
			return product.getIndividualAddress();
		} else if (channel != null) {
			return channel.getProductIndividualAddress();
		}
		return null;
	}

	private byte[] getData(boolean start, boolean physicalEffect,
			Product product, Channel channel) {
		byte firstByte = getFirstByte(start, physicalEffect);
		byte secondByte = 0x00;
		byte thirdByte = 0x00;
		// Only the channel-only case carries an index; every other combination sends zeros. For a
		// channel with localization index 300, the bytes are 0x01 and 0x2C, so starting a physical
		// effect sends {0x01, 0x01, 0x2C}.
		if (channel == null && product == null) {
			secondByte = 0x00;
			thirdByte = 0x00;
		} else if (channel == null && product != null) {
			secondByte = 0x00;
			thirdByte = 0x00;
		} else if (channel != null && product == null) {
			int index = channel.getLocalizationIndex();
			secondByte = (byte) ((index >> 8) & 0xff);
			thirdByte = (byte) (index & 0xff);
		} else if (channel != null && product != null) {
			secondByte = 0x00;
			thirdByte = 0x00;
		}
		return new byte[] { firstByte, secondByte, thirdByte };
	}

	private byte getFirstByte(boolean start, boolean physicalEffect) {
		// Bit 0 holds start or stop and bit 1 is set when no physical effect is wanted. Start with
		// physical effect gives 1, stop with physical effect 0, start without 3, and stop without
		// 2.
		return (byte) ((start ? 1 : 0) | ((physicalEffect ? 0 : 1) << 1));

	}


}
