package com.welvera.easy.services.catalog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The parameter values of a user function of a channel.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parametersOfUserFunction", propOrder = { "parameter" })
public class ParametersOfUserFunction {

	@XmlElement(name = "parameter")
	protected List<ParametersOfUserFunction.Parameter> parameter;

	/**
	 * The parameters.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the parameter list
	 */
	public List<ParametersOfUserFunction.Parameter> getParameter() {
		if (parameter == null) {
			parameter = new ArrayList<ParametersOfUserFunction.Parameter>();
		}
		return this.parameter;
	}

	/**
	 * A parameter name and its value.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {})
	public static class Parameter {

		@XmlAttribute(name = "name")
		protected String name;
		@XmlAttribute(name = "value")
		protected BigInteger value;

		/**
		 * The name of the parameter.
		 *
		 * @return the name of the parameter
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the name.
		 *
		 * @param value the new value
		 */
		public void setName(String value) {
			this.name = value;
		}

		/**
		 * The value of the parameter.
		 *
		 * @return the value of the parameter
		 */
		public BigInteger getValue() {
			return value;
		}

		/**
		 * Sets the value.
		 *
		 * @param value the new value
		 */
		public void setValue(BigInteger value) {
			this.value = value;
		}
	}
}
