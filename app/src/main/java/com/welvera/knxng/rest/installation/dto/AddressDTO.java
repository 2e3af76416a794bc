/*
 * Holds the four text parts of a customer's address for Gson, with the postal code read and
 * written under the JSON key postalcode. Equality and hash both use all four fields, any of which
 * may be null, so two addresses match only when every part matches.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * Address of an installation's customer in the REST API.
 */
public final class AddressDTO implements Serializable {

	private static final long serialVersionUID = -2719361385436279917L;

	private String first;
	private String second;
	@SerializedName("postalcode")
	private String postalCode;
	private String city;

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

	/**
	 * Uses the same fields as equals, so equal addresses give equal hashes even when some parts
	 * are null.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(first, second, postalCode, city);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The instanceof test also rejects null, and the final class keeps subclasses from
		// breaking symmetry.
		if (!(obj instanceof AddressDTO)) {
			return false;
		}
		AddressDTO other = (AddressDTO) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(postalCode, other.postalCode) && Objects.equals(city, other.city);
	}
}
