package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A user function offered by a channel function, with the parameter values that select it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userFunctionOfChannel", propOrder = { "parameters" })
public class UserFunctionOfChannel {

	@XmlAttribute(name = "id")
	protected Integer id;
	@XmlElement(name = "parameters")
	protected ParametersOfUserFunction parameters;

	/**
	 * The id of the user function.
	 *
	 * @return the id of the user function
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * The parameter values of the user function, or null.
	 *
	 * @return the parameter values of the user function, or null
	 */
	public ParametersOfUserFunction getParameters() {
		return parameters;
	}
}
