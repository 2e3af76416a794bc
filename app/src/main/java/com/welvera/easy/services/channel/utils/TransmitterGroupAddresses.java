/*
 * Key that pairs a TP group address with an RF extended address, either of which may be null, used
 * to index internal links in hash maps. Equality and hash code cover both fields with a null-safe
 * comparison, so two keys match only when each slot holds equal addresses or both are null. The
 * single-address constructor fills only the slot that matches the address kind.
 */
package com.welvera.easy.services.channel.utils;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;

public class TransmitterGroupAddresses {
	private GroupAddress tpAddress;
	private ExtendedGroupAddress rfAddress;
	public TransmitterGroupAddresses(GroupAddress tpAddress, ExtendedGroupAddress rfAddress) {
		this.tpAddress= tpAddress;
		this.rfAddress = rfAddress;
	}

	public TransmitterGroupAddresses(GroupAddress address) {
		if (address instanceof ExtendedGroupAddress) {
			this.rfAddress = (ExtendedGroupAddress) address;
		} else {
			this.tpAddress = address;
		}
	}

	public GroupAddress getTpAddress() {
		return tpAddress;
	}

	public ExtendedGroupAddress getRfAddress() {
		return rfAddress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null, the hash is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result
				+ ((rfAddress == null) ? 0 : rfAddress.hashCode());
		result = prime * result
				+ ((tpAddress == null) ? 0 : tpAddress.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TransmitterGroupAddresses other = (TransmitterGroupAddresses) obj;
		return sameAddresses(rfAddress, other.rfAddress) && sameAddresses(tpAddress, other.tpAddress);
	}

	private boolean sameAddresses(GroupAddress one, GroupAddress other) {
		if (one == null) {
			if (other != null)
				return false;
		} else if (!one.equals(other))
			return false;
		return true;
	}
}
