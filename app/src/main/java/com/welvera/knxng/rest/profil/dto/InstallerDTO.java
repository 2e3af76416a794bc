/*
 * Holds the installer's profile for Gson: id, name, company, nested address and contact details.
 * Phone and mobile numbers use the JSON keys phonenumber and mobilephonenumber, and every other
 * field uses its own name. No equals or hashCode is defined, so instances compare by identity.
 */
package com.welvera.knxng.rest.profil.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The installer's profile in the REST API.
 */
public final class InstallerDTO implements Serializable {

	private static final long serialVersionUID = -6047165237851393613L;

	/**
	 * The id is kept as text, not as a number.
	 */
	private String id;
	private String name;
	private String company;
	/**
	 * This is the installer address type of the same package, which carries a country, not the
	 * customer address type.
	 */
	private AddressDTO address;
	@SerializedName("phonenumber")
	private String phoneNumber;
	@SerializedName("mobilephonenumber")
	private String mobilePhoneNumber;
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public AddressDTO getAddress() {
		return address;
	}

	public void setAddress(AddressDTO address) {
		this.address = address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
