/*
 * Holds the installer's address, the customer address fields plus a country, with the postal code
 * under the JSON key postalcode. Unlike the customer address type it overrides neither equals nor
 * hashCode, so two instances compare by identity only.
 */
package com.welvera.knxng.rest.profil.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Address of the installer in the REST API.
 */
public final class AddressDTO implements Serializable {

	private static final long serialVersionUID = 3080545873279514734L;

	private String first;
	private String second;
	@SerializedName("postalcode")
	private String postalCode;
	private String city;
	/**
	 * Country has no key override, so it is read and written under the key country.
	 */
	private String country;

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
