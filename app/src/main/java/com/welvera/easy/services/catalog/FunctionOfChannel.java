package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A function of a channel type, selected on the bus by its AJS value: its datapoints, parameters
 * and the user functions that it offers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "functionOfChannel", propOrder = { "datapoints", "parameters", "userFunctions" })
public class FunctionOfChannel {

	@XmlAttribute(name = "AJS")
	protected Integer ajs;
	@XmlElement(name = "datapoints")
	protected FunctionOfChannel.Datapoints datapoints;
	@XmlElement(name = "parameters")
	protected FunctionOfChannel.Parameters parameters;
	@XmlElement(name = "userFunctions")
	protected FunctionOfChannel.UserFunctions userFunctions;

	/**
	 * The AJS value of the function.
	 *
	 * @return the AJS value of the function
	 */
	public Integer getAJS() {
		return ajs;
	}

	/**
	 * The datapoints of the function, or null.
	 *
	 * @return the datapoints of the function, or null
	 */
	public FunctionOfChannel.Datapoints getDatapoints() {
		return datapoints;
	}

	/**
	 * The parameters of the function, or null.
	 *
	 * @return the parameters of the function, or null
	 */
	public FunctionOfChannel.Parameters getParameters() {
		return parameters;
	}

	/**
	 * The user functions of the function, or null.
	 *
	 * @return the user functions of the function, or null
	 */
	public FunctionOfChannel.UserFunctions getUserFunctions() {
		return userFunctions;
	}

	/**
	 * The datapoints of a function.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "datapoint" })
	public static class Datapoints {

		@XmlElement(name = "datapoint")
		protected List<DatapointOfChannel> datapoint;

		/**
		 * The datapoints.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the datapoint list
		 */
		public List<DatapointOfChannel> getDatapoint() {
			if (datapoint == null) {
				datapoint = new ArrayList<DatapointOfChannel>();
			}
			return this.datapoint;
		}
	}

	/**
	 * The parameters of a function.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "parameter" })
	public static class Parameters {

		@XmlElement(name = "parameter")
		protected List<ParameterOfChannel> parameter;

		/**
		 * The parameters.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the parameter list
		 */
		public List<ParameterOfChannel> getParameter() {
			if (parameter == null) {
				parameter = new ArrayList<ParameterOfChannel>();
			}
			return this.parameter;
		}
	}

	/**
	 * The user functions of a function.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "userFunction" })
	public static class UserFunctions {

		@XmlElement(name = "userFunction")
		protected List<UserFunctionOfChannel> userFunction;

		/**
		 * The user functions.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the userFunction list
		 */
		public List<UserFunctionOfChannel> getUserFunction() {
			if (userFunction == null) {
				userFunction = new ArrayList<UserFunctionOfChannel>();
			}
			return this.userFunction;
		}
	}
}
