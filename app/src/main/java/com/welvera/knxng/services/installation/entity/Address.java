/*
 * Holds the five lines of a postal address and converts it to and from a flat map of nullable
 * strings keyed by the constants below. It is nested inside the stored properties of a customer or
 * of the installer. The copy constructor and the map methods are package-private, so the owning
 * entities in this package drive them: toMap when storing, fromMap when reading back.
 */
package com.welvera.knxng.services.installation.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Postal address of a customer or of the installer.
 */
public class Address {

	private static final String FIRST = "First";
	private static final String SECOND = "Second";
	private static final String POSTAL_CODE = "PostalCode";
	private static final String CITY = "City";
	private static final String COUNTRY = "Country";

	private String first;
	private String second;
	private String postalCode;
	private String city;
	private String country;

	public Address() {
	}

	/**
	 * Copy constructor.
	 */
	Address(Address address) {
		// Strings are immutable, so copying the five references gives an address that can be
		// edited without touching the original.
		this.first = address.first;
		this.second = address.second;
		this.postalCode = address.postalCode;
		this.city = address.city;
		this.country = address.country;
	}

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

	Map<String, Object> toMap() {
		// Every key is written even when its value is null; a missing or null line reads back as
		// null through getString either way.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(FIRST, first);
		properties.put(SECOND, second);
		properties.put(POSTAL_CODE, postalCode);
		properties.put(CITY, city);
		properties.put(COUNTRY, country);
		return properties;
	}

	static Address fromMap(Map<String, Object> properties) {
		// No nested map means the owner had no address, so the owner's field stays null rather
		// than becoming an empty address.
		if (properties == null) {
			return null;
		}
		Address address = new Address();
		address.first = EntityMaps.getString(properties, FIRST);
		address.second = EntityMaps.getString(properties, SECOND);
		address.postalCode = EntityMaps.getString(properties, POSTAL_CODE);
		address.city = EntityMaps.getString(properties, CITY);
		address.country = EntityMaps.getString(properties, COUNTRY);
		return address;
	}

}
