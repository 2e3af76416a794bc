package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A list of group addresses of the catalog.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addresses", propOrder = { "address" })
public class Addresses {

	@XmlElement(name = "address")
	protected List<Addresses.Address> address;

	/**
	 * The addresses.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the address list
	 */
	public List<Addresses.Address> getAddress() {
		if (address == null) {
			address = new ArrayList<Addresses.Address>();
		}
		return this.address;
	}

	/**
	 * A group address, as its 16 bit value.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Address {

		@XmlValue
		protected int value;

		/**
		 * The value of the group address.
		 *
		 * @return the value of the group address
		 */
		public int getValue() {
			return value;
		}
	}
}
