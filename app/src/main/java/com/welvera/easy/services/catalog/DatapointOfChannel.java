package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A datapoint (group object) of a channel function.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "datapointOfChannel", propOrder = { "connectionCode", "autoLinks" })
public class DatapointOfChannel {

	@XmlAttribute(name = "id")
	protected Integer id;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "DPTNumber")
	protected Integer dptNumber;
	@XmlAttribute(name = "subUnit")
	protected Integer subUnit;
	@XmlAttribute(name = "flag")
	protected String flag;
	@XmlAttribute(name = "isDomovea")
	protected boolean isDomovea;
	@XmlElement(name = "connectionCode")
	protected List<ConnectionCodeCatalog> connectionCode;
	@XmlElement(name = "autoLinks")
	protected AutoLinks autoLinks;

	/**
	 * The catalog id of the datapoint in its channel.
	 *
	 * @return the catalog id of the datapoint in its channel
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * The name of the datapoint.
	 *
	 * @return the name of the datapoint
	 */
	public String getName() {
		return name;
	}

	/**
	 * The number of the datapoint in the product.
	 *
	 * @return the number of the datapoint in the product
	 */
	public Integer getDPTNumber() {
		return dptNumber;
	}

	/**
	 * The sub-unit of the datapoint.
	 *
	 * @return the sub-unit of the datapoint
	 */
	public Integer getSubUnit() {
		return subUnit;
	}

	/**
	 * "I" for an input datapoint, "O" for an output one.
	 *
	 * @return "I" for an input datapoint, "O" for an output one
	 */
	public String getFlag() {
		return flag;
	}

	/**
	 * True if the datapoint can be supervised.
	 *
	 * @return true if the datapoint can be supervised
	 */
	public boolean isIsDomovea() {
		return isDomovea;
	}

	/**
	 * The connection codes of the datapoint.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the connectionCode list
	 */
	public List<ConnectionCodeCatalog> getConnectionCode() {
		if (connectionCode == null) {
			connectionCode = new ArrayList<ConnectionCodeCatalog>();
		}
		return this.connectionCode;
	}

	/**
	 * The automatic links of the datapoint, or null.
	 *
	 * @return the automatic links of the datapoint, or null
	 */
	public AutoLinks getAutoLinks() {
		return autoLinks;
	}
}
