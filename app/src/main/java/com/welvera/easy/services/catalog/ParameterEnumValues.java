package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A value of a parameter type and its label.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameterEnumValues", propOrder = {})
public class ParameterEnumValues {

	@XmlAttribute(name = "label")
	protected String label;
	@XmlAttribute(name = "value")
	protected int value;

	/**
	 * The label of the value.
	 *
	 * @return the label of the value
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * The value.
	 *
	 * @return the value
	 */
	public int getValue() {
		return value;
	}
}
