package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The default links of a channel of product: the user function selected with them and, for each
 * datapoint, its group addresses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "defaultLinks", propOrder = { "link" })
public class DefaultLinks {

	@XmlAttribute(name = "function")
	protected Integer function;
	@XmlElement(name = "link")
	protected List<DefaultLinks.Link> link;

	/**
	 * The user function selected by the default links, or null.
	 *
	 * @return the user function selected by the default links, or null
	 */
	public Integer getFunction() {
		return function;
	}

	/**
	 * The links.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the link list
	 */
	public List<DefaultLinks.Link> getLink() {
		if (link == null) {
			link = new ArrayList<DefaultLinks.Link>();
		}
		return this.link;
	}

	/**
	 * The default group addresses of one datapoint.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "addresses" })
	public static class Link {

		@XmlAttribute(name = "datapoint")
		protected int datapoint;
		@XmlElement(name = "addresses")
		protected Addresses addresses;

		/**
		 * The catalog id of the datapoint.
		 *
		 * @return the catalog id of the datapoint
		 */
		public int getDatapoint() {
			return datapoint;
		}

		/**
		 * The group addresses.
		 *
		 * @return the group addresses
		 */
		public Addresses getAddresses() {
			return addresses;
		}
	}
}
