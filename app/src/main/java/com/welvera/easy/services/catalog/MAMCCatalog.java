package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The MAMC parameter of a channel of product: the channel exists when the parameter has one of the
 * values listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mamcCatalog", propOrder = { "value" })
public class MAMCCatalog {

	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "default")
	protected boolean _default;
	@XmlElement(name = "value")
	protected List<Integer> value;

	/**
	 * The name of the MAMC parameter.
	 *
	 * @return the name of the MAMC parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * True if the channel exists with the default value of the parameter.
	 *
	 * @return true if the channel exists with the default value of the parameter
	 */
	public boolean isDefault() {
		return _default;
	}

	/**
	 * The parameter values under which the channel exists.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the value list
	 */
	public List<Integer> getValue() {
		if (value == null) {
			value = new ArrayList<Integer>();
		}
		return this.value;
	}
}
