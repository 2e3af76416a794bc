/*
 * Holds a KNX device's physical address, domain address and pin code as a Gson-mapped value object
 * whose JSON keys come from the @SerializedName annotations. Equality and the hash code both cover
 * all three fields, so two instances that are equal always hash alike.
 */
package com.welvera.knx.system.rest.entities.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class ConfigurationDTO {

	private static final long serialVersionUID = 5812938227812606935L;

	/**
	 *  Stores the physical Address of the KNX-Device.
	 */
	@SerializedName("physicaladdress")
	private String physicalAddress;

	@SerializedName("domainaddress")
	private long domainAddress;
	
	@SerializedName("pincode")
	private int pinCode;
	

	
	/**
	 * @return the physicalAddress
	 */
	public String getPhysicalAddress() {
		return physicalAddress;
	}

	/**
	 * @param physicalAddress the physicalAddress to set
	 */
	public void setPhysicalAddress(String physicalAddress) {
		this.physicalAddress = physicalAddress;
	}
	
	public long getDomainAddress() {
		return domainAddress;
	}

	public void setDomainAdress(
			long domainAdress) {
		domainAddress = domainAdress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit value into an int by XOR-ing its high and low 32-bit halves, so both
		// halves affect the hash.
		result = prime * result + (int) (domainAddress ^ (domainAddress >>> 32));
		result = prime * result + ((physicalAddress == null) ? 0 : physicalAddress.hashCode());
		// Mixes the upper 16 bits into the lower ones: for example, 0x00010002 becomes 0x00010002
		// ^ 0x00000001 = 0x00010003.
		result = prime * result + (pinCode ^ (pinCode >>> 16));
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
		ConfigurationDTO other = (ConfigurationDTO) obj;
		// The primitives are boxed here, so the long and int comparisons are by value, and a null
		// physical address on both sides counts as equal.
		return Objects.equals(domainAddress, other.domainAddress)
				&& Objects.equals(physicalAddress, other.physicalAddress)
				&& Objects.equals(getPinCode(), other.getPinCode());
	}

	public int getPinCode() {
		return pinCode;
	}

	public void setPinCode(int pinCode) {
		this.pinCode = pinCode;
	}

}
