/*
 * Holds a customer's name, email, phone number and nested address for Gson, the phone number under
 * the JSON key phonenumber. Equality compares all four fields and hands the address to the address
 * type's own equals, so two customers with separately built but identical addresses are equal.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * The customer (client) of an installation in the REST API.
 */
public final class CustomerDTO implements Serializable {

	private static final long serialVersionUID = 4305838771420446522L;

	private String name;
	private AddressDTO address;
	private String email;
	@SerializedName("phonenumber")
	private String phoneNumber;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AddressDTO getAddress() {
		return address;
	}

	public void setAddress(AddressDTO address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public int hashCode() {
		// The nested address's hash is included, so a customer held in a hash set or map can no
		// longer be found once any field, or its address, is changed.
		return Objects.hash(name, address, email, phoneNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CustomerDTO)) {
			return false;
		}
		CustomerDTO other = (CustomerDTO) obj;
		return Objects.equals(name, other.name) && Objects.equals(address, other.address)
				&& Objects.equals(email, other.email) && Objects.equals(phoneNumber, other.phoneNumber);
	}
}
