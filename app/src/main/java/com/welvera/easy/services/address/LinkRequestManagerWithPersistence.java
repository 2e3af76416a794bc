/*
 * Adds group address bookkeeping on top of the channel persistence manager. Callers can attach an
 * address to a datapoint and remove a supervision address. They can also add and remove
 * translations from one group address to another, scoped by room id. Other calls answer whether an
 * address or a TP-to-RF translation is still in use, and which links or transmitting datapoints
 * share an address. Every mutating call can throw AddressingException, while the queries declare
 * no checked exceptions.
 */
package com.welvera.easy.services.address;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.link.Link;
import com.welvera.easy.services.address.impl.LinkRequestManagerWithChannelPersistence;

import java.util.Collection;

public interface LinkRequestManagerWithPersistence extends
                LinkRequestManagerWithChannelPersistence {
	void addAddressToDatapoint(Channel channel, DataPoint datapoint, GroupAddress address)
			throws AddressingException;

	void addTranslation(ExtendedGroupAddress target, GroupAddress redistrAndFeedback, Long roomId)
			throws AddressingException;

	void removeSupervisionAddressFromDatapoint(GroupAddress address, Channel channel, DataPoint datapoint)
			throws AddressingException;

	/**
	 * Overloaded removal: this one names the translation by two ids, the other by group address
	 * plus id.
	 */
	void removeTranslation(Long extendedDataPointId, Long addressId) throws AddressingException;

	void removeTranslation(GroupAddress address, Long id) throws AddressingException;

	Collection<GroupAddress> getAddresses(Long id);

	GroupAddress getFirstTranslation(GroupAddress source);

	GroupAddress getUniqueAddress(Long targetDataPointId);

	boolean isAddressStillUsed(GroupAddress address);

	/**
	 * Results come from the potentialRemainingLinks passed in, narrowed to the given datapoint and
	 * address.
	 */
	Collection<Link> getRemainingLinksOfReceiverWithAddress(DataPoint datapoint,
			GroupAddress groupAddressToChange,
			Collection<Link> potentialRemainingLinks);

	/**
	 * The links passed as linksToIgnore are left out of the usage check.
	 */
	boolean isTpToRfTranslationStillUsed(GroupAddress source, Collection<Link> linksToIgnore);

	Collection<DataPoint> getTransmittersWithAddress(GroupAddress address);

}
