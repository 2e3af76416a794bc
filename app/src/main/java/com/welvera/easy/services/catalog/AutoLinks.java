package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The automatic links of a datapoint: group addresses that it gets, maybe under a parameter value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "autoLinks", propOrder = { "link" })
public class AutoLinks {

	@XmlElement(name = "link")
	protected List<AutoLinks.Link> link;

	/**
	 * The links.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the link list
	 */
	public List<AutoLinks.Link> getLink() {
		if (link == null) {
			link = new ArrayList<AutoLinks.Link>();
		}
		return this.link;
	}

	/**
	 * An automatic link: its addresses, applied when the channel parameter named has the value
	 * given (or always, without them).
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "addresses" })
	public static class Link {

		@XmlAttribute(name = "parameterName")
		protected String parameterName;
		@XmlAttribute(name = "parameterValue")
		protected String parameterValue;
		@XmlElement(name = "addresses")
		protected Addresses addresses;

		/**
		 * The name of the parameter the link depends on, or null.
		 *
		 * @return the name of the parameter the link depends on, or null
		 */
		public String getParameterName() {
			return parameterName;
		}

		/**
		 * The value of that parameter, or null.
		 *
		 * @return the value of that parameter, or null
		 */
		public String getParameterValue() {
			return parameterValue;
		}

		/**
		 * The group addresses of the link.
		 *
		 * @return the group addresses of the link
		 */
		public Addresses getAddresses() {
			return addresses;
		}
	}
}
