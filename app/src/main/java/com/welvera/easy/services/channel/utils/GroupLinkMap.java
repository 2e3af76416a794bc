/*
 * Groups the datapoints of channels into internal links keyed by TP/RF transmitter address pairs.
 * addChannel walks every group address of every datapoint, works out the transmitter pairs that
 * address belongs to, and adds the datapoint to the link for each pair, creating the link on first
 * use. Every lookup uses the translation map and coupler service given at construction, so the map
 * must already hold the translations before channels are added. Several addChannel calls fill one
 * shared map, which callers then read by key.
 */
package com.welvera.easy.services.channel.utils;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.knx.coupler.KnxCouplerService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Map of group address internal links, keyed by the TP/RF transmitter addresses. 
 */
public class GroupLinkMap {

	private Map<TransmitterGroupAddresses , InternalGroupLink> map = new HashMap<TransmitterGroupAddresses, InternalGroupLink>();
	private Map<ExtendedGroupAddress , GroupAddress> translations;
	private KnxCouplerService couplerService;
	
	public GroupLinkMap(Map<ExtendedGroupAddress , GroupAddress> translations, KnxCouplerService couplerService) {
		this.translations = translations;
		this.couplerService = couplerService;
	}
	
	private void addInternalGroupLink(InternalGroupLink internalGroupLink) {
		map.put(internalGroupLink.getTransmitterAddresses(), internalGroupLink);
	}
	
	public InternalGroupLink getInternalGroupLink(TransmitterGroupAddresses transmitterAddresses) {
		return map.get(transmitterAddresses);
	}
	public void addChannel(MappableChannel channel) {
		for (DataPoint datapoint: channel.getDatapointList()) {
			addDatapoint(datapoint, channel);
		}
	}

	private void addDatapoint(DataPoint datapoint, MappableChannel channel) {
		for (GroupAddress ga: datapoint.getAddressSet()) {
			addDatapoint(ga, datapoint, channel);
		}
	}

	private void addDatapoint(GroupAddress ga, DataPoint datapoint, MappableChannel channel) {
		Collection<TransmitterGroupAddresses> transmittersAddresses = getTransmittersAddresses(ga, datapoint);
		for (TransmitterGroupAddresses transmitterAddresses: transmittersAddresses) {
			InternalGroupLink internalGroupLink = getInternalGroupLink(transmitterAddresses);
			if (internalGroupLink == null) {
				internalGroupLink = new InternalGroupLink(transmitterAddresses);
			}
			internalGroupLink.addDatapoint(datapoint, channel);
			addInternalGroupLink(internalGroupLink);
		}
	}

	private Collection<TransmitterGroupAddresses> getTransmittersAddresses(GroupAddress groupAddress, DataPoint datapoint) {

		Collection<TransmitterGroupAddresses> transmittersAddresses = new HashSet<TransmitterGroupAddresses>();
		
		if (datapoint.isOutput()) {
			if (groupAddress instanceof ExtendedGroupAddress) {
				// An extended (RF) address is paired with its TP translation from the map, which
				// may be null when none is known. Inputs and outputs are handled the same way for
				// RF addresses.
				transmittersAddresses.add(new TransmitterGroupAddresses(translations.get(groupAddress), (ExtendedGroupAddress) groupAddress));
			} else {
				// An output on a plain TP address gets a single pair: the address together with
				// its TP-to-RF translation from the coupler service.
				transmittersAddresses.add(new TransmitterGroupAddresses(groupAddress, couplerService.getTpToRfTranslation(translations, groupAddress)));
			}
		} else {
			if (groupAddress instanceof ExtendedGroupAddress) {
				transmittersAddresses.add(new TransmitterGroupAddresses(translations.get(groupAddress), (ExtendedGroupAddress) groupAddress));
			} else {
				// An input on a plain TP address can receive from the TP transmitter and from
				// every RF address that translates to it, so it joins one link per such pair.
				transmittersAddresses.addAll(getAllTpAddressTransmitters(groupAddress));
			}
		}
		
		return transmittersAddresses;
	}

	private Collection<TransmitterGroupAddresses> getAllTpAddressTransmitters(GroupAddress groupAddress) {
		Collection<TransmitterGroupAddresses> transmittersAddresses = new HashSet<TransmitterGroupAddresses>();

		// Example: TP address A with RF translations R1 and R2 yields the pairs (A, TP-to-RF
		// translation of A), (A, R1) and (A, R2). The set drops duplicates, for example when R1
		// equals that translation.
		transmittersAddresses.add(new TransmitterGroupAddresses(groupAddress, couplerService.getTpToRfTranslation(translations, groupAddress)));
		for (ExtendedGroupAddress rfTpTranslations: couplerService.getRfToTpTranslations(translations, groupAddress)) {
			transmittersAddresses.add(new TransmitterGroupAddresses(groupAddress, rfTpTranslations));
		}

		return transmittersAddresses;
	}
	public Collection<TransmitterGroupAddresses> getTransmitterAddresses() {
		// Returns the map's live key set, so pairs added by later addChannel calls appear in it.
		return map.keySet();
	}

}
