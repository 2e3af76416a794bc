/*
 * Describes the customer of an installation and maps it to the nested properties stored with the
 * installation; its address becomes a child map that Address produces and reads back.
 */
package com.welvera.knxng.services.installation.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The customer (client) an installation is made for.
 */
public class Customer {

	private static final String NAME = "Name";
	private static final String ADDRESS = "Address";
	private static final String EMAIL = "Email";
	private static final String PHONE_NUMBER = "PhoneNumber";

	private String name;
	private Address address;
	private String email;
	private String phoneNumber;

	public Customer() {
	}

	/**
	 * Copy constructor: the address is copied too.
	 */
	Customer(Customer customer) {
		this.name = customer.name;
		// The address is rebuilt rather than shared, so editing the copy's address leaves the
		// original customer unchanged.
		this.address = customer.address == null ? null : new Address(customer.address);
		this.email = customer.email;
		this.phoneNumber = customer.phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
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

	Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(NAME, name);
		// A null address is left out of the map instead of stored as null, so getMap later finds
		// no map and fromMap restores null.
		if (address != null) {
			properties.put(ADDRESS, address.toMap());
		}
		properties.put(EMAIL, email);
		properties.put(PHONE_NUMBER, phoneNumber);
		return properties;
	}

	static Customer fromMap(Map<String, Object> properties) {
		// Returns null for a missing customer node, which keeps the installation's customer null
		// across a store and reload.
		if (properties == null) {
			return null;
		}
		Customer customer = new Customer();
		customer.name = EntityMaps.getString(properties, NAME);
		customer.address = Address.fromMap(EntityMaps.getMap(properties, ADDRESS));
		customer.email = EntityMaps.getString(properties, EMAIL);
		customer.phoneNumber = EntityMaps.getString(properties, PHONE_NUMBER);
		return customer;
	}

}
