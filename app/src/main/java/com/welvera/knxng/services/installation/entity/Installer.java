/*
 * Models the installer's profile and converts it to and from the property map stored under its
 * node, with the address as a nested map read by Address. No constructor sets an id, so the caller
 * must assign one before storing, because both the node name and the Id property come from it.
 * fromMap refuses a node without an id.
 */
package com.welvera.knxng.services.installation.entity;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

/**
 * The installer's profile: name, company and how to reach him. It is stored in the configurable
 * "Installer" as the node named by its id.
 */
public class Installer implements MappableEntity {

	/** The configurable the installer is stored in. */
	public static final String CONFIGURABLE_TYPE = "Installer";

	private static final String ID = "Id";
	private static final String NAME = "Name";
	private static final String ADDRESS = "Address";
	private static final String PHONE_NUMBER = "PhoneNumber";
	private static final String MOBILE_PHONE_NUMBER = "MobilePhoneNumber";
	private static final String EMAIL = "Email";
	private static final String COMPANY = "Company";

	private Long id;
	private String name;
	private Address address;
	private String phoneNumber;
	private String mobilePhoneNumber;
	private String email;
	private String company;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	@Override
	public String getConfigurable() {
		return CONFIGURABLE_TYPE;
	}

	@Override
	public String getNodeName() {
		// With no id set, String.valueOf gives the text "null" as the node name, so setId must be
		// called first; id 7 gives node "7".
		return String.valueOf(id);
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ID, id);
		properties.put(NAME, name);
		// A null address is left out, so fromMap finds no nested map and restores null.
		if (address != null) {
			properties.put(ADDRESS, address.toMap());
		}
		properties.put(PHONE_NUMBER, phoneNumber);
		properties.put(MOBILE_PHONE_NUMBER, mobilePhoneNumber);
		properties.put(EMAIL, email);
		properties.put(COMPANY, company);
		return properties;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			throw new PersistenceException("no properties for the installer");
		}
		try {
			// Only the id is parsed, so only it can fail: numeric text such as " 7 " is accepted,
			// while text like "seven" throws NumberFormatException, which becomes a
			// PersistenceException.
			this.id = EntityMaps.getLong(properties, ID);
		} catch (NumberFormatException e) {
			throw new PersistenceException("invalid stored installer id", e);
		}
		// A missing or blank id is rejected before any other field is changed, though the id field
		// itself has already been overwritten at this point.
		if (this.id == null) {
			throw new PersistenceException("the installer has no id");
		}
		// The remaining fields are read as text and cannot fail; a missing key leaves the field
		// null.
		this.name = EntityMaps.getString(properties, NAME);
		this.address = Address.fromMap(EntityMaps.getMap(properties, ADDRESS));
		this.phoneNumber = EntityMaps.getString(properties, PHONE_NUMBER);
		this.mobilePhoneNumber = EntityMaps.getString(properties, MOBILE_PHONE_NUMBER);
		this.email = EntityMaps.getString(properties, EMAIL);
		this.company = EntityMaps.getString(properties, COMPANY);
	}
}
