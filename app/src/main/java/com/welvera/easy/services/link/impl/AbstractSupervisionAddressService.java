package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.GroupAddressRepository;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class aims at centralizing supervision addressing logic to be shared by
 * its subclasses.
 * 
 * 
 */
@Component
public abstract class AbstractSupervisionAddressService {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	protected GroupAddressRepository groupAddressRepository;

	/**
	 * Add a supervision address and translation between this address and the
	 * media used to that supervision address if needed
	 * 
	 * 
	 * @param channel
	 * @param datapoint
	 */
	protected abstract void addSupervisionAddressAndTranslation(Channel channel, DataPoint datapoint);

	/**
	 * Generate the group address for supervision for this data point.
	 * 
	 * 
	 * @param channel
	 * @param dp
	 * @return
	 * @throws AddressingException
	 */
	protected GroupAddress generateGroupAddressForSupervision(Channel channel, DataPoint dp) throws AddressingException {
		GroupAddress generatedSupervisionAddress = null;
		// Input data points always take a fresh supervision address from the repository, whatever
		// their media. Outputs get an address generated from the channel's media and product
		// profile.
		if (dp.isInput()) {
			generatedSupervisionAddress = groupAddressRepository.generateSupervisionGroupAddress();
		} else {
			Integer dataPointOffset = null;
			SerialNumber serialNumber = null;
			// Only RF channels with the SEC profile pass an offset and a serial number, e.g. base
			// offset 16 plus DPT number 3 gives offset 19. All other channels pass null for both.
			if (MediaType.RF.equals(channel.getMediaType()) && ProductProfile.SEC.equals(channel.getProductProfile())) {
				dataPointOffset = channel.getBaseOffset() + dp.getDptNumber();
				serialNumber = channel.getProductSerialNumber();
			}
			generatedSupervisionAddress = groupAddressRepository.generateAddress(channel.getMediaType(), channel.getProductProfile(),
					dataPointOffset, serialNumber);
		}
		return generatedSupervisionAddress;
	}

	/**
	 * Extract supervision group address from a datapoint.
	 * 
	 * 
	 * @param datapoint
	 * @return
	 */
	protected GroupAddress extractSupervisionAddress(DataPoint datapoint) {
		if (datapoint.isInput()) {
			return extractSupervisionAddressFromReceiver(datapoint);
		}
		return extractSupervisionAddressFromTransmitter(datapoint);
	}

	/**
	 * Extract supervision address from transmitter. No Check on address's type
	 * is needed, as any address associated to the transmitter's link is
	 * supervision address.
	 * 
	 * 
	 * @param transmitter
	 * @return
	 */
	private GroupAddress extractSupervisionAddressFromTransmitter(DataPoint transmitter) {
		Collection<GroupAddress> addresses = getAddresses(transmitter.getId());
		if (!CollectionUtils.isNullOrEmpty(addresses)) {
			// Any transmitter address counts as supervision, so the first one returned is used.
			// Which one comes first depends on the iteration order of the collection from
			// getAddresses.
			return addresses.iterator().next();
		}
		return null;
	}

	/**
	 * Get associated addresses to the data point.
	 * 
	 * 
	 * @param datapointId
	 * @return
	 */
	protected abstract Collection<GroupAddress> getAddresses(Long datapointId);

	/**
	 * Extract supervision address for receiver. We have to check that the
	 * address associated to the DPT is identified as a supervision address.
	 * This is needed because a receiver can be associated to status address,
	 * and this address should not stay "hidden" in repository if the link is
	 * deleted by the user and if the receiver is not output of any link.
	 * 
	 * <p>
	 * I.e. check {@link GroupAddressRepository#isASupervisionGroupAddress}.
	 * 
	 * 
	 * @param receiver
	 * @return
	 */
	protected GroupAddress extractSupervisionAddressFromReceiver(DataPoint receiver) {
		Collection<GroupAddress> addresses = getAddresses(receiver.getId());
		if (!CollectionUtils.isNullOrEmpty(addresses)) {
			for (GroupAddress groupAddress : addresses) {
				// The first address in iteration order that the repository reports as supervision
				// wins. Status addresses are skipped, so a receiver with no supervision address
				// yields null.
				if (groupAddressRepository.isASupervisionGroupAddress(groupAddress)) {
					// This changes the type on the returned GroupAddress object itself.
					setGroupAddressTypeToSupervisionIfNeeded(groupAddress);
					return groupAddress;
				}
			}
		}
		return null;
	}

	private void setGroupAddressTypeToSupervisionIfNeeded(GroupAddress groupAddress) {
		if (!TypeGroupAddress.SUPERVISION.equals(groupAddress.getType())) {
			groupAddress.setType(TypeGroupAddress.SUPERVISION);
		}
	}

	// ****************************************
	//
	// Bind and Unbind methods
	//
	// ****************************************

	/**
	 * @param groupAddressRepository
	 *            the groupAddressRepository to set
	 */
	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		// The field is cleared only when the same instance is unbound, so a late unbind of an old
		// repository after a rebind keeps the new one.
		if (this.groupAddressRepository == repository) {
			this.groupAddressRepository = null;
		}
	}

}
